package net.ixralia.core.backup.continuous.progress;

import com.google.common.hash.Hashing;

import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Represents a class of errors encountered during a clone operation. Errors are grouped by a
 * fingerprint derived from the topic, the record type, the exception class and the first
 * application frame, and keep track of the first and last time this class of error was
 * encountered, along with a count of how many times it was encountered.
 *
 * @param fingerprint A unique identifier for this class of error, so that errors with the same root
 *                    cause are grouped together.
 * @param count       The number of times this class of error has been encountered during the clone
 *                    operation.
 * @param firstAt     The timestamp (in milliseconds since the epoch) when this class of error was
 *                    first encountered.
 * @param lastAt      The timestamp (in milliseconds since the epoch) when this class of error was last
 *                    encountered.
 * @param topic       The topic where this error was encountered.
 * @param partition   The partition of the latest occurrence of this error.
 * @param offset      The offset of the latest occurrence of this error.
 * @param type        The type of error encountered in the first instance of this error.
 * @param key         The key associated with the error in the first instance of this error. This can be
 *                    used to identify specific entities affected by the error.
 * @param cause       The root cause of the error in the first instance of this error.
 * @param location    The first application frame of the first instance of this error.
 */
public record CloneErrorReport(String fingerprint, long count, long firstAt, long lastAt, String topic, int partition,
		long offset, String type, String key, String cause, String location) {

	/**
	 * Twelve hex characters, which are the first 6 bytes of a murmur3 128-bit hash over
	 * "topic|type|exception class|first application frame". The class is the outer exception's,
	 * while the frame comes from the root cause.
	 */
	public static String fingerprint(String topic, String type, Throwable e) {
		String frame = firstApplicationFrame(e);
		String material = topic + "|" + type + "|" + e.getClass().getName() + "|" + frame;
		return HexFormat.of()
				.formatHex(Hashing.murmur3_128().hashBytes(material.getBytes(StandardCharsets.UTF_8)).asBytes())
				.substring(0, 12);
	}

	/**
	 * Walks to the root cause, stopping on an exception that is its own cause. Returns
	 * "Class.method:line" of the first net.ixralia frame, else the top frame's toString, else
	 * "unknown" when the trace is empty.
	 */
	public static String firstApplicationFrame(Throwable e) {
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		for (StackTraceElement frame : root.getStackTrace()) {
			if (frame.getClassName().startsWith("net.ixralia")) {
				return frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber();
			}
		}
		StackTraceElement top = root.getStackTrace().length == 0 ? null : root.getStackTrace()[0];
		return top == null ? "unknown" : top.toString();
	}

	/**
	 * The root cause's simple class name, followed by ": message" only when the message is
	 * non-null.
	 */
	public static String causeOf(Throwable e) {
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		String message = root.getMessage();
		return root.getClass().getSimpleName() + (message == null ? "" : ": " + message);
	}

	/**
	 * The count grows by one, and lastAt, partition and offset follow the new occurrence; type,
	 * key, cause and location stay those of the first instance.
	 */
	public CloneErrorReport occurredAgain(long at, int partition, long offset) {
		return new CloneErrorReport(fingerprint, count + 1, firstAt, at, topic, partition, offset, type, key, cause,
				location);
	}

	public JsonObject toJson() {
		return new JsonObject().put("fingerprint", fingerprint).put("count", count).put("firstAt", firstAt)
				.put("lastAt", lastAt).put("topic", topic).put("partition", partition).put("offset", offset)
				.put("type", type).put("key", key).put("cause", cause).put("location", location);
	}

	/**
	 * count, firstAt, lastAt, partition and offset are unboxed, so they must be present in the
	 * JSON.
	 */
	public static CloneErrorReport fromJson(JsonObject o) {
		return new CloneErrorReport(o.getString("fingerprint"), o.getLong("count"), o.getLong("firstAt"),
				o.getLong("lastAt"), o.getString("topic"), o.getInteger("partition"), o.getLong("offset"),
				o.getString("type"), o.getString("key"), o.getString("cause"), o.getString("location"));
	}

}
