/*
 * Converts ItemValue objects, a generic wrapper around one payload plus item metadata, to and from
 * GWT JSON objects. The payload goes through the GwtSerDer given to the constructor, and the
 * metadata fields use the shared GwtSerDerUtils helpers or a flag serializer built per call.
 * deserialize and serialize handle null and non-object input, then delegate to deserializeTo and
 * serializeTo; the overloads that take a set skip every property named in it.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ItemValue;

public class ItemValueGwtSerDer<T> implements GwtSerDer<ItemValue<T>> {

	/**
	 * Handles only the "value" key. One ItemValueGwtSerDer instance is therefore bound to the
	 * payload type of the serializer it was given.
	 */
	private GwtSerDer<T> valueSerDer;

	public ItemValueGwtSerDer(GwtSerDer<T> valueSerDer) {
		this.valueSerDer = valueSerDer;
	}

	@Override
	public ItemValue<T> deserialize(JSONValue value) {
		// A null input, such as the result of get for a key missing from an enclosing object,
		// yields null rather than an empty ItemValue.
		if (value == null) {
			return null;
		}

		// isObject returns null for arrays, strings, numbers and JSON null, so any non-object
		// input also maps to null instead of throwing.
		JSONObject obj = value.isObject();
		if (obj == null) {
			return null;
		}

		ItemValue<T> t = new ItemValue<T>();
		deserializeTo(t, obj);
		return t;
	}

	/**
	 * Assigns all eleven properties of an existing ItemValue. An absent key makes obj.get return
	 * null, and that null goes straight to the matching serializer, so whatever the serializer
	 * returns for null replaces the field's previous value.
	 */
	public void deserializeTo(ItemValue<T> t, JSONObject obj) {
		JSONValue jsonValue = obj.get("value");
		t.value = valueSerDer.deserialize(jsonValue);
		JSONValue jsonuid = obj.get("uid");
		t.uid = GwtSerDerUtils.STRING.deserialize(jsonuid);
		JSONValue jsoninternalId = obj.get("internalId");
		t.internalId = GwtSerDerUtils.LONG.deserialize(jsoninternalId);
		JSONValue jsonversion = obj.get("version");
		t.version = GwtSerDerUtils.LONG.deserialize(jsonversion);
		JSONValue jsondisplayName = obj.get("displayName");
		t.displayName = GwtSerDerUtils.STRING.deserialize(jsondisplayName);
		JSONValue jsonexternalId = obj.get("externalId");
		t.externalId = GwtSerDerUtils.STRING.deserialize(jsonexternalId);
		JSONValue jsoncreatedBy = obj.get("createdBy");
		t.createdBy = GwtSerDerUtils.STRING.deserialize(jsoncreatedBy);
		JSONValue jsonupdatedBy = obj.get("updatedBy");
		t.updatedBy = GwtSerDerUtils.STRING.deserialize(jsonupdatedBy);
		JSONValue jsoncreated = obj.get("created");
		t.created = GwtSerDerUtils.DATE.deserialize(jsoncreated);
		JSONValue jsonupdated = obj.get("updated");
		t.updated = GwtSerDerUtils.DATE.deserialize(jsonupdated);
		JSONValue jsonflags = obj.get("flags");
		// A new collection serializer wrapping ItemFlagGwtSerDer is built on every call. The
		// instance holds no flag serializer of its own.
		t.flags = new GwtSerDerUtils.CollectionSerDer<>(new ItemFlagGwtSerDer()).deserialize(jsonflags);

	}

	/**
	 * Works like the two-argument form, but a property whose key is in the set is neither read nor
	 * assigned, so t keeps its current value. With {"uid", "flags"}, t.uid and t.flags stay as
	 * they were and the other nine are replaced. The set must not be null, since contains is
	 * called on it.
	 */
	public void deserializeTo(ItemValue<T> t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("value")) {
			JSONValue jsonValue = obj.get("value");
			t.value = valueSerDer.deserialize(jsonValue);
		}
		if (!propertiesToIgnore.contains("uid")) {
			JSONValue jsonuid = obj.get("uid");
			t.uid = GwtSerDerUtils.STRING.deserialize(jsonuid);
		}
		if (!propertiesToIgnore.contains("internalId")) {
			JSONValue jsoninternalId = obj.get("internalId");
			t.internalId = GwtSerDerUtils.LONG.deserialize(jsoninternalId);
		}
		if (!propertiesToIgnore.contains("version")) {
			JSONValue jsonversion = obj.get("version");
			t.version = GwtSerDerUtils.LONG.deserialize(jsonversion);
		}
		if (!propertiesToIgnore.contains("displayName")) {
			JSONValue jsondisplayName = obj.get("displayName");
			t.displayName = GwtSerDerUtils.STRING.deserialize(jsondisplayName);
		}
		if (!propertiesToIgnore.contains("externalId")) {
			JSONValue jsonexternalId = obj.get("externalId");
			t.externalId = GwtSerDerUtils.STRING.deserialize(jsonexternalId);
		}
		if (!propertiesToIgnore.contains("createdBy")) {
			JSONValue jsoncreatedBy = obj.get("createdBy");
			t.createdBy = GwtSerDerUtils.STRING.deserialize(jsoncreatedBy);
		}
		if (!propertiesToIgnore.contains("updatedBy")) {
			JSONValue jsonupdatedBy = obj.get("updatedBy");
			t.updatedBy = GwtSerDerUtils.STRING.deserialize(jsonupdatedBy);
		}
		if (!propertiesToIgnore.contains("created")) {
			JSONValue jsoncreated = obj.get("created");
			t.created = GwtSerDerUtils.DATE.deserialize(jsoncreated);
		}
		if (!propertiesToIgnore.contains("updated")) {
			JSONValue jsonupdated = obj.get("updated");
			t.updated = GwtSerDerUtils.DATE.deserialize(jsonupdated);
		}
		if (!propertiesToIgnore.contains("flags")) {
			JSONValue jsonflags = obj.get("flags");
			t.flags = new GwtSerDerUtils.CollectionSerDer<>(new ItemFlagGwtSerDer()).deserialize(jsonflags);
		}
	}

	@Override
	public JSONValue serialize(ItemValue<T> t) {
		// A null item serializes to null, not to an empty object.
		if (t == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		serializeTo(t, obj);
		return obj;
	}

	/**
	 * Writes all eleven properties under the same keys deserializeTo reads. t must not be null
	 * because its fields are read directly, and put replaces any existing entry in obj with the
	 * same key.
	 */
	public void serializeTo(ItemValue<T> t, JSONObject obj) {
		obj.put("value", valueSerDer.serialize(t.value));
		obj.put("uid", GwtSerDerUtils.STRING.serialize(t.uid));
		obj.put("internalId", GwtSerDerUtils.LONG.serialize(t.internalId));
		obj.put("version", GwtSerDerUtils.LONG.serialize(t.version));
		obj.put("displayName", GwtSerDerUtils.STRING.serialize(t.displayName));
		obj.put("externalId", GwtSerDerUtils.STRING.serialize(t.externalId));
		obj.put("createdBy", GwtSerDerUtils.STRING.serialize(t.createdBy));
		obj.put("updatedBy", GwtSerDerUtils.STRING.serialize(t.updatedBy));
		obj.put("created", GwtSerDerUtils.DATE.serialize(t.created));
		obj.put("updated", GwtSerDerUtils.DATE.serialize(t.updated));
		obj.put("flags", new GwtSerDerUtils.CollectionSerDer<>(new ItemFlagGwtSerDer()).serialize(t.flags));

	}

	/**
	 * An ignored key is not put at all, so obj keeps any value it already held under that key. An
	 * empty set gives the same result as the two-argument form.
	 */
	public void serializeTo(ItemValue<T> t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("value")) {
			obj.put("value", valueSerDer.serialize(t.value));
		}
		if (!propertiesToIgnore.contains("uid")) {
			obj.put("uid", GwtSerDerUtils.STRING.serialize(t.uid));
		}
		if (!propertiesToIgnore.contains("internalId")) {
			obj.put("internalId", GwtSerDerUtils.LONG.serialize(t.internalId));
		}
		if (!propertiesToIgnore.contains("version")) {
			obj.put("version", GwtSerDerUtils.LONG.serialize(t.version));
		}
		if (!propertiesToIgnore.contains("displayName")) {
			obj.put("displayName", GwtSerDerUtils.STRING.serialize(t.displayName));
		}
		if (!propertiesToIgnore.contains("externalId")) {
			obj.put("externalId", GwtSerDerUtils.STRING.serialize(t.externalId));
		}
		if (!propertiesToIgnore.contains("createdBy")) {
			obj.put("createdBy", GwtSerDerUtils.STRING.serialize(t.createdBy));
		}
		if (!propertiesToIgnore.contains("updatedBy")) {
			obj.put("updatedBy", GwtSerDerUtils.STRING.serialize(t.updatedBy));
		}
		if (!propertiesToIgnore.contains("created")) {
			obj.put("created", GwtSerDerUtils.DATE.serialize(t.created));
		}
		if (!propertiesToIgnore.contains("updated")) {
			obj.put("updated", GwtSerDerUtils.DATE.serialize(t.updated));
		}
		if (!propertiesToIgnore.contains("flags")) {
			obj.put("flags", new GwtSerDerUtils.CollectionSerDer<>(new ItemFlagGwtSerDer()).serialize(t.flags));
		}
	}

	/**
	 * Returns a new, empty, mutable set on each call, so one caller adding names to it does not
	 * affect another.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}

}
