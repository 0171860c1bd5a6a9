package net.ixralia.memory.pool.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.ixralia.memory.pool.metrics.DebugMetrics;
import net.ixralia.memory.pool.stub.StandInPoolFactory;

import org.junit.Test;

public class PoolsTest {

	@Test
	public void metricsByName() {
		assertSame(IMmapPoolMetrics.NO_OP, Pools.metrics(" "));
		assertSame(IMmapPoolMetrics.NO_OP, Pools.metrics("unknown"));
		assertTrue(Pools.metrics("debug") instanceof DebugMetrics);
		assertSame(Pools.metrics("debug"), Pools.metrics("debug"));
	}

	@Test
	public void factoryFromTheProvider() throws Exception {
		IPoolFactory factory = Pools.factory();
		StandInPoolFactory.StandInPool pool = (StandInPoolFactory.StandInPool) factory.create();
		assertSame(factory.defaultConfiguration(), pool.conf());
		assertEquals("debug", pool.conf().metricsProvider());
		assertSame(Pools.metrics("debug"), pool.metrics());
	}
}
