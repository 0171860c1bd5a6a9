/*
 * Process-wide singleton that gathers a clone run's live state from many threads and freezes it
 * into CloneProgress snapshots on demand. cloneStarted resets phases, streams, errors, pauses, the
 * log tail and the pause registry before a run. Phases are declared up front, then advanced by
 * swapping immutable PhaseProgress values. Streams register a partition supplier that snapshot()
 * polls to compute per-topic totals, lag, windowed rate and ETA. Errors are merged by fingerprint,
 * and pause reports from ClonePauseRegistry switch the state between PAUSED and RUNNING.
 */
package net.ixralia.core.backup.continuous.progress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live, thread-safe view of a running clone. Rates are computed here over a sliding window.
 */
public class CloneProgressRegistry {

	/**
	 * Applied-record total observed at one wall-clock instant; the oldest and newest samples in
	 * the window give the rate.
	 */
	private record Sample(long at, long records) {
	}

	private static final Logger logger = LoggerFactory.getLogger(CloneProgressRegistry.class);

	private static final CloneProgressRegistry INSTANCE = new CloneProgressRegistry();

	public static CloneProgressRegistry get() {
		return INSTANCE;
	}

	/**
	 * Samples older than 30 s are dropped and a new one is taken at most every 500 ms, so a window
	 * holds at most about 61 samples, however often snapshots are taken.
	 */
	private static final long RATE_WINDOW_MS = 30_000;
	private static final long MIN_SAMPLE_INTERVAL_MS = 500;

	/**
	 * Per-topic registration. The partition supplier is called at every snapshot, the sample list
	 * is guarded by its own monitor, and startedAt, taken at registration, anchors the average
	 * rate.
	 */
	private static class Stream {
		private final Supplier<List<PartitionSnapshot>> partitions;
		private final List<Sample> samples = new ArrayList<>();
		private final long startedAt = System.currentTimeMillis();
		private volatile int workers;
		/**
		 * Written by streamDomain after registration and read by snapshot threads, hence volatile.
		 */
		private volatile String domainUid;

		private Stream(Supplier<List<PartitionSnapshot>> partitions, int workers) {
			this.partitions = partitions;
			this.workers = workers;
		}
	}

	private final Map<String, Stream> streams = new ConcurrentHashMap<>();
	private final Map<String, PhaseProgress> phases = new ConcurrentHashMap<>();
	/**
	 * Keeps declaration order, which the concurrent map lacks; every access synchronizes on this
	 * list.
	 */
	private final List<String> phaseOrder = new ArrayList<>();
	/**
	 * Keyed by fingerprint, so repeats of one error class collapse into a single report.
	 */
	private final Map<String, CloneErrorReport> errors = new ConcurrentHashMap<>();
	private final Map<String, PauseReport> pauses = new ConcurrentHashMap<>();
	private final AtomicInteger indexBuilds = new AtomicInteger();
	private final AtomicInteger repairThreads = new AtomicInteger();
	private final CloneLogTail logTail = new CloneLogTail();

	private volatile String installation;
	private volatile String mode;
	/**
	 * Reads RUNNING even before cloneStarted is called.
	 */
	private volatile CloneState state = CloneState.RUNNING;
	private volatile long startedAt;
	private volatile String stopReason;

	private CloneProgressRegistry() {
	}

	// ---- lifecycle

	public void cloneStarted(String installation, String mode) {
		this.installation = installation;
		this.mode = mode;
		this.startedAt = System.currentTimeMillis();
		this.state = CloneState.RUNNING;
		this.stopReason = null;
		synchronized (phaseOrder) {
			phaseOrder.clear();
		}
		phases.clear();
		streams.clear();
		errors.clear();
		pauses.clear();
		logTail.clear();
		// Pauses held in ClonePauseRegistry are dropped along with their pending operator
		// decisions.
		ClonePauseRegistry.get().reset();
	}

	public void cloneEnded(boolean ok) {
		cloneEnded(ok, null);
	}

	/** @param stopReason operator-facing cause when the clone failed. */
	public void cloneEnded(boolean ok, String stopReason) {
		// Overrides PAUSED too, so a clone that ends while paused reports DONE or FAILED.
		this.state = ok ? CloneState.DONE : CloneState.FAILED;
		this.stopReason = stopReason;
	}

	// ---- phases

	/**
	 * Declare a phase upfront, before any progress happens (so that completion accounts for the
	 * whole plan).
	 *
	 * @param id       phase id, independent of how it is labelled.
	 * @param label    human-readable phase name.
	 * @param parentId parent group id; {@code null} for top-level phases.
	 * @param weight   expected record count, or {@code 0} when unknown.
	 * @param topic    topic to follow, or {@code null} when not a live stream.
	 * @param ordered  whether the children must run sequentially.
	 */
	public void declarePhase(String id, String label, String parentId, long weight, String topic, boolean ordered) {
		// Re-declaring an id replaces its snapshot with a fresh pending one, while the id keeps
		// its first position in phaseOrder.
		phases.put(id, PhaseProgress.pending(id, label, parentId, weight, topic, ordered));
		synchronized (phaseOrder) {
			if (!phaseOrder.contains(id)) {
				phaseOrder.add(id);
			}
		}
	}

