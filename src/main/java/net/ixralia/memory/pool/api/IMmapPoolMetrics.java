package net.ixralia.memory.pool.api;

/**
 * Optional lifecycle hooks a {@link MemoryMappedPool} can call when its
 * segments or chunks change state. Metric implementations live outside of
 * this module and are selected by {@link IPoolFactory#create(IMMapPoolConfig)}
 * based on configuration.
 * <p>
 * A no-op implementation is the default — call {@link #noOp()} when you do
 * not want observability.
 */
public interface IMmapPoolMetrics<S, C> {

	/**
	 * Whether a segment is backed by a memory-backed descriptor or a real file.
	 */
	enum SegmentBacking {
		MEM_FD, REAL_FILE
	}

	/**
	 * Called once per segment when it is created. Returning a non-null handle
	 * lets the implementation thread per-segment state through to
	 * {@link #onSegmentClosed(Object)}.
	 */
	default S onSegmentCreated(long segmentId, long maxLockedInMemory, SegmentBacking backing) {
		// The default returns null, so onSegmentClosed may receive a null handle and
		// implementations must accept it.
		return null;
	}

	default void onSegmentClosed(S handle) {
		// no-op
	}

	/**
	 * Called when a chunk is handed out to a caller. Returning a non-null handle
	 * lets the implementation thread per-chunk state through to
	 * {@link #onChunkReleased(Object)}.
	 */
	default C onChunkAllocated(S segment, long offset, int length) {
		// The default returns null, so onChunkReleased and onChunkLeaked may receive a null
		// handle.
		return null;
	}

	default void onChunkReleased(C chunk) {
		// no-op
	}

	/**
	 * Called when a chunk was garbage-collected without an explicit
	 * {@link IChunk#release()} — i.e. a leak.
	 */
	default void onChunkLeaked(C chunk, Throwable cause) {
		// no-op
	}

	@SuppressWarnings("unchecked")
	static <S, C> IMmapPoolMetrics<S, C> noOp() {
		// The unchecked cast holds because NO_OP overrides no method and never touches S or C
		// values.
		return (IMmapPoolMetrics<S, C>) NO_OP;
	}

	/**
	 * One shared instance serves every caller, and all of its inherited defaults do nothing.
	 */
	IMmapPoolMetrics<?, ?> NO_OP = new IMmapPoolMetrics<Object, Object>() {};
}
