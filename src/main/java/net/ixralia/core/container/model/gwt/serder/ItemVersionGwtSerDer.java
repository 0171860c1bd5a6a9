/*
 * Converts ItemVersion objects (an id, a version number and a timestamp) to and from GWT JSON
 * objects. The two longs go through the shared LONG helper and the timestamp through the shared
 * DATE helper. deserialize and serialize deal with null and non-object input and delegate to the
 * To methods, whose set-taking overloads skip named properties.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ItemVersion;

public class ItemVersionGwtSerDer implements GwtSerDer<ItemVersion> {

	@Override
	public ItemVersion deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}

		// Non-object JSON, including arrays and JSON null, returns null instead of an empty
		// ItemVersion.
		JSONObject obj = value.isObject();
		if (obj == null) {
			return null;
		}

		ItemVersion t = new ItemVersion();
		deserializeTo(t, obj);
		return t;
	}

	/**
	 * Overwrites all three fields of t. A key absent from obj reaches the helper as null.
	 */
	public void deserializeTo(ItemVersion t, JSONObject obj) {
		JSONValue jsonid = obj.get("id");
		t.id = GwtSerDerUtils.LONG.deserialize(jsonid);
		JSONValue jsonversion = obj.get("version");
		t.version = GwtSerDerUtils.LONG.deserialize(jsonversion);
		JSONValue jsontimestamp = obj.get("timestamp");
		t.timestamp = GwtSerDerUtils.DATE.deserialize(jsontimestamp);

	}

	/**
	 * With {"timestamp"} in the set, only id and version are replaced, and t.timestamp keeps its
	 * prior value.
	 */
	public void deserializeTo(ItemVersion t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("id")) {
			JSONValue jsonid = obj.get("id");
			t.id = GwtSerDerUtils.LONG.deserialize(jsonid);
		}
		if (!propertiesToIgnore.contains("version")) {
			JSONValue jsonversion = obj.get("version");
			t.version = GwtSerDerUtils.LONG.deserialize(jsonversion);
		}
		if (!propertiesToIgnore.contains("timestamp")) {
			JSONValue jsontimestamp = obj.get("timestamp");
			t.timestamp = GwtSerDerUtils.DATE.deserialize(jsontimestamp);
		}
	}

	@Override
	public JSONValue serialize(ItemVersion t) {
		if (t == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		serializeTo(t, obj);
		return obj;
	}

	public void serializeTo(ItemVersion t, JSONObject obj) {
		obj.put("id", GwtSerDerUtils.LONG.serialize(t.id));
		obj.put("version", GwtSerDerUtils.LONG.serialize(t.version));
		obj.put("timestamp", GwtSerDerUtils.DATE.serialize(t.timestamp));

	}

	/**
	 * Ignored keys are not put, which leaves anything obj already holds under them.
	 */
	public void serializeTo(ItemVersion t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("id")) {
			obj.put("id", GwtSerDerUtils.LONG.serialize(t.id));
		}
		if (!propertiesToIgnore.contains("version")) {
			obj.put("version", GwtSerDerUtils.LONG.serialize(t.version));
		}
		if (!propertiesToIgnore.contains("timestamp")) {
			obj.put("timestamp", GwtSerDerUtils.DATE.serialize(t.timestamp));
		}
	}

	/**
	 * Returns a new empty set on each call. Passing it to the overloads behaves like the
	 * two-argument forms.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}

}
