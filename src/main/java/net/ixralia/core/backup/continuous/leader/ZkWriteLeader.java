/*
 * Decides write leadership among installations through a Curator leader latch on a fixed ZooKeeper
 * path. The constructor reads the connect string from a system property; without one, client stays
 * null, so apply does nothing and isLeader stays false. applyForLeadership creates and starts one
 * latch, releaseLeadership closes and drops it, and close releases before closing the client.
 * Every method that touches the shared latch field is synchronized.
 */
package net.ixralia.core.backup.continuous.leader;

import java.io.IOException;

import net.ixralia.core.backup.continuous.api.InstallationWriteLeader;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write leadership of the installations sharing one ZooKeeper, elected with a Curator leader latch.
 */
public class ZkWriteLeader implements InstallationWriteLeader {

	/** System property holding the ZooKeeper connect string. */
	public static final String BOOTSTRAP_PROPERTY = "zk.bootstrap";
	private static final String LATCH_PATH = "/installation/write-leader";
	private static final Logger logger = LoggerFactory.getLogger(ZkWriteLeader.class);

	private final CuratorFramework client;
	/**
	 * Null while not applying; set by applyForLeadership and cleared on release or when start
	 * fails, so at most one latch exists at a time.
	 */
	private LeaderLatch latch;

	/**
	 * @return the ZooKeeper connect string, or null when none is set
	 */
	public static String resolvedZkBootstrap() {
		return System.getProperty(BOOTSTRAP_PROPERTY);
	}

	public ZkWriteLeader(boolean apply) {
		String bootstrap = resolvedZkBootstrap();
		if (bootstrap == null) {
			logger.warn("No ZooKeeper bootstrap set ({}), this installation never leads", BOOTSTRAP_PROPERTY);
			client = null;
			return;
		}
		// Retries failed ZooKeeper operations with exponential backoff from a 500 ms base sleep,
		// at most 3 times.
		client = CuratorFrameworkFactory.newClient(bootstrap, new ExponentialBackoffRetry(500, 3));
		client.start();
		if (apply) {
			applyForLeadership();
		}
	}

	@Override
	public synchronized boolean isLeader() {
		// The latch can gain or lose leadership at any time after it starts, so the answer holds
		// only at the moment of the call.
		return latch != null && latch.hasLeadership();
	}

	@Override
	public synchronized void applyForLeadership() {
		if (client == null || latch != null) {
			return;
		}
		latch = new LeaderLatch(client, LATCH_PATH);
		try {
			latch.start();
		} catch (Exception e) {
			// Clears the field so that a later call can retry with a fresh latch instead of
			// returning early.
			latch = null;
			throw new IllegalStateException("Cannot apply for leadership", e);
		}
	}

	@Override
	public synchronized void releaseLeadership() {
		if (latch == null) {
			return;
		}
		try {
			latch.close();
		} catch (IOException e) {
			logger.warn("Cannot release leadership: {}", e.getMessage());
		}
		// Dropped even when close failed, so a later applyForLeadership starts a new latch.
		latch = null;
	}

	@Override
	public synchronized void close() {
		releaseLeadership();
		if (client != null) {
			client.close();
		}
	}

}
