package net.ixralia.core.backup.continuous.api;

/**
 * Tells whether this installation is the one allowed to write.
 */
public interface InstallationWriteLeader {

	public boolean isLeader();

	public void applyForLeadership();

	public void releaseLeadership();

	public default void close() {
	}

}
