/*
 * Tests ZkWriteLeader and DefaultLeader against in-process ZooKeeper test servers, whose connect
 * string is passed through the BOOTSTRAP_PROPERTY system property. Leadership changes arrive
 * asynchronously, so the checks poll through await instead of asserting at once.
 */
package net.ixralia.core.backup.continuous.leader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import net.ixralia.core.backup.continuous.api.InstallationWriteLeader;
import net.ixralia.lifecycle.helper.SoftReset;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZkWriteLeaderTest {

	private static TestingServer zk;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		zk = new TestingServer(true);
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		// Clearing the property keeps later tests in the same JVM from connecting to this closed
		// server.
		System.clearProperty(ZkWriteLeader.BOOTSTRAP_PROPERTY);
		zk.close();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds, then fails.
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void defaultLeaderFollowsTheBootstrapSetting() throws Exception {
		System.setProperty(ZkWriteLeader.BOOTSTRAP_PROPERTY, zk.getConnectString());
		InstallationWriteLeader first = DefaultLeader.leader();
		await(first::isLeader);
		// While the property is unchanged, DefaultLeader hands back the same cached instance.
		assertSame(first, DefaultLeader.leader());

		TestingServer otherZk = new TestingServer(true);
		// Pointing the property at another server makes DefaultLeader build a new leader, and the
		// old one loses leadership.
		System.setProperty(ZkWriteLeader.BOOTSTRAP_PROPERTY, otherZk.getConnectString());
		InstallationWriteLeader second = DefaultLeader.leader();
		assertNotSame(first, second);
		await(() -> !first.isLeader());
		await(second::isLeader);

		// reset drops the cached leader, which gives up leadership; the next leader() call builds
		// a fresh one.
		DefaultLeader.reset();
		await(() -> !second.isLeader());
		InstallationWriteLeader third = DefaultLeader.leader();
		assertNotSame(second, third);
		await(third::isLeader);
		// SoftReset also discards DefaultLeader's leader, so DefaultLeader must be registered as a
		// soft-reset handler.
		SoftReset.reset();
		await(() -> !third.isLeader());
		assertNotSame(third, DefaultLeader.leader());
		DefaultLeader.reset();
		otherZk.close();
	}

	@Test
	public void oneLeaderAtATime() throws Exception {
		System.setProperty(ZkWriteLeader.BOOTSTRAP_PROPERTY, zk.getConnectString());
		ZkWriteLeader a = new ZkWriteLeader(true);
		ZkWriteLeader b = new ZkWriteLeader(true);
		// In this test the instance built with false never becomes leader, even after leadership
		// is freed.
		ZkWriteLeader clone = new ZkWriteLeader(false);
		try {
			await(() -> a.isLeader() || b.isLeader());
			ZkWriteLeader leading = a.isLeader() ? a : b;
			ZkWriteLeader other = leading == a ? b : a;
			// The pause gives the losing contender time to take leadership wrongly before the
			// check that it did not.
			Thread.sleep(200);
			assertFalse(other.isLeader());
			leading.releaseLeadership();
			await(other::isLeader);
			assertFalse(leading.isLeader());
			// Applying again after a release does not take leadership back while the other
			// contender holds it.
			leading.applyForLeadership();
			Thread.sleep(200);
			assertFalse(leading.isLeader());
			assertFalse(clone.isLeader());
		} finally {
			a.close();
			b.close();
			clone.close();
		}
	}
}
