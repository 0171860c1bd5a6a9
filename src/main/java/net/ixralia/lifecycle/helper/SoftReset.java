/*
 * Calls each registered handler's onSoftReset in registration order; a RuntimeException from one
 * handler is logged and the remaining handlers still run.
 */
package net.ixralia.lifecycle.helper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers registered here are notified, in registration order, on each soft reset.
 */
public class SoftReset {

	private static final Logger logger = LoggerFactory.getLogger(SoftReset.class);
	/**
	 * Copy-on-write makes a reset loop over a snapshot, so a handler registered during a reset
	 * runs only on the next one.
	 */
	private static final List<ISoftResetHandler> handlers = new CopyOnWriteArrayList<>();

	private SoftReset() {
	}

	public static void register(ISoftResetHandler handler) {
		handlers.add(handler);
	}

	public static void reset() {
		for (ISoftResetHandler handler : handlers) {
			try {
				handler.onSoftReset();
			} catch (RuntimeException e) {
				logger.error("Soft reset of {} failed", handler, e);
			}
		}
	}

}
