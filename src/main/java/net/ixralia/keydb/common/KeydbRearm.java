package net.ixralia.keydb.common;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-applies keydb-stored feature state after a (re)connection, retrying until
 * it succeeds or the attempts are exhausted.
 */
public final class KeydbRearm {

	private static final Logger logger = LoggerFactory.getLogger(KeydbRearm.class);

	private static final int DEFAULT_ATTEMPTS = 60;
	private static final Duration DEFAULT_DELAY = Duration.ofSeconds(2);

	private KeydbRearm() {
	}

	/** A (re)apply step against keydb; may throw to be retried. */
	public interface Rearm {
		void apply() throws Exception;
	}

	/**
	 * Rearm with generous retry defaults.
	 * 
	 * @param what feature name for log messages
	 * @return true when {@code rearm} eventually succeeded
	 */
	public static boolean afterReconnect(String what, Rearm rearm) {
		return afterReconnect(what, rearm, DEFAULT_ATTEMPTS, DEFAULT_DELAY);
	}

	/**
	 * Run {@code rearm} until it succeeds, retrying while keydb is still loading.
	 * Never throws; a failure is logged, the feature stays off until the next
	 * reconnection.
	 * 
	 * @return true when {@code rearm} eventually succeeded
	 */
	public static boolean afterReconnect(String what, Rearm rearm, int attempts, Duration delay) {
		// With the defaults this is 60 tries and up to 59 two-second waits, about two minutes.
		// Zero or fewer attempts never call rearm and return false.
		for (int attempt = 1; attempt <= attempts; attempt++) {
			try {
				rearm.apply();
				// A first-try success is silent; only recoveries after retries are logged.
				if (attempt > 1) {
					logger.info("Re-armed {} after {} attempt(s)", what, attempt);
				}
				return true;
			} catch (Exception e) {
				// The last failure logs the exception and returns without a final sleep.
				if (attempt == attempts) {
					logger.error("Cannot re-arm {} after {} attempt(s). It stays off until the next reconnection", what,
							attempts, e);
					return false;
				}
				if (isLoading(e)) {
					logger.info("keydb is still loading, retrying to re-arm {} ({}/{})", what, attempt, attempts);
				} else {
					logger.warn("Cannot re-arm {} ({}/{}): {}", what, attempt, attempts, e.toString());
				}
				// An interrupt stops retrying and returns false with the interrupt flag restored.
				if (!sleep(delay)) {
					return false;
				}
			}
		}
		return false;
	}

	/** keydb answers every command with a LOADING error while reading the dump. */
	private static boolean isLoading(Throwable e) {
		// Walks the whole cause chain, since the LOADING reply may be wrapped in other exceptions.
		for (Throwable t = e; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null && msg.toLowerCase().contains("loading")) {
				return true;
			}
			// Stops on a self-referencing cause so the walk cannot loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	private static boolean sleep(Duration delay) {
		try {
			Thread.sleep(delay);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

}
