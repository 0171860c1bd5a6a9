/*
 * Holds steps and progress as doubles, along with the last log entry, a state and a result string.
 */
package net.ixralia.core.task.api;

public class TaskStatus {

	public enum State {
		NotStarted, InProgress, InError, Success
	}

	public Double steps;
	public Double progress;
	public String lastLogEntry;
	public State state;
	public String result;

	public TaskStatus() {
	}

}
