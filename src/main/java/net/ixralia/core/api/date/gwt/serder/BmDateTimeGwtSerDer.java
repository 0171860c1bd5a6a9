/*
 * Converts a date-time value to and from a GWT JSON object with the keys iso8601, timezone and
 * precision. deserialize and serialize handle null and type checks, then pass the object to
 * deserializeTo or serializeTo, which copy the fields: the two strings through the shared string
 * converter, precision through the enum converter. The overloads taking a set of names skip each
 * listed key, so a caller can copy a subset of fields.
 */
package net.ixralia.core.api.date.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.api.date.BmDateTime;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class BmDateTimeGwtSerDer implements GwtSerDer<BmDateTime> {

	@Override
	public BmDateTime deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		JSONObject jso = v.isObject();
		// isObject() is null for any non-object JSON value, such as a string or array, so those
		// inputs give null rather than a half-filled result.
		if (jso == null) {
			return null;
		}

		BmDateTime ret = new BmDateTime();
		deserializeTo(ret, jso);
		return ret;
	}

	/**
	 * Assigns every field of the target, whatever jso holds under each key.
	 */
	public void deserializeTo(BmDateTime value, JSONObject jso) {
		JSONValue v = jso.get("iso8601");
		value.iso8601 = GwtSerDerUtils.STRING.deserialize(v);

		v = jso.get("timezone");
		value.timezone = GwtSerDerUtils.STRING.deserialize(v);

		v = jso.get("precision");
		value.precision = new BmDateTimePrecisionGwtSerDer().deserialize(v);

	}

	/**
	 * Ignored fields keep their current value on the target; with an ignore set of {"timezone"}
	 * only iso8601 and precision are assigned.
	 */
	public void deserializeTo(BmDateTime value, JSONObject jso, Set<String> propertiesToIgnore) {
		JSONValue v;
		if (!propertiesToIgnore.contains("iso8601")) {
			v = jso.get("iso8601");
			value.iso8601 = GwtSerDerUtils.STRING.deserialize(v);
		}

		if (!propertiesToIgnore.contains("timezone")) {
			v = jso.get("timezone");
			value.timezone = GwtSerDerUtils.STRING.deserialize(v);
		}

		if (!propertiesToIgnore.contains("precision")) {
			v = jso.get("precision");
			value.precision = new BmDateTimePrecisionGwtSerDer().deserialize(v);
		}

	}

	@Override
	public JSONValue serialize(BmDateTime obj) {
		if (obj == null) {
			return null;
		}

		JSONObject jso = new JSONObject();
		serializeTo(obj, jso);

		return jso;
	}

	public void serializeTo(BmDateTime obj, JSONObject jso) {
		jso.put("iso8601", GwtSerDerUtils.STRING.serialize(obj.iso8601));
		jso.put("timezone", GwtSerDerUtils.STRING.serialize(obj.timezone));
		jso.put("precision", new BmDateTimePrecisionGwtSerDer().serialize(obj.precision));

	}

	/**
	 * An ignored key is not written at all, rather than written as null.
	 */
	public void serializeTo(BmDateTime obj, JSONObject jso, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("iso8601")) {
			jso.put("iso8601", GwtSerDerUtils.STRING.serialize(obj.iso8601));
		}

		if (!propertiesToIgnore.contains("timezone")) {
			jso.put("timezone", GwtSerDerUtils.STRING.serialize(obj.timezone));
		}

		if (!propertiesToIgnore.contains("precision")) {
			jso.put("precision", new BmDateTimePrecisionGwtSerDer().serialize(obj.precision));
		}

	}

	/**
	 * Returns a new empty set on every call, so callers may fill it without touching shared state.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<>();
	}

}
