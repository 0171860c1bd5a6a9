/*
 * Converts an IdQuery to and from a JSON object with the keys "filter", "limit", "offset" and
 * "knownContainerVersion". deserialize and serialize return null for null input, and deserialize
 * also returns null for JSON that is not an object; otherwise they fill a fresh item or object
 * through deserializeTo or serializeTo. The filter is nested JSON handled by a new
 * ItemFlagFilterGwtSerDer on each call. limit and offset use the shared INT helper, and
 * knownContainerVersion uses the LONG helper. The overloads that take a set of names skip each
 * listed key in both directions.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.IdQuery;

public class IdQueryGwtSerDer implements GwtSerDer<IdQuery> {

	public IdQuery deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			JSONObject object = value.isObject();
			if (object == null) {
				return null;
			} else {
				IdQuery item = new IdQuery();
				deserializeTo(item, object);
				return item;
			}
		}
	}

	/**
	 * Every key is read even when it is absent from object. In that case the field gets whatever
	 * its helper returns for a null JSONValue.
	 */
	public void deserializeTo(IdQuery item, JSONObject object) {
		JSONValue filter = object.get("filter");
		item.filter = new ItemFlagFilterGwtSerDer().deserialize(filter);

		JSONValue limit = object.get("limit");
		item.limit = GwtSerDerUtils.INT.deserialize(limit);

		JSONValue offset = object.get("offset");
		item.offset = GwtSerDerUtils.INT.deserialize(offset);

		JSONValue knownContainerVersion = object.get("knownContainerVersion");
		item.knownContainerVersion = GwtSerDerUtils.LONG.deserialize(knownContainerVersion);

	}

	/**
	 * Example: with {"limit", "offset"}, only filter and knownContainerVersion are replaced, so
	 * paging values already set on item survive.
	 */
	public void deserializeTo(IdQuery item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("filter")) {
			JSONValue filter = object.get("filter");
			item.filter = new ItemFlagFilterGwtSerDer().deserialize(filter);
		}

		if (!ignoredProperties.contains("limit")) {
			JSONValue limit = object.get("limit");
			item.limit = GwtSerDerUtils.INT.deserialize(limit);
		}

		if (!ignoredProperties.contains("offset")) {
			JSONValue offset = object.get("offset");
			item.offset = GwtSerDerUtils.INT.deserialize(offset);
		}

		if (!ignoredProperties.contains("knownContainerVersion")) {
			JSONValue knownContainerVersion = object.get("knownContainerVersion");
			item.knownContainerVersion = GwtSerDerUtils.LONG.deserialize(knownContainerVersion);
		}

	}

	public JSONValue serialize(IdQuery item) {
		if (item == null) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			serializeTo(item, object);
			return object;
		}
	}

	public void serializeTo(IdQuery item, JSONObject object) {
		object.put("filter", new ItemFlagFilterGwtSerDer().serialize(item.filter));

		object.put("limit", GwtSerDerUtils.INT.serialize(item.limit));

		object.put("offset", GwtSerDerUtils.INT.serialize(item.offset));

		object.put("knownContainerVersion", GwtSerDerUtils.LONG.serialize(item.knownContainerVersion));

	}

	/**
	 * An ignored key is neither written nor removed, so a value already in object under that name
	 * stays.
	 */
	public void serializeTo(IdQuery item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("filter"))
			object.put("filter", new ItemFlagFilterGwtSerDer().serialize(item.filter));
		if (!ignoredProperties.contains("limit"))
			object.put("limit", GwtSerDerUtils.INT.serialize(item.limit));
		if (!ignoredProperties.contains("offset"))
			object.put("offset", GwtSerDerUtils.INT.serialize(item.offset));
		if (!ignoredProperties.contains("knownContainerVersion"))
			object.put("knownContainerVersion", GwtSerDerUtils.LONG.serialize(item.knownContainerVersion));

	}

	/**
	 * Returns a new, empty, mutable set each time it is called.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}
}
