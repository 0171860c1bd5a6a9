/*
 * Checks that AlwaysLeaderWriteLeader still reports leadership after releaseLeadership and close.
 */
package net.ixralia.core.backup.continuous;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlwaysLeaderWriteLeaderTest {

	@Test
	public void alwaysLeads() {
		AlwaysLeaderWriteLeader leader = new AlwaysLeaderWriteLeader();
		assertTrue(leader.isLeader());
		leader.releaseLeadership();
		leader.close();
		assertTrue(leader.isLeader());
	}
}
