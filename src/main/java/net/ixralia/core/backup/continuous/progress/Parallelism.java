/*
 * Records five concurrency counts for a clone and converts them to and from a flat JSON object
 * whose keys are the component names.
 */
package net.ixralia.core.backup.continuous.progress;

import io.vertx.core.json.JsonObject;

/**
 * How much work runs at once in a clone.
 */
public record Parallelism(int subPhasesRunning, int subPhasesTotal, int applierWorkers, int indexBuilds,
		int repairThreads) {

	public JsonObject toJson() {
		return new JsonObject().put("subPhasesRunning", subPhasesRunning).put("subPhasesTotal", subPhasesTotal)
				.put("applierWorkers", applierWorkers).put("indexBuilds", indexBuilds)
				.put("repairThreads", repairThreads);
	}

	/**
	 * A missing key reads as 0, so an empty object yields all-zero counts.
	 */
	public static Parallelism fromJson(JsonObject o) {
		return new Parallelism(o.getInteger("subPhasesRunning", 0), o.getInteger("subPhasesTotal", 0),
				o.getInteger("applierWorkers", 0), o.getInteger("indexBuilds", 0), o.getInteger("repairThreads", 0));
	}
}
