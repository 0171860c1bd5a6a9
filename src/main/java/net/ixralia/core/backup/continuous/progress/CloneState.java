/*
 * Lifecycle states of a clone: running, paused, done or failed.
 */
package net.ixralia.core.backup.continuous.progress;

public enum CloneState {
	RUNNING, PAUSED, DONE, FAILED
}
