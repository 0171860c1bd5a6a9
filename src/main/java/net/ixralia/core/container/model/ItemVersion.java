/*
 * Holds an id, a version number and a timestamp, all of which may be null.
 */
package net.ixralia.core.container.model;

import java.util.Date;

public class ItemVersion {

	public Long id;
	public Long version;
	public Date timestamp;

	public ItemVersion() {
	}

}
