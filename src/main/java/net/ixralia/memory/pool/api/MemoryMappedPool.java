package net.ixralia.memory.pool.api;

/**
 * A pool built by an {@link IPoolFactory}. The memory-mapped implementation is contributed by
 * another plug-in.
 */
public interface MemoryMappedPool {
}
