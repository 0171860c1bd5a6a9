package net.ixralia.memory.pool.stub;

import java.nio.file.Path;

import net.ixralia.memory.pool.api.IMMapPoolConfig;
import net.ixralia.memory.pool.api.IMmapPoolMetrics;
import net.ixralia.memory.pool.api.IPoolFactory;
import net.ixralia.memory.pool.api.MemoryMappedPool;

/**
 * Stand-in for the memory-mapped pool plug-in, which is not part of this project: its pool maps
 * nothing and only keeps the configuration and metrics it was created with. Declared on
 * net.ixralia.memory.pool.api.provider by the plugin.xml beside it.
 */
public class StandInPoolFactory implements IPoolFactory {

	public record StandInPool(IMMapPoolConfig conf, IMmapPoolMetrics<?, ?> metrics) implements MemoryMappedPool {
	}

	private static final IMMapPoolConfig DEFAULT = new IMMapPoolConfig() {

		@Override
		public long maxLockedInMemory() {
			return 64L * 1024 * 1024;
		}

		@Override
		public long getSegmentSize() {
			return 16L * 1024 * 1024;
		}

		@Override
		public Path getBaseDirectory() {
			return Path.of(System.getProperty("java.io.tmpdir"));
		}

		@Override
		public boolean isEnableStats() {
			return false;
		}

		@Override
		public int getSamplePeriod() {
			return 0;
		}

		@Override
		public int preparedChunks() {
			return 0;
		}

		@Override
		public int backfillThreads() {
			return 1;
		}

		@Override
		public String metricsProvider() {
			return "debug";
		}
	};

	@Override
	public IMMapPoolConfig defaultConfiguration() {
		return DEFAULT;
	}

	@Override
	public MemoryMappedPool create(IMMapPoolConfig conf, IMmapPoolMetrics<?, ?> metrics) {
		return new StandInPool(conf, metrics);
	}

}
