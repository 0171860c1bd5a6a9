/*
 * Converts version information, four strings named major, minor, release and displayName, to and
 * from a GWT JSON object. deserialize returns null for a null or non-object input and otherwise
 * fills a new VersionInfo through deserializeTo. serialize returns null for a null input and
 * otherwise fills a new JSONObject through serializeTo. Every field goes through the shared string
 * converter, and the overloads taking a set of names skip each listed key.
 */
package net.ixralia.core.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.api.VersionInfo;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class VersionInfoGwtSerDer implements GwtSerDer<VersionInfo> {

	@Override
	public VersionInfo deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		JSONObject jso = v.isObject();
		// A JSON string or array yields null here rather than an empty VersionInfo.
		if (jso == null) {
			return null;
		}

		VersionInfo ret = new VersionInfo();
		deserializeTo(ret, jso);
		return ret;
	}

	/**
	 * Replaces all four fields of the target in key order, whatever jso holds for each.
	 */
	public void deserializeTo(VersionInfo value, JSONObject jso) {
		JSONValue v = jso.get("major");
		value.major = GwtSerDerUtils.STRING.deserialize(v);

		v = jso.get("minor");
		value.minor = GwtSerDerUtils.STRING.deserialize(v);

		v = jso.get("release");
		value.release = GwtSerDerUtils.STRING.deserialize(v);

		v = jso.get("displayName");
		value.displayName = GwtSerDerUtils.STRING.deserialize(v);

	}

	/**
	 * Ignored fields keep their current values; with {"minor", "release"} only major and
	 * displayName are replaced.
	 */
	public void deserializeTo(VersionInfo value, JSONObject jso, Set<String> propertiesToIgnore) {
		JSONValue v;
		if (!propertiesToIgnore.contains("major")) {
			v = jso.get("major");
			value.major = GwtSerDerUtils.STRING.deserialize(v);
		}

		if (!propertiesToIgnore.contains("minor")) {
			v = jso.get("minor");
			value.minor = GwtSerDerUtils.STRING.deserialize(v);
		}

		if (!propertiesToIgnore.contains("release")) {
			v = jso.get("release");
			value.release = GwtSerDerUtils.STRING.deserialize(v);
		}

		if (!propertiesToIgnore.contains("displayName")) {
			v = jso.get("displayName");
			value.displayName = GwtSerDerUtils.STRING.deserialize(v);
		}

	}

	@Override
	public JSONValue serialize(VersionInfo obj) {
		if (obj == null) {
			return null;
		}

		JSONObject jso = new JSONObject();
		serializeTo(obj, jso);

		return jso;
	}

	public void serializeTo(VersionInfo obj, JSONObject jso) {
		jso.put("major", GwtSerDerUtils.STRING.serialize(obj.major));
		jso.put("minor", GwtSerDerUtils.STRING.serialize(obj.minor));
		jso.put("release", GwtSerDerUtils.STRING.serialize(obj.release));
		jso.put("displayName", GwtSerDerUtils.STRING.serialize(obj.displayName));

	}

	/**
	 * Each listed key is left out of jso entirely; an empty set gives the same four keys as the
	 * two-argument overload.
	 */
	public void serializeTo(VersionInfo obj, JSONObject jso, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("major")) {
			jso.put("major", GwtSerDerUtils.STRING.serialize(obj.major));
		}

		if (!propertiesToIgnore.contains("minor")) {
			jso.put("minor", GwtSerDerUtils.STRING.serialize(obj.minor));
		}

		if (!propertiesToIgnore.contains("release")) {
			jso.put("release", GwtSerDerUtils.STRING.serialize(obj.release));
		}

		if (!propertiesToIgnore.contains("displayName")) {
			jso.put("displayName", GwtSerDerUtils.STRING.serialize(obj.displayName));
		}

	}

	/**
	 * Returns a fresh empty set each time, so callers can add names without affecting other calls.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<>();
	}

}
