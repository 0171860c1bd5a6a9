package net.ixralia.core.backup.continuous.progress;

/**
 * Where a partition of a cloned stream stands.
 */
public enum PartitionPhase {
	/** Still draining its backlog. */
	CATCHING_UP,
	/** Caught up with the source. */
	LIVE,
	/** Not moving. */
	STALLED
}
