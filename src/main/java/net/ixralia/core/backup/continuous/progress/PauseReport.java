/*
 * Describes one record paused on an apply error and copies all twelve components to and from JSON,
 * using keys named after the components.
 */
package net.ixralia.core.backup.continuous.progress;

import io.vertx.core.json.JsonObject;

/**
 * A record paused on an apply error, as shown to the operator.
 */
public record PauseReport(String id, String fingerprint, String topic, int partition, long offset, String type,
		String key, String cause, String location, String payloadPath, long pausedAt, long progressBeforeEnd) {

	public JsonObject toJson() {
		return new JsonObject().put("id", id).put("fingerprint", fingerprint).put("topic", topic)
				.put("partition", partition).put("offset", offset).put("type", type).put("key", key)
				.put("cause", cause).put("location", location).put("payloadPath", payloadPath)
				.put("pausedAt", pausedAt).put("progressBeforeEnd", progressBeforeEnd);
	}

	/**
	 * Unlike the string fields, the numeric ones must be present: getInteger and getLong return
	 * null for a missing key, and unboxing that null into the int or long component throws a
	 * NullPointerException.
	 */
	public static PauseReport fromJson(JsonObject o) {
		return new PauseReport(o.getString("id"), o.getString("fingerprint"), o.getString("topic"),
				o.getInteger("partition"), o.getLong("offset"), o.getString("type"), o.getString("key"),
				o.getString("cause"), o.getString("location"), o.getString("payloadPath"), o.getLong("pausedAt"),
				o.getLong("progressBeforeEnd"));
	}
}
