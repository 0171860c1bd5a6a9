package net.ixralia.core.backup.continuous.progress;

/**
 * Progress of one partition of a cloned stream.
 */
public record PartitionSnapshot(int partition, PartitionPhase phase, long estimatedTotal, long consumed,
		long recordsProcessed, long offsetLag, long timeLagMs, long lastRecordTimestamp) {
}
