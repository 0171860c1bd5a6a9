package net.ixralia.core.backup.continuous.progress;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Thread-safe circular buffer of the most recent log lines emitted during a clone operation,
 * included in progress snapshots.
 */
public class CloneLogTail {

	private static final int MAX_LINES = 5;
	private static final int MAX_LINE_LENGTH = 180;

	private final Deque<String> lines = new ArrayDeque<>(MAX_LINES);

	/**
	 * Null or blank lines are ignored. Lines over 180 characters are cut to 180, and only the 5
	 * most recent are kept.
	 */
	public synchronized void append(String line) {
		if (line == null || line.isBlank()) {
			return;
		}
		while (lines.size() >= MAX_LINES) {
			lines.removeFirst();
		}
		lines.addLast(line.length() > MAX_LINE_LENGTH ? line.substring(0, MAX_LINE_LENGTH) : line);
	}

	public synchronized List<String> lines() {
		// Returns a copy, so later appends never alter it.
		return List.copyOf(lines);
	}

	public synchronized void clear() {
		lines.clear();
	}

}
