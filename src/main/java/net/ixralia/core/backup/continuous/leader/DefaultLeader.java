/*
 * Hands out one shared write leader per resolved zk bootstrap, rebuilding it whenever that
 * bootstrap changes. leader() compares and swaps the cached handle under the class lock. reset(),
 * registered with SoftReset during class initialization, drops the cached handle. Replaced leaders
 * are closed on a separate thread.
 */
package net.ixralia.core.backup.continuous.leader;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.ixralia.core.backup.continuous.api.InstallationWriteLeader;
import net.ixralia.lifecycle.helper.SoftReset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLeader {

	private static record LeaderHandle(String bootstrap, InstallationWriteLeader leader) {
	}

	private static final Logger logger = LoggerFactory.getLogger(DefaultLeader.class);

	private DefaultLeader() {
	}

	/**
	 * Built through init() so the SoftReset hook is registered once, when the class initializes.
	 */
	private static final AtomicReference<LeaderHandle> current = init();

	private static AtomicReference<LeaderHandle> init() {
		AtomicReference<LeaderHandle> ref = new AtomicReference<>();
		SoftReset.register(DefaultLeader::reset);
		return ref;
	}

	public static synchronized InstallationWriteLeader leader() {
		String bootstrap = ZkWriteLeader.resolvedZkBootstrap();
		LeaderHandle prev = current.get();
		// Objects.equals lets a null bootstrap match a cached null.
		if (prev != null && Objects.equals(prev.bootstrap(), bootstrap)) {
			return prev.leader();
		}

		if (prev != null) {
			logger.info("zk bootstrap changed ({} -> {}), rebuilding write leader", prev.bootstrap(), bootstrap);
			closeAsync(prev.leader());
		}

		// The flag is true only while /etc/bm/continuous.clone is absent, checked again on each
		// rebuild.
		ZkWriteLeader leader = new ZkWriteLeader(!new File("/etc/bm/continuous.clone").exists());
		LeaderHandle next = new LeaderHandle(bootstrap, leader);
		current.set(next);
		return leader;
	}

	@VisibleForTesting
	public static void reset() {
		// getAndSet hands the old handle to one caller only, so it is closed once.
		LeaderHandle previous = current.getAndSet(null);
		if (previous != null) {
			closeAsync(previous.leader());
		}
	}

	private static void closeAsync(InstallationWriteLeader leader) {
		Thread.ofPlatform().name("curator-close").start(leader::close);
	}

}
