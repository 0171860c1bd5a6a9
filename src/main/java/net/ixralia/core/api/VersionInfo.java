/*
 * Holds the version parts and a display name, all as plain strings.
 */
package net.ixralia.core.api;

public class VersionInfo {

	public String major;
	public String minor;
	public String release;
	public String displayName;

	public VersionInfo() {
	}

}
