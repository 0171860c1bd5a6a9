/*
 * Records operator heartbeats as wall-clock times in an atomic field. attached() is true only
 * while the latest heartbeat is younger than the TTL, which is 15 seconds for the shared instance.
 */
package net.ixralia.core.backup.continuous.progress;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps track of whether a remote operator watches the clone.
 */
public class CloneOperatorPresence {

	private static final long TTL_MS = TimeUnit.SECONDS.toMillis(15);
	private static final CloneOperatorPresence INSTANCE = new CloneOperatorPresence(TTL_MS);

	public static CloneOperatorPresence get() {
		return INSTANCE;
	}

	private final long ttlMs;
	private final AtomicLong lastSeen = new AtomicLong();

	public CloneOperatorPresence(long ttlMs) {
		this.ttlMs = ttlMs;
	}

	public void heartbeat() {
		lastSeen.set(System.currentTimeMillis());
	}

	public boolean attached() {
		long seen = lastSeen.get();
		return seen > 0 && (System.currentTimeMillis() - seen) < ttlMs;
	}

	public long lastSeenMsAgo() {
		long seen = lastSeen.get();
		// Returns -1 before any heartbeat, because zero marks the unset field.
		return seen == 0 ? -1 : System.currentTimeMillis() - seen;
	}

}
