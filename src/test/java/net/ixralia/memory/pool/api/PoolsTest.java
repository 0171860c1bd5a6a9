package net.ixralia.memory.pool.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.ixralia.eclipse.common.RunnableExtensionLoader;
import net.ixralia.memory.pool.metrics.DebugMetrics;
import net.ixralia.memory.pool.stub.StandInPoolFactory;

import org.junit.Test;

public class PoolsTest {

	@Test
	public void metricsByName() {
		// A blank or unknown provider name falls back to the shared no-op metrics instead of
		// failing.
		assertSame(IMmapPoolMetrics.NO_OP, Pools.metrics(" "));
		assertSame(IMmapPoolMetrics.NO_OP, Pools.metrics("unknown"));
		assertTrue(Pools.metrics("debug") instanceof DebugMetrics);
		assertSame(Pools.metrics("debug"), Pools.metrics("debug"));
	}

	@Test
	public void factoryFromTheProvider() throws Exception {
		IPoolFactory factory = Pools.factory();
		// The no-argument create uses the factory's default configuration and the metrics its
		// metricsProvider names, as the three asserts below check.
		StandInPoolFactory.StandInPool pool = (StandInPoolFactory.StandInPool) factory.create();
		assertSame(factory.defaultConfiguration(), pool.conf());
		assertEquals("debug", pool.conf().metricsProvider());
		assertSame(Pools.metrics("debug"), pool.metrics());
	}

	@Test
	public void extensionsByPriorityWithoutTheClassesThatCannotLoad() throws Exception {
		Path dir = Files.createTempDirectory("plugin");
		// Only the item entries under test.point count: no.such.Type cannot load, other has the
		// wrong element name and HashSet sits under another point.
		Files.writeString(dir.resolve("plugin.xml"), "<plugin><extension point=\"test.point\">"
				+ "<item impl=\"java.util.ArrayList\" priority=\"1\"/><item impl=\"no.such.Type\"/>"
				+ "<item impl=\"java.util.LinkedList\" priority=\"5\"/><other impl=\"java.util.HashMap\"/>"
				+ "</extension><extension point=\"test.other\"><item impl=\"java.util.HashSet\"/></extension></plugin>");
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, previous));
		try {
			RunnableExtensionLoader loader = new RunnableExtensionLoader();
			List<Object> inOrder = loader.loadExtensions("test", "point", "item", "impl");
			assertEquals(List.of(ArrayList.class, LinkedList.class), inOrder.stream().map(Object::getClass).toList());
			List<Object> byPriority = loader.loadExtensionsWithPriority("test", "point", "item", "impl");
			// Priority 5 sorts ahead of priority 1, so LinkedList now comes first.
			assertEquals(List.of(LinkedList.class, ArrayList.class), byPriority.stream().map(Object::getClass).toList());
		} finally {
			// Restoring the previous loader keeps the temporary plugin.xml out of later tests on
			// this thread.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
