/*
 * Times pooled memory segments and chunks. Each create or allocate callback starts a Guava
 * stopwatch and returns a record that comes back on close, release or leak. Segment lifetimes are
 * counted into one of two per-backing histograms, with a warning past five seconds. Chunk records
 * keep the allocation stack, which is logged with a release stack when the chunk lived past five
 * seconds or leaked.
 */
package net.ixralia.memory.pool.metrics;

import com.google.common.base.Stopwatch;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import net.ixralia.memory.pool.api.IMmapPoolMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugMetrics implements IMmapPoolMetrics<DebugMetrics.SegDebug, DebugMetrics.ChunkDebug> {

	public record SegDebug(long segmentId, SegmentBacking backing, Stopwatch chrono) {
	}

	public record ChunkDebug(UUID chunkId, Throwable alloc, Stopwatch chrono) {
	}

	private static final Logger logger = LoggerFactory.getLogger(DebugMetrics.class);
	/**
	 * Live segments by id: put on create, removed on close.
	 */
	private final Map<Long, SegDebug> segments = new ConcurrentHashMap<>();

	private static class SegLifeHisto {
		private final SegmentBacking backing;
		private final LongAdder segHisto10ms = new LongAdder();
		private final LongAdder segHisto100ms = new LongAdder();
		private final LongAdder segHisto500ms = new LongAdder();
		private final LongAdder segHisto1s = new LongAdder();
		private final LongAdder segHisto5s = new LongAdder();
		private final LongAdder segHistoProblematic = new LongAdder();

		public SegLifeHisto(SegmentBacking backing) {
			this.backing = backing;
		}

		@Override
		public String toString() {
			return "SegLife{k: " + backing + ", <10ms: " + segHisto10ms.sum() + ", 10-100ms: " + segHisto100ms.sum()
					+ ", 100-500ms: " + segHisto500ms.sum() + ", 500ms-1s: " + segHisto1s.sum() + ", 1s-5s: "
					+ segHisto5s.sum() + ", >5s: " + segHistoProblematic.sum() + "}";
		}
	}

	/**
	 * MEM_FD closes count here; every other backing counts in fileHisto.
	 */
	private final SegLifeHisto memFdHisto = new SegLifeHisto(SegmentBacking.MEM_FD);
	private final SegLifeHisto fileHisto = new SegLifeHisto(SegmentBacking.REAL_FILE);

	@Override
	public SegDebug onSegmentCreated(long segmentId, long segmentSize, SegmentBacking backing) {
		Stopwatch ch = Stopwatch.createStarted();
		SegDebug dbg = new SegDebug(segmentId, backing, ch);
		this.segments.put(segmentId, dbg);
		return dbg;
	}

	@Override
	public void onSegmentClosed(SegDebug rec) {
		long lifeMs = rec.chrono.elapsed(TimeUnit.MILLISECONDS);
		SegLifeHisto histo = rec.backing == SegmentBacking.MEM_FD ? memFdHisto : fileHisto;
		recordLife(histo, lifeMs);
		segments.remove(rec.segmentId);
	}

	/**
	 * Upper bounds are inclusive: 10ms lands in the first bucket, 11ms in the second, 5000ms in
	 * 1s-5s and 5001ms in the last.
	 */
	private void recordLife(SegLifeHisto hist, long lifeMs) {
		if (lifeMs <= 10) {
			hist.segHisto10ms.increment();
		} else if (lifeMs <= 100) {
			hist.segHisto100ms.increment();
		} else if (lifeMs <= 500) {
			hist.segHisto500ms.increment();
		} else if (lifeMs <= 1000) {
			hist.segHisto1s.increment();
		} else if (lifeMs <= 5000) {
			hist.segHisto5s.increment();
		} else {
			hist.segHistoProblematic.increment();
			// The histogram's toString prints the cumulative counts for that backing, not just
			// this segment.
			logger.warn("Long life segment recorded {}", hist);
		}

	}

	@Override
	public ChunkDebug onChunkAllocated(SegDebug segment, long chunkOffset, int sizeClass) {
		// A chunk reused at the same offset of the same segment gets the same id again.
		UUID chunkId = new UUID(segment.segmentId, chunkOffset);
		// The stack of the allocating call is captured on every allocation, but it is only logged
		// if the chunk lives over 5 seconds or is leaked.
		Throwable alloc = new Throwable("chunk-alloc-" + chunkId);
		Stopwatch chrono = Stopwatch.createStarted();
		return new ChunkDebug(chunkId, alloc, chrono);
	}

	@Override
	public void onChunkReleased(ChunkDebug rec) {
		chunkReleased(rec, false);
	}

	private void chunkReleased(ChunkDebug rec, boolean byGc) {
		long elapsed = rec.chrono.elapsed(TimeUnit.MILLISECONDS);
		// A leak logs whatever its age; an ordinary release logs only past 5000ms.
		if (byGc || elapsed > 5000) {
			Throwable rel = new Throwable("chunk-rel-" + rec.chunkId);
			// SLF4J prints the trailing Throwable's stack trace, so the allocation and release
			// sites appear as two warnings.
			logger.warn("Long life chunk ALLOC {} ({}ms, byGc: {})", rec.chunkId, elapsed, byGc, rec.alloc);
			logger.warn("Long life chunk RELEASE {} ({}ms, byGc: {})", rec.chunkId, elapsed, byGc, rel);
		}
	}

	@Override
	public void onChunkLeaked(DebugMetrics.ChunkDebug rec, Throwable stack) {
		chunkReleased(rec, true);
	}

}
