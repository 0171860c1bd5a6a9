package net.ixralia.memory.pool.api;

import java.io.IOException;

public interface IPoolFactory {

	public IMMapPoolConfig defaultConfiguration();

	/**
	 * Build a pool with the supplied configuration and metrics hooks.
	 */
	public MemoryMappedPool create(IMMapPoolConfig conf, IMmapPoolMetrics<?, ?> metrics) throws IOException;

	/**
	 * Build a pool with the supplied configuration. Metrics are wired up via the
	 * {@link IPoolMetricsFactory} registered under the provider name returned by
	 * {@link IMMapPoolConfig#metricsProvider()} ; an empty name (default) yields
	 * {@link IMmapPoolMetrics#noOp()}.
	 */
	public default MemoryMappedPool create(IMMapPoolConfig conf) throws IOException {
		// Blank or unknown provider names yield no-op metrics rather than an error.
		return create(conf, Pools.metrics(conf.metricsProvider()));
	}

	public default MemoryMappedPool create() throws IOException {
		// This overload uses the factory's default configuration and the metrics provider that
		// configuration names.
		return create(defaultConfiguration());
	}

}
