/*
 * Holds a list of uids and an Integer total; both stay null until set.
 */
package net.ixralia.core.api;

import java.util.List;

public class ImportStats {

	public List<String> uids;
	public Integer total;

	public ImportStats() {
	}

}
