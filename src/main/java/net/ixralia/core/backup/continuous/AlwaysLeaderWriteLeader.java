/*
 * Write-leader stub that always claims leadership, whatever is applied for or released.
 */
package net.ixralia.core.backup.continuous;

import net.ixralia.core.backup.continuous.api.InstallationWriteLeader;

class AlwaysLeaderWriteLeader implements InstallationWriteLeader {
	public void releaseLeadership() {
	}

	@Override
	public boolean isLeader() {
		// Fixed true regardless of prior calls.
		return true;
	}

	public void applyForLeadership() {
	}

}
