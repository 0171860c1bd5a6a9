/*
 * Converts an ItemChangeLogEntry to and from JSON. A ChangeLogEntryGwtSerDer handles its fields
 * first, and then this class reads or writes "authorDisplayName" itself. Each objectwise entry
 * point builds its ignore set from propertiesToIgnore, which is a fresh empty set, merges in any
 * set from the caller, and passes the result to the parent, so names the caller skips are skipped
 * by the parent too. Null input and JSON that is not an object deserialize to null.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ItemChangeLogEntry;

public class ItemChangeLogEntryGwtSerDer implements GwtSerDer<ItemChangeLogEntry> {

	/**
	 * Created once in the constructor and reused for every call on this instance.
	 */
	private ChangeLogEntryGwtSerDer parent;

	public ItemChangeLogEntryGwtSerDer() {
		this.parent = new ChangeLogEntryGwtSerDer();
	}

	public ItemChangeLogEntry deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			JSONObject object = value.isObject();
			if (object == null) {
				return null;
			} else {
				ItemChangeLogEntry item = new ItemChangeLogEntry();
				deserializeTo(item, object);
				return item;
			}
		}
	}

	public void deserializeTo(ItemChangeLogEntry item, JSONObject object) {
		Set<String> propertiesToIgnore = propertiesToIgnore();
		parent.deserializeTo(item, object, propertiesToIgnore);
		JSONValue authorDisplayName = object.get("authorDisplayName");
		item.authorDisplayName = GwtSerDerUtils.STRING.deserialize(authorDisplayName);

	}

	/**
	 * The merge goes into the freshly built set, so the caller's ignoredProperties is never
	 * changed. authorDisplayName itself is checked against the caller's own set.
	 */
	public void deserializeTo(ItemChangeLogEntry item, JSONObject object, Set<String> ignoredProperties) {
		Set<String> propertiesToIgnore = propertiesToIgnore();
		propertiesToIgnore.addAll(ignoredProperties);
		parent.deserializeTo(item, object, propertiesToIgnore);
		if (!ignoredProperties.contains("authorDisplayName")) {
			JSONValue authorDisplayName = object.get("authorDisplayName");
			item.authorDisplayName = GwtSerDerUtils.STRING.deserialize(authorDisplayName);
		}

	}

	public JSONValue serialize(ItemChangeLogEntry item) {
		if (item == null) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			serializeTo(item, object);
			return object;
		}
	}

	public void serializeTo(ItemChangeLogEntry item, JSONObject object) {
		Set<String> propertiesToIgnore = propertiesToIgnore();
		parent.serializeTo(item, object, propertiesToIgnore);
		// Written after the parent has run, so this put replaces any value the parent wrote under
		// the same key.
		object.put("authorDisplayName", GwtSerDerUtils.STRING.serialize(item.authorDisplayName));

	}

	public void serializeTo(ItemChangeLogEntry item, JSONObject object, Set<String> ignoredProperties) {
		Set<String> propertiesToIgnore = propertiesToIgnore();
		propertiesToIgnore.addAll(ignoredProperties);
		// Parent fields go out first, and then authorDisplayName is added unless the caller listed
		// it.
		parent.serializeTo(item, object, propertiesToIgnore);
		if (!ignoredProperties.contains("authorDisplayName"))
			object.put("authorDisplayName", GwtSerDerUtils.STRING.serialize(item.authorDisplayName));

	}

	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}
}
