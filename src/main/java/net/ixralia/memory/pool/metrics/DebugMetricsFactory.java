/*
 * Hands out one lazily built DebugMetrics shared by every create() call, so all pools using this
 * factory feed the same histograms and segment map.
 */
package net.ixralia.memory.pool.metrics;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import net.ixralia.memory.pool.api.IMmapPoolMetrics;
import net.ixralia.memory.pool.api.IPoolMetricsFactory;

public class DebugMetricsFactory implements IPoolMetricsFactory {

	private static final Supplier<IMmapPoolMetrics<?, ?>> instance = Suppliers.memoize(DebugMetrics::new);

	@Override
	public IMmapPoolMetrics<?, ?> create() {
		return instance.get();
	}

	@Override
	public String name() {
		return "debug";
	}

}
