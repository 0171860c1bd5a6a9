/*
 * Converts TaskRef to and from a GWT JSON object whose only property is the string "id".
 * deserialize and serialize return null for null input, and deserialize also returns null for
 * non-object JSON. Otherwise they create a fresh target and delegate to deserializeTo or
 * serializeTo, which can also fill an existing object. The overloads that take a set skip the
 * property names it lists.
 */
package net.ixralia.core.task.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.task.api.TaskRef;

public class TaskRefGwtSerDer implements GwtSerDer<TaskRef> {
	public TaskRefGwtSerDer() {
	}

	@Override
	public TaskRef deserialize(JSONValue jsValue) {
		if (jsValue == null) {
			return null;
		}
		// isObject gives null for strings, arrays and other non-objects, so JSON "abc" yields
		// null, not an empty TaskRef.
		JSONObject jsObject = jsValue.isObject();
		if (jsObject == null) {
			return null;
		}
		TaskRef ret = new TaskRef();
		deserializeTo(ret, jsObject);

		return ret;
	}

	public void deserializeTo(TaskRef value, JSONObject jsObject) {

		JSONValue jsId = jsObject.get("id");
		value.id = GwtSerDerUtils.STRING.deserialize(jsId);

	}

	public void deserializeTo(TaskRef value, JSONObject jsObject, Set<String> propertiesToIgnore) {
		// The set must be non-null because contains is called on it unconditionally; if it
		// includes "id", value.id keeps its previous value.
		if (!propertiesToIgnore.contains("id")) {
			JSONValue jsId = jsObject.get("id");
			value.id = GwtSerDerUtils.STRING.deserialize(jsId);
		}

	}

	@Override
	public JSONValue serialize(TaskRef value) {
		if (value == null) {
			return null;
		}
		JSONObject ret = new JSONObject();
		serializeTo(value, ret);
		return ret;
	}

	public void serializeTo(final TaskRef value, JSONObject jsObject) {
		jsObject.put("id", GwtSerDerUtils.STRING.serialize(value.id));

	}

	public void serializeTo(final TaskRef value, JSONObject jsObject, Set<String> propertiesToIgnore) {
		// An ignored property is left out of the JSON object entirely; it is not written as null.
		if (!propertiesToIgnore.contains("id")) {
			jsObject.put("id", GwtSerDerUtils.STRING.serialize(value.id));
		}

	}

	/**
	 * A new empty set is returned on each call, so nothing is ignored by default and callers may
	 * add to it freely.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();

	}
}
