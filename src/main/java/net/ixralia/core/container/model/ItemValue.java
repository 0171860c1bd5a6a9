/*
 * Holds a value of T with its uid, internal id, version, authorship, timestamps and a collection
 * of ItemFlag; all fields are public and may be null.
 */
package net.ixralia.core.container.model;

import java.util.Collection;
import java.util.Date;

public class ItemValue<T> {

	public T value;
	public String uid;
	public Long internalId;
	public Long version;
	public String displayName;
	public String externalId;
	public String createdBy;
	public String updatedBy;
	public Date created;
	public Date updated;
	public Collection<ItemFlag> flags;

	public ItemValue() {
	}

}
