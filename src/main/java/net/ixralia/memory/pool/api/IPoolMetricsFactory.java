package net.ixralia.memory.pool.api;

/**
 * Pluggable producer of {@link IMmapPoolMetrics} instances. Registered via the
 * {@code net.ixralia.memory.pool.api.metricsProvider} extension point ; the
 * active one is selected by name through
 * {@link IMMapPoolConfig#metricsProvider()}.
 */
public interface IPoolMetricsFactory {

	/**
	 * This is compared by exact equals against IMMapPoolConfig.metricsProvider().
	 */
	String name();

	IMmapPoolMetrics<?, ?> create();
}
