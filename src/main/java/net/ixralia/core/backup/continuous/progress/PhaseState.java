/*
 * States of a declared phase, from pending through running to done or failed.
 */
package net.ixralia.core.backup.continuous.progress;

public enum PhaseState {
	PENDING, RUNNING, DONE, FAILED
}
