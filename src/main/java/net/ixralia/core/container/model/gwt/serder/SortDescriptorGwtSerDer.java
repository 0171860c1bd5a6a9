/*
 * Converts a SortDescriptor, a list of sort fields plus an item flag filter, to and from a GWT
 * JSON object. Each list element goes through SortDescriptorFieldGwtSerDer, which in turn uses
 * SortDescriptorDirectionGwtSerDer, so a descriptor nests field objects that carry direction
 * strings. The filter goes through ItemFlagFilterGwtSerDer. All nested serializers are built on
 * each call.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.SortDescriptor;

public class SortDescriptorGwtSerDer implements GwtSerDer<SortDescriptor> {

	@Override
	public SortDescriptor deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}

		// Non-object JSON yields null, the same result as a missing descriptor.
		JSONObject obj = value.isObject();
		if (obj == null) {
			return null;
		}

		SortDescriptor t = new SortDescriptor();
		deserializeTo(t, obj);
		return t;
	}

	/**
	 * Replaces both fields and filter. A missing key reaches the nested serializer as null.
	 */
	public void deserializeTo(SortDescriptor t, JSONObject obj) {
		JSONValue jsonfields = obj.get("fields");
		t.fields = new GwtSerDerUtils.ListSerDer<SortDescriptor.Field>(new SortDescriptorFieldGwtSerDer())
				.deserialize(jsonfields);
		JSONValue jsonfilter = obj.get("filter");
		t.filter = new ItemFlagFilterGwtSerDer().deserialize(jsonfilter);

	}

	/**
	 * With {"filter"} in the set, only the field list is replaced and t.filter keeps its value.
	 * The set must be non-null.
	 */
	public void deserializeTo(SortDescriptor t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("fields")) {
			JSONValue jsonfields = obj.get("fields");
			t.fields = new GwtSerDerUtils.ListSerDer<SortDescriptor.Field>(new SortDescriptorFieldGwtSerDer())
					.deserialize(jsonfields);
		}
		if (!propertiesToIgnore.contains("filter")) {
			JSONValue jsonfilter = obj.get("filter");
			t.filter = new ItemFlagFilterGwtSerDer().deserialize(jsonfilter);
		}
	}

	@Override
	public JSONValue serialize(SortDescriptor t) {
		if (t == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		serializeTo(t, obj);
		return obj;
	}

	public void serializeTo(SortDescriptor t, JSONObject obj) {
		obj.put("fields",
				new GwtSerDerUtils.ListSerDer<SortDescriptor.Field>(new SortDescriptorFieldGwtSerDer()).serialize(t.fields));
		obj.put("filter", new ItemFlagFilterGwtSerDer().serialize(t.filter));

	}

	/**
	 * Ignored keys are not put at all, so obj keeps anything already stored under them.
	 */
	public void serializeTo(SortDescriptor t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("fields")) {
			obj.put("fields",
					new GwtSerDerUtils.ListSerDer<SortDescriptor.Field>(new SortDescriptorFieldGwtSerDer())
							.serialize(t.fields));
		}
		if (!propertiesToIgnore.contains("filter")) {
			obj.put("filter", new ItemFlagFilterGwtSerDer().serialize(t.filter));
		}
	}

	/**
	 * Returns a fresh, empty set on each call; used as is, it ignores nothing.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}

}
