/*
 * Converts a sort field, a column name paired with a direction, to and from a GWT JSON object.
 * column uses the shared STRING helper, and dir uses a SortDescriptorDirectionGwtSerDer created
 * per call, so the direction appears as a string nested inside the field object.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.SortDescriptor;

public class SortDescriptorFieldGwtSerDer implements GwtSerDer<SortDescriptor.Field> {

	@Override
	public SortDescriptor.Field deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}

		// Non-object input, such as a bare string, gives null rather than a partly filled field.
		JSONObject obj = value.isObject();
		if (obj == null) {
			return null;
		}

		SortDescriptor.Field t = new SortDescriptor.Field();
		deserializeTo(t, obj);
		return t;
	}

	/**
	 * Overwrites both column and dir. If the dir key is missing, the direction serializer receives
	 * null and returns null, which leaves t.dir null.
	 */
	public void deserializeTo(SortDescriptor.Field t, JSONObject obj) {
		JSONValue jsoncolumn = obj.get("column");
		t.column = GwtSerDerUtils.STRING.deserialize(jsoncolumn);
		JSONValue jsondir = obj.get("dir");
		t.dir = new SortDescriptorDirectionGwtSerDer().deserialize(jsondir);

	}

	/**
	 * With {"dir"} in the set, only column is replaced, and t.dir keeps its existing value.
	 */
	public void deserializeTo(SortDescriptor.Field t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("column")) {
			JSONValue jsoncolumn = obj.get("column");
			t.column = GwtSerDerUtils.STRING.deserialize(jsoncolumn);
		}
		if (!propertiesToIgnore.contains("dir")) {
			JSONValue jsondir = obj.get("dir");
			t.dir = new SortDescriptorDirectionGwtSerDer().deserialize(jsondir);
		}
	}

	@Override
	public JSONValue serialize(SortDescriptor.Field t) {
		if (t == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		serializeTo(t, obj);
		return obj;
	}

	public void serializeTo(SortDescriptor.Field t, JSONObject obj) {
		obj.put("column", GwtSerDerUtils.STRING.serialize(t.column));
		// A null dir passes through the direction serializer, which returns null, so put receives
		// a null value for "dir".
		obj.put("dir", new SortDescriptorDirectionGwtSerDer().serialize(t.dir));

	}

	public void serializeTo(SortDescriptor.Field t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("column")) {
			obj.put("column", GwtSerDerUtils.STRING.serialize(t.column));
		}
		if (!propertiesToIgnore.contains("dir")) {
			obj.put("dir", new SortDescriptorDirectionGwtSerDer().serialize(t.dir));
		}
	}

	/**
	 * Returns a fresh, empty set on each call.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}

}
