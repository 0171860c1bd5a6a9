package net.ixralia.core.backup.continuous.progress;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds records paused on apply errors, one per partition, and the operators' decisions on them.
 */
public class ClonePauseRegistry {

	/**
	 * a paused record.
	 *
	 * @param id          pause id
	 * @param topic       errored topic
	 * @param partition   errored partition
	 * @param offset      errored offset
	 * @param fingerprint error class
	 * @param key         record key
	 * @param payload     original record bytes
	 * @param timestamp   original record timestamp
	 * @param payloadPath on disk copy of the payload
	 */
	public record PausedRecord(String id, String topic, int partition, long offset, String fingerprint, byte[] key,
			byte[] payload, long timestamp, Path payloadPath) {
	}

	public enum PauseAction {
		/** Skip just this record. */
		SKIP,
		/** Skip this record and any later one of the same error class. */
		SKIP_ALL,
		/** Re-apply the record unchanged. */
		RETRY,
		/** Re-apply with the operator's corrected payload. */
		EDIT,
		/** Stop the whole clone. */
		ABORT
	}

	/**
	 * what the operator decided.
	 *
	 * @param action  what to do.
	 * @param payload payload to apply instead of the original one
	 */
	public record Decision(PauseAction action, byte[] payload) {
	}

	private static final Logger logger = LoggerFactory.getLogger(ClonePauseRegistry.class);

	private static final Path DUMP_DIR = Paths.get("/var/lib/bm-core/clone/pauses");

	private static final ClonePauseRegistry INSTANCE = new ClonePauseRegistry();

	public static ClonePauseRegistry get() {
		return INSTANCE;
	}

	/**
	 * Keyed by "topic-partition", so a new pause on a partition replaces the one held there.
	 */
	private final Map<String, PausedRecord> byPartition = new ConcurrentHashMap<>();
	private final Map<String, Decision> decisions = new ConcurrentHashMap<>();
	/**
	 * Error classes the operator chose to skip for good; cleared only by reset.
	 */
	private final Set<String> skippedFingerprints = ConcurrentHashMap.newKeySet();
	/**
	 * Not cleared by reset, so pause ids stay unique for the life of the process; the first id is
	 * "1".
	 */
	private final AtomicLong idAllocator = new AtomicLong();

	private ClonePauseRegistry() {
	}

	public void reset() {
		byPartition.clear();
		decisions.clear();
		skippedFingerprints.clear();
	}

	/** True when a skip-all decision was already taken on this error class. */
	public boolean alwaysSkipped(String fingerprint) {
		return skippedFingerprints.contains(fingerprint);
	}

	/** The record paused on this partition, if any. */
	public Optional<PausedRecord> pausedOn(String topic, int partition) {
		return Optional.ofNullable(byPartition.get(key(topic, partition)));
	}

	/** Pause the fetcher on this record. Returns the pause entry used to resume it. */
	public PausedRecord pause(String topic, int partition, long offset, long timestamp, byte[] key, byte[] buffer,
			String type, String fingerprint, String cause, String location, long progressBeforeEnd) {
		String id = Long.toString(idAllocator.incrementAndGet());
		// Null when the buffer is null or cannot be written. The pause is still registered, with
		// no on-disk copy.
		Path dump = dump(id, buffer);
		PausedRecord record = new PausedRecord(id, topic, partition, offset, fingerprint, key, buffer, timestamp, dump);
		byPartition.put(key(topic, partition), record);
		// For the report, the key bytes are decoded with the platform default charset.
		CloneProgressRegistry.get().paused(new PauseReport(id, fingerprint, topic, partition, offset, type,
				key == null ? null : new String(key), cause, location,
				dump == null ? null : dump.toString(), System.currentTimeMillis(), progressBeforeEnd));
		logger.warn("[{}] partition {} paused on offset {}: {} ({})", topic, partition, offset, cause, fingerprint);
		return record;
	}

	/**
	 * Looks the pause up by id across all partitions; an unknown id is only logged. A later
	 * decision on the same pause replaces a pending one.
	 */
	public void decide(String id, PauseAction action, byte[] editBuffer) {
		byPartition.values().stream().filter(p -> p.id().equals(id)).findFirst().ifPresentOrElse(pause -> {
			if (action == PauseAction.SKIP_ALL) {
				skippedFingerprints.add(pause.fingerprint());
			}
			decisions.put(pause.id(), new Decision(action, editBuffer));
			logger.info("[{}] partition {} will {}", pause.topic(), pause.partition(), action);
		}, () -> logger.warn("no pause {} to decide on", id));
	}

	/** Retrieve and clear the decision taken on this partition's pause, if one is pending. */
	public Optional<Decision> takeDecision(String topic, int partition) {
		PausedRecord pause = byPartition.get(key(topic, partition));
		if (pause == null) {
			return Optional.empty();
		}
		// A decision is consumed once. The pause is cleared and reported resumed only when one was
		// pending; otherwise it stays in place.
		Decision decision = decisions.remove(pause.id());
		if (decision != null) {
			byPartition.remove(key(topic, partition));
			CloneProgressRegistry.get().resumed(pause.id());
		}
		return Optional.ofNullable(decision);
	}

	/** Delete the on-disk dump of a resolved record. */
	public void release(PausedRecord record) {
		// Only the file is deleted; the in-memory entry is dropped by takeDecision.
		if (record.payloadPath() == null) {
			return;
		}
		try {
			Files.deleteIfExists(record.payloadPath());
		} catch (IOException e) {
			logger.debug("cannot remove {}: {}", record.payloadPath(), e.getMessage());
		}
	}

	/** The operator's corrected payload read back from disk, or the original buffer. */
	public byte[] editedPayload(PausedRecord record) {
		if (record.payloadPath() == null) {
			return record.payload();
		}
		// Falls back to the original buffer when the file cannot be read.
		try {
			return Files.readAllBytes(record.payloadPath());
		} catch (IOException e) {
			logger.warn("cannot read edited payload {}: {}", record.payloadPath(), e.getMessage());
			return record.payload();
		}
	}

	private Path dump(String id, byte[] payload) {
		if (payload == null) {
			return null;
		}
		try {
			Files.createDirectories(DUMP_DIR);
			// Files.write truncates an existing file of the same name.
			Path file = DUMP_DIR.resolve(id + ".json");
			Files.write(file, payload);
			return file;
		} catch (IOException e) {
			logger.warn("cannot dump paused record {}: {}", id, e.getMessage());
			return null;
		}
	}

	private String key(String topic, int partition) {
		return topic + "-" + partition;
	}
}
