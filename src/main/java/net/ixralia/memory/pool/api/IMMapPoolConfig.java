package net.ixralia.memory.pool.api;

import java.nio.file.Path;

public interface IMMapPoolConfig {

	public long maxLockedInMemory();

	public long getSegmentSize();

	/**
	 * Per-chunk size cap. The default {@link Long#MAX_VALUE} disables it.
	 *
	 * @deprecated slated for removal.
	 */
	@Deprecated(forRemoval = true)
	default long getMaxChunkSize() {
		return Long.MAX_VALUE;
	}

	public Path getBaseDirectory();

	public boolean isEnableStats();

	public int getSamplePeriod();

	public int preparedChunks();

	public int backfillThreads();

	/**
	 * Maximum size of a chunk that will be stored as a heap-backed
	 * {@code VerySmallChunk} instead of going through the mmap pool.
	 */
	public default int getSmallChunkThreshold() {
		// Chunks up to 524288 bytes (512 KiB) stay on the heap.
		return 524288;
	}

	/**
	 * Size above which {@code allocateWritableChunk} returns a
	 * {@code CompositeWritableChunk} instead of a single mmap chunk. The composite
	 * is built from several sub-chunks of {@link #getSubChunkSize()} bytes each.
	 */
	public default int getCompositeThreshold() {
		// Above 4194304 bytes (4 MiB), allocations become composites. A 10 MiB chunk would span 40
		// sub-chunks of the default size.
		return 4194304;
	}

	/**
	 * Sub-chunk unit used by {@code CompositeWritableChunk} when an allocation goes
	 * over {@link #getCompositeThreshold()}.
	 */
	public default int getSubChunkSize() {
		// 262144 bytes is 256 KiB, so a 4 MiB composite spans 16 sub-chunks.
		return 262144;
	}

	/**
	 * Name of the {@link IPoolMetricsFactory} registered via
	 * {@code net.ixralia.memory.pool.api.metricsProvider} extension point. Empty
	 * string (the default) means no metrics.
	 */
	public default String metricsProvider() {
		// Blank names resolve to the no-op metrics in Pools.metrics.
		return "";
	}
}