	public void phaseRunning(String id) {
		update(id, phase -> phase.running(System.currentTimeMillis()));
	}

	/**
	 * Tail of the most recent log lines, included in every snapshot.
	 */
	public CloneLogTail logTail() {
		return logTail;
	}

	public void phaseStep(String id, String step) {
		update(id, phase -> phase.withStep(step));
	}

	public void phaseWeight(String id, long weight) {
		update(id, phase -> phase.withWeight(weight));
	}

	public void phaseEnded(String id, boolean ok) {
		update(id, phase -> phase.ended(System.currentTimeMillis(), ok));
	}

	/**
	 * Replace the stored snapshot of a phase via an operator. No-op when the phase was never declared.
	 *
	 * @param id       phase id (see {@link #declarePhase}).
	 * @param operator applied atomically to the current snapshot.
	 */
	private void update(String id, UnaryOperator<PhaseProgress> operator) {
		// computeIfPresent applies the operator atomically per key, so concurrent step, weight and
		// state changes to one phase are not lost; undeclared ids are ignored silently.
		phases.computeIfPresent(id, (key, phase) -> operator.apply(phase));
	}

	public void registerStream(String topic, int workers, Supplier<List<PartitionSnapshot>> partitions) {
		// Registering a topic again replaces its stream, dropping its samples and restarting its
		// average-rate clock.
		streams.put(topic, new Stream(partitions, workers));
	}

	public void streamDomain(String topic, String domainUid) {
		Stream stream = streams.get(topic);
		// Ignored for a topic that is not registered yet.
		if (stream != null) {
			stream.domainUid = domainUid;
		}
	}

	// ---- parallelism observers

	public void indexBuildStarted() {
		indexBuilds.incrementAndGet();
	}

	/**
	 * Plain counter; it reflects builds in flight only while every start is paired with an end.
	 */
	public void indexBuildEnded() {
		indexBuilds.decrementAndGet();
	}

	public void repairThreads(int threads) {
		repairThreads.set(threads);
	}

	// ---- errors

	public CloneErrorReport errorOccurred(String topic, int partition, long offset, String type, String key,
			Throwable throwable) {
		// The fingerprint picks the map entry, so occurrences sharing topic, type, exception class
		// and first application frame update one report.
		String fingerprint = CloneErrorReport.fingerprint(topic, type, throwable);
		long now = System.currentTimeMillis();
		return errors.compute(fingerprint, (fp, existing) -> {
			if (existing != null) {
				// A repeat keeps the first key, cause and location, but moves lastAt, partition
				// and offset to this occurrence and adds one to count.
				return existing.occurredAgain(now, partition, offset);
			}
			// Logged only on the first occurrence of each class.
			logger.warn("[{}] new failure class {} on {} at {}-{}", topic, fp, type, partition, offset);
			return new CloneErrorReport(fp, 1, now, now, topic, partition, offset, type, key,
					CloneErrorReport.causeOf(throwable), CloneErrorReport.firstApplicationFrame(throwable));
		});
	}

	// ---- pauses

	public void paused(PauseReport pause) {
		pauses.put(pause.id(), pause);
		// A pause on any single partition marks the whole clone PAUSED.
		state = CloneState.PAUSED;
	}

	public void resumed(String pauseId) {
		pauses.remove(pauseId);
		// Returns to RUNNING only when the last pause clears, and only from PAUSED, so DONE or
		// FAILED set in the meantime are kept.
		if (pauses.isEmpty() && state == CloneState.PAUSED) {
			state = CloneState.RUNNING;
		}
	}

	public List<PauseReport> currentPauses() {
		return List.copyOf(pauses.values());
	}

	// ---- snapshot

	public CloneProgress snapshot() {
		long now = System.currentTimeMillis();
		List<StreamProgress> streamSnapshots = new ArrayList<>(streams.size());
		// Each stream's supplier is polled here on the caller's thread. Sorting by topic gives
		// snapshots a stable stream order.
		streams.forEach((topic, stream) -> streamSnapshots.add(aggregate(topic, stream, now)));
		streamSnapshots.sort(Comparator.comparing(StreamProgress::topic));

		List<PhaseProgress> phaseSnapshots = new ArrayList<>(phases.size());
		// Phases come out in declaration order; an id with no stored phase is skipped.
		synchronized (phaseOrder) {
			phaseOrder.forEach(id -> {
				PhaseProgress phase = phases.get(id);
				if (phase != null) {
					phaseSnapshots.add(phase);
				}
			});
		}

		List<CloneErrorReport> errorSnapshots = new ArrayList<>(errors.values());
		// Most recently seen error classes come first.
		errorSnapshots.sort(Comparator.comparingLong(CloneErrorReport::lastAt).reversed());

		return new CloneProgress(installation, mode, state, startedAt, now, phaseSnapshots, streamSnapshots,
				parallelism(), errorSnapshots, currentPauses(), stopReason, logTail.lines());
	}

