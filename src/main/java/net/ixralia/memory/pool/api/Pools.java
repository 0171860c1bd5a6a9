package net.ixralia.memory.pool.api;

import java.util.List;

import net.ixralia.eclipse.common.RunnableExtensionLoader;

public class Pools {

	private Pools() {
	}

	public static IPoolFactory factory() {
		// Extensions are loaded by priority and the first one wins. If none is found, this throws
		// UnsupportedOperationException.
		List<IPoolFactory> factories = new RunnableExtensionLoader().loadExtensionsWithPriority(
				"net.ixralia.memory.pool.api", "provider", "provider", "impl");
		if (factories.isEmpty()) {
			throw new UnsupportedOperationException("No pool impl found");
		}
		return factories.getFirst();
	}

	/**
	 * Resolves the {@link IMmapPoolMetrics} to use given a provider name. Empty or
	 * null names yield {@link IMmapPoolMetrics#noOp()} ; otherwise the matching
	 * {@link IPoolMetricsFactory} (if any) creates one. Unknown names fall back to
	 * no-op rather than failing.
	 */
	public static IMmapPoolMetrics<?, ?> metrics(String providerName) {
		// isBlank also treats whitespace-only names as no provider.
		if (providerName == null || providerName.isBlank()) {
			return IMmapPoolMetrics.noOp();
		}
		// Extensions are loaded again on every call, and each match creates a new metrics
		// instance.
		List<IPoolMetricsFactory> providers = new RunnableExtensionLoader().loadExtensions(
				"net.ixralia.memory.pool.api", "metricsProvider", "provider", "impl");
		// The first provider whose name matches wins.
		return providers.stream().filter(p -> providerName.equals(p.name())).findFirst()
				.map(IPoolMetricsFactory::create).orElseGet(IMmapPoolMetrics::noOp);
	}
}
