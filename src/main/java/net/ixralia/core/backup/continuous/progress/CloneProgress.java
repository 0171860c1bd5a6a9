/*
 * Immutable snapshot of a clone run that derives its own figures: overall completion, per-phase
 * completion and ETA all come from the phase and stream lists it carries. Phases form a tree
 * through parentId. Only leaves count towards overall completion, so container phases are not
 * counted twice. A running leaf follows the completion of the stream whose topic it names. toJson
 * and fromJson mirror each other field by field.
 */
package net.ixralia.core.backup.continuous.progress;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

/**
 * Immutable snapshot of a clone operation's progress, including the state of each phase, overall
 * streams, parallelism level, errors encountered, and any active pauses.
 */
public record CloneProgress(String installation, String mode, CloneState state, long startedAt, long updatedAt,
		List<PhaseProgress> phases, List<StreamProgress> streams, Parallelism parallelism,
		List<CloneErrorReport> errors, List<PauseReport> pauses, String stopReason, List<String> logTail) {

	/** Event bus address of progress snapshots. */
	public static final String EVENT_BUS_ADDRESS = "clone.progress";

	public long elapsedMs() {
		return startedAt == 0L ? 0L : updatedAt - startedAt;
	}

	/**
	 * Overall completion [0.0; 1.0], weighted by phase weights and their stream completions.
	 */
	public double completion() {
		long done = 0L;
		long total = 0L;
		for (PhaseProgress phase : leaves()) {
			// An unknown weight of 0 (or a negative one) counts as 1, so every leaf still moves
			// the total; e.g. leaves of weight 0 and 99 give a total of 100.
			long weight = Math.max(phase.weight(), 1L);
			total += weight;
			done += switch (phase.state()) {
			case PENDING -> 0L;
			// A failed leaf counts as fully done, so overall completion can reach 1.0 even when
			// phases fail.
			case DONE, FAILED -> weight;
			// A running leaf adds its weight scaled by its stream's completion, truncated; e.g.
			// weight 200 at 0.37 adds 74.
			case RUNNING -> (long) (weight * streamCompletion(phase.topic()));
			};
		}
		// With no leaves the result is 0.0 rather than a division by zero.
		return total == 0L ? 0.0 : (double) done / total;
	}

	/**
	 * Phases without children. Parent phases are containers fed by their children (see
	 * {@link #completionOf}).
	 */
	public List<PhaseProgress> leaves() {
		return phases.stream().filter(phase -> children(phase.id()).isEmpty()).toList();
	}

	public List<PhaseProgress> children(String parentId) {
		return phases.stream().filter(phase -> parentId.equals(phase.parentId())).toList();
	}

	/**
	 * Completion [0.0; 1.0] of any phase: leaves follow their stream live, containers aggregate
	 * their children by weight.
	 */
	public double completionOf(PhaseProgress phase) {
		List<PhaseProgress> children = children(phase.id());
		if (children.isEmpty()) {
			// Unlike completion(), a FAILED leaf is not forced to 1.0 here; it falls back to its
			// stream's completion, or 0.0 without a topic.
			return phase.state() == PhaseState.DONE ? 1.0 : streamCompletion(phase.topic());
		}
		// Children are weighted as in completion(), recursing through nested containers; e.g. a
		// weight-3 child at 1.0 and a weight-1 child at 0.5 give (3 + 0.5) / 4 = 0.875.
		long total = children.stream().mapToLong(child -> Math.max(child.weight(), 1L)).sum();
		double done = children.stream()
				.mapToDouble(child -> Math.max(child.weight(), 1L) * completionOf(child))
				.sum();
		return total == 0 ? 0.0 : done / total;
	}

	/**
	 * Worst-case ETA across streams still draining.
	 * 
	 * @return worst-case ETA in seconds
	 */
	public long etaSeconds() {
		// Finished streams are ignored; when none is still draining the result is 0.
		return streams.stream()
				.filter(stream -> !stream.finished())
				.mapToLong(StreamProgress::etaSeconds)
				.max()
				.orElse(0L);
	}

	/**
	 * The first stream with a matching topic wins; a null topic or an unknown one yields 0.0.
	 */
	private double streamCompletion(String topic) {
		if (topic == null) {
			return 0.0;
		}
		return streams.stream()
				.filter(stream -> topic.equals(stream.topic()))
				.findFirst()
				.map(StreamProgress::completion)
				.orElse(0.0);
	}

	public JsonObject toJson() {
		JsonArray phasesJson = new JsonArray();
		phases.forEach(phase -> phasesJson.add(phase.toJson()));
		JsonArray streamsJson = new JsonArray();
		streams.forEach(stream -> streamsJson.add(stream.toJson()));
		JsonArray errorsJson = new JsonArray();
		errors.forEach(error -> errorsJson.add(error.toJson()));
		JsonArray pausesJson = new JsonArray();
		pauses.forEach(pause -> pausesJson.add(pause.toJson()));
		return new JsonObject()
			.put("installation", installation)
			.put("mode", mode)
			.put("state", state.name())
			.put("startedAt", startedAt)
			.put("updatedAt", updatedAt)
			.put("phases", phasesJson)
			.put("streams", streamsJson)
			.put("parallelism", parallelism.toJson())
			.put("errors", errorsJson)
			.put("pauses", pausesJson)
			.put("stopReason", stopReason)
			.put("logTail", new JsonArray(logTail));
	}

	/**
	 * Missing arrays and a missing parallelism object default to empty. state must be present and
	 * name a CloneState constant, and startedAt and updatedAt must be present because they are
	 * unboxed.
	 */
	public static CloneProgress fromJson(JsonObject o) {
		List<PhaseProgress> phases = o.getJsonArray("phases", new JsonArray())
				.stream()
				.map(j -> PhaseProgress.fromJson((JsonObject) j))
				.toList();
		List<StreamProgress> streams = o.getJsonArray("streams", new JsonArray())
				.stream()
				.map(j -> StreamProgress.fromJson((JsonObject) j))
				.toList();
		List<CloneErrorReport> errors = o.getJsonArray("errors", new JsonArray())
				.stream()
				.map(j -> CloneErrorReport.fromJson((JsonObject) j))
				.toList();
		List<PauseReport> pauses = o.getJsonArray("pauses", new JsonArray())
				.stream()
				.map(j -> PauseReport.fromJson((JsonObject) j))
				.toList();
		return new CloneProgress(o.getString("installation"), o.getString("mode"),
				CloneState.valueOf(o.getString("state")), o.getLong("startedAt"), o.getLong("updatedAt"),
				phases, streams, Parallelism.fromJson(o.getJsonObject("parallelism", new JsonObject())),
				errors, pauses, o.getString("stopReason"),
				o.getJsonArray("logTail", new JsonArray()).stream().map(String.class::cast).toList());
	}
}