	private Parallelism parallelism() {
		// Only phases with a parent count as sub-phases; top-level phases are left out of both
		// counts.
		int subPhasesRunning = 0;
		int subPhasesTotal = 0;
		for (PhaseProgress phase : phases.values()) {
			if (phase.parentId() != null) {
				subPhasesTotal++;
				if (phase.state() == PhaseState.RUNNING) {
					subPhasesRunning++;
				}
			}
		}
		// Sum of the worker counts given at registration, across all streams.
		int applierWorkers = streams.values().stream().mapToInt(stream -> stream.workers).sum();
		return new Parallelism(subPhasesRunning, subPhasesTotal, applierWorkers, indexBuilds.get(),
				repairThreads.get());
	}

	private StreamProgress aggregate(String topic, Stream stream, long now) {
		List<PartitionSnapshot> partitions = stream.partitions.get();
		Map<PartitionPhase, Integer> phaseCounts = new EnumMap<>(PartitionPhase.class);
		List<Integer> stalled = new ArrayList<>();
		long estimatedTotal = 0;
		long consumed = 0;
		long appliedTotal = 0;
		long lagMessages = 0;
		long lagMaxMs = 0;
		long lastRecordTimestamp = 0;
		for (PartitionSnapshot partition : partitions) {
			phaseCounts.merge(partition.phase(), 1, Integer::sum);
			estimatedTotal += partition.estimatedTotal();
			consumed += partition.consumed();
			appliedTotal += partition.recordsProcessed();
			lagMessages += partition.offsetLag();
			// Keeps the partition with the largest time lag, ignoring partitions that have not
			// seen a record, and reports that partition's record timestamp with it.
			if (partition.timeLagMs() > lagMaxMs && partition.lastRecordTimestamp() > 0) {
				lagMaxMs = partition.timeLagMs();
				lastRecordTimestamp = partition.lastRecordTimestamp();
			}
			if (partition.phase() == PartitionPhase.STALLED) {
				stalled.add(partition.partition());
			}
		}
		double rate = sampleRate(stream, appliedTotal, now);
		double averageRate = averageRate(stream, appliedTotal, now);
		// ETA is the outstanding offset lag divided by the windowed rate, truncated; e.g. 9000
		// messages at 150 records/s give 60 s. With no rate yet the ETA is 0.
		long etaSeconds = rate > 0 ? (long) (lagMessages / rate) : 0;
		return new StreamProgress(topic, stream.domainUid, stream.workers, estimatedTotal, consumed, appliedTotal,
				lagMessages, lagMaxMs, lastRecordTimestamp, phaseCounts, stalled, rate, averageRate, etaSeconds);
	}

	/** Sliding-window rate; a sample is taken at most every MIN_SAMPLE_INTERVAL_MS. */
	private double sampleRate(Stream stream, long appliedTotal, long now) {
		synchronized (stream.samples) {
			// The first call always adds a sample; later calls add one only once 500 ms have
			// passed since the previous sample.
			if (stream.samples.isEmpty() || now - stream.samples.get(stream.samples.size() - 1).at()
					>= MIN_SAMPLE_INTERVAL_MS) {
				stream.samples.add(new Sample(now, appliedTotal));
			}
			// Pruning runs after the add, so the latest sample is never older than 500 ms and at
			// least one always remains.
			stream.samples.removeIf(sample -> now - sample.at() > RATE_WINDOW_MS);
			// A single sample gives no interval, so the rate stays 0.0 until a second sample at
			// least 500 ms later.
			if (stream.samples.size() < 2) {
				return 0.0;
			}
			Sample oldest = stream.samples.get(0);
			Sample newest = stream.samples.get(stream.samples.size() - 1);
			long dtMs = newest.at() - oldest.at();
			// Records per second between the oldest and newest samples; e.g. 1200 to 2700 records
			// over 10 000 ms gives 150.0.
			return dtMs <= 0 ? 0.0 : (newest.records() - oldest.records()) * 1000.0 / dtMs;
		}
	}

	private double averageRate(Stream stream, long appliedTotal, long now) {
		long elapsed = now - stream.startedAt;
		// Mean since registration rather than over the window; e.g. 60 000 records after 400 000
		// ms gives 150.0 per second.
		return elapsed <= 0 ? 0.0 : appliedTotal * 1000.0 / elapsed;
	}
}
