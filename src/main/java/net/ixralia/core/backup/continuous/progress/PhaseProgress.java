/*
 * Holds one declared phase of a clone as an immutable record, where each transition returns a copy
 * with some components replaced. A phase starts as pending with no step and zero times. running
 * stamps startedAt, and ended stamps endedAt with DONE or FAILED. The JSON form stores the state
 * as its constant name.
 */
package net.ixralia.core.backup.continuous.progress;

import io.vertx.core.json.JsonObject;

/**
 * One declared phase of a clone and where it stands.
 */
public record PhaseProgress(String id, String label, String parentId, long weight, String topic, boolean ordered,
		PhaseState state, String step, long startedAt, long endedAt) {

	public static PhaseProgress pending(String id, String label, String parentId, long weight, String topic,
			boolean ordered) {
		return new PhaseProgress(id, label, parentId, weight, topic, ordered, PhaseState.PENDING, null, 0L, 0L);
	}

	public PhaseProgress running(long now) {
		// Resets endedAt to 0, so a phase that ran before starts over with a fresh start time; the
		// current step is kept.
		return new PhaseProgress(id, label, parentId, weight, topic, ordered, PhaseState.RUNNING, step, now, 0L);
	}

	public PhaseProgress withStep(String newStep) {
		return new PhaseProgress(id, label, parentId, weight, topic, ordered, state, newStep, startedAt, endedAt);
	}

	public PhaseProgress withWeight(long newWeight) {
		return new PhaseProgress(id, label, parentId, newWeight, topic, ordered, state, step, startedAt, endedAt);
	}

	public PhaseProgress ended(long now, boolean ok) {
		// Example: ended(5000, false) on a phase started at 1000 gives FAILED, with startedAt 1000
		// and endedAt 5000.
		return new PhaseProgress(id, label, parentId, weight, topic, ordered, ok ? PhaseState.DONE : PhaseState.FAILED,
				step, startedAt, now);
	}

	public JsonObject toJson() {
		return new JsonObject().put("id", id).put("label", label).put("parentId", parentId).put("weight", weight)
				.put("topic", topic).put("ordered", ordered).put("state", state.name()).put("step", step)
				.put("startedAt", startedAt).put("endedAt", endedAt);
	}

	public static PhaseProgress fromJson(JsonObject o) {
		// state has no default, so a missing or unknown name makes valueOf throw; the numbers
		// default to 0 and ordered defaults to false.
		return new PhaseProgress(o.getString("id"), o.getString("label"), o.getString("parentId"),
				o.getLong("weight", 0L), o.getString("topic"), o.getBoolean("ordered", false),
				PhaseState.valueOf(o.getString("state")), o.getString("step"), o.getLong("startedAt", 0L),
				o.getLong("endedAt", 0L));
	}
}
