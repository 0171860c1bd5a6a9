/*
 * Holds only the id of a task, as a public string.
 */
package net.ixralia.core.task.api;

public class TaskRef {

	public String id;

	public TaskRef() {
	}

}
