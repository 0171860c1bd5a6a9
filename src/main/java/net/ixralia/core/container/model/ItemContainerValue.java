/*
 * Holds a value of T with its item metadata and the uid of its container; every field is public
 * and may be null.
 */
package net.ixralia.core.container.model;

import java.util.Date;

public class ItemContainerValue<T> {

	public String containerUid;
	public T value;
	public String uid;
	public Long version;
	public String displayName;
	public String externalId;
	public String createdBy;
	public String updatedBy;
	public Date created;
	public Date updated;

	public ItemContainerValue() {
	}

}
