/*
 * Checks that DebugMetrics sorts closed segments into a lifetime histogram per backing and packs
 * the segment id and a second value into each chunk id.
 */
package net.ixralia.memory.pool.metrics;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.UUID;

import net.ixralia.memory.pool.api.IMmapPoolMetrics.SegmentBacking;

import org.junit.Test;

public class DebugMetricsTest {

	/**
	 * Histograms are private, so each is read by reflection and compared by its toString.
	 */
	private static String histogram(DebugMetrics metrics, String name) throws Exception {
		Field field = DebugMetrics.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(metrics).toString();
	}

	@Test
	public void segmentLifetimesAndChunkIds() throws Exception {
		DebugMetrics metrics = new DebugMetrics();
		DebugMetrics.SegDebug memFd = metrics.onSegmentCreated(3, 1024, SegmentBacking.MEM_FD);
		metrics.onSegmentClosed(memFd);
		DebugMetrics.SegDebug file = metrics.onSegmentCreated(4, 1024, SegmentBacking.REAL_FILE);
		// Sleeping 150 ms puts this segment in the 100-500ms bucket, while the one closed at once
		// lands below 10ms.
		Thread.sleep(150);
		metrics.onSegmentClosed(file);
		assertEquals("SegLife{k: MEM_FD, <10ms: 1, 10-100ms: 0, 100-500ms: 0, 500ms-1s: 0, 1s-5s: 0, >5s: 0}",
				histogram(metrics, "memFdHisto"));
		assertEquals("SegLife{k: REAL_FILE, <10ms: 0, 10-100ms: 0, 100-500ms: 1, 500ms-1s: 0, 1s-5s: 0, >5s: 0}",
				histogram(metrics, "fileHisto"));

		DebugMetrics.ChunkDebug chunk = metrics.onChunkAllocated(memFd, 4096, 512);
		// Segment id 3 fills the third group and 4096 (0x1000) the last group, while 512 does not
		// appear.
		assertEquals(UUID.fromString("00000000-0000-0003-0000-000000001000"), chunk.chunkId());
		metrics.onChunkReleased(chunk);
	}
}
