/*
 * Converts an ItemChangelog, whose only mapped field is the list "entries", to and from a JSON
 * object. The list is handled by a ListSerDer that wraps an ItemChangeLogEntryGwtSerDer for each
 * element, and both are built anew on every call. Null input or JSON that is not an object
 * deserializes to null, and the overloads with a name set skip "entries" when it is listed.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils.ListSerDer;
import net.ixralia.core.container.model.ItemChangeLogEntry;
import net.ixralia.core.container.model.ItemChangelog;

public class ItemChangelogGwtSerDer implements GwtSerDer<ItemChangelog> {

	public ItemChangelog deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			JSONObject object = value.isObject();
			if (object == null) {
				return null;
			} else {
				ItemChangelog item = new ItemChangelog();
				deserializeTo(item, object);
				return item;
			}
		}
	}

	/**
	 * Each element is decoded through ItemChangeLogEntryGwtSerDer. What a missing or null list
	 * turns into is decided by ListSerDer.
	 */
	public void deserializeTo(ItemChangelog item, JSONObject object) {
		JSONValue entries = object.get("entries");
		item.entries = new ListSerDer<ItemChangeLogEntry>(new ItemChangeLogEntryGwtSerDer()).deserialize(entries);

	}

	/**
	 * With "entries" in ignoredProperties, this method changes nothing on item.
	 */
	public void deserializeTo(ItemChangelog item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("entries")) {
			JSONValue entries = object.get("entries");
			item.entries = new ListSerDer<ItemChangeLogEntry>(new ItemChangeLogEntryGwtSerDer()).deserialize(entries);
		}

	}

	public JSONValue serialize(ItemChangelog item) {
		if (item == null) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			serializeTo(item, object);
			return object;
		}
	}

	public void serializeTo(ItemChangelog item, JSONObject object) {
		object.put("entries", new ListSerDer<ItemChangeLogEntry>(new ItemChangeLogEntryGwtSerDer()).serialize(item.entries));

	}

	/**
	 * With "entries" ignored, object is left untouched.
	 */
	public void serializeTo(ItemChangelog item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("entries"))
			object.put("entries", new ListSerDer<ItemChangeLogEntry>(new ItemChangeLogEntryGwtSerDer()).serialize(item.entries));

	}

	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}
}
