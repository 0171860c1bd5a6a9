/*
 * Aggregates the progress of one cloned topic across its partitions and converts it to and from
 * JSON. phaseCounts maps partition phases to counts and drives both finished and completion, while
 * stalled lists partition numbers. fromJson rebuilds phaseCounts as an EnumMap and fills missing
 * numbers with zero.
 */
package net.ixralia.core.backup.continuous.progress;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Progress of one cloned topic, aggregated over its partitions.
 */
public record StreamProgress(String topic, String domainUid, int workers, long estimatedTotal, long consumed,
		long appliedTotal, long lagMessages, long lagMaxMs, long lastRecordTimestamp,
		Map<PartitionPhase, Integer> phaseCounts, List<Integer> stalled, double rate, double averageRate,
		long etaSeconds) {

	/**
	 * True once every partition is live.
	 */
	public boolean finished() {
		// Checks which phases appear as keys, not their counts: a map holding only LIVE is
		// finished whatever its count, and an empty map is not.
		return !phaseCounts.isEmpty() && phaseCounts.keySet().stream().allMatch(phase -> phase == PartitionPhase.LIVE);
	}

	/**
	 * Share [0.0; 1.0] of the estimated records consumed; 1.0 once finished.
	 */
	public double completion() {
		if (finished()) {
			return 1.0;
		}
		// Example: 250 consumed of an estimated 1000 gives 0.25, and 1200 of 1000 is capped at
		// 1.0. An estimate of 0 or less gives 0.0 rather than dividing by zero.
		return estimatedTotal <= 0 ? 0.0 : Math.min(1.0, (double) consumed / estimatedTotal);
	}

	public JsonObject toJson() {
		JsonObject phases = new JsonObject();
		phaseCounts.forEach((phase, count) -> phases.put(phase.name(), count));
		return new JsonObject().put("topic", topic).put("domainUid", domainUid).put("workers", workers)
				.put("estimatedTotal", estimatedTotal).put("consumed", consumed).put("appliedTotal", appliedTotal)
				.put("lagMessages", lagMessages).put("lagMaxMs", lagMaxMs)
				.put("lastRecordTimestamp", lastRecordTimestamp).put("phaseCounts", phases)
				.put("stalled", new JsonArray(stalled)).put("rate", rate).put("averageRate", averageRate)
				.put("etaSeconds", etaSeconds);
	}

	public static StreamProgress fromJson(JsonObject o) {
		Map<PartitionPhase, Integer> phases = new EnumMap<>(PartitionPhase.class);
		o.getJsonObject("phaseCounts", new JsonObject())
				.forEach(e -> phases.put(PartitionPhase.valueOf(e.getKey()), ((Number) e.getValue()).intValue()));
		return new StreamProgress(o.getString("topic"), o.getString("domainUid"), o.getInteger("workers", 0),
				o.getLong("estimatedTotal", 0L), o.getLong("consumed", 0L), o.getLong("appliedTotal", 0L),
				o.getLong("lagMessages", 0L), o.getLong("lagMaxMs", 0L), o.getLong("lastRecordTimestamp", 0L), phases,
				o.getJsonArray("stalled", new JsonArray()).stream().map(n -> ((Number) n).intValue()).toList(),
				o.getDouble("rate", 0.0), o.getDouble("averageRate", 0.0), o.getLong("etaSeconds", 0L));
	}
}
