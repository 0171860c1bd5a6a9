/*
 * Converts an email entry to and from a GWT JSON object with the keys address, allAliases and
 * isDefault. deserialize and serialize reject null, and deserialize also rejects non-object JSON,
 * before passing the object to deserializeTo or serializeTo, which copy each field with the shared
 * string or boolean converter. The overloads taking a set of names skip each listed key on both
 * paths.
 */
package net.ixralia.core.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.api.Email;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class EmailGwtSerDer implements GwtSerDer<Email> {

	@Override
	public Email deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		JSONObject jso = v.isObject();
		// A JSON string, number or array gives null here rather than an empty Email.
		if (jso == null) {
			return null;
		}

		Email ret = new Email();
		deserializeTo(ret, jso);
		return ret;
	}

	/**
	 * Assigns every field of the target in turn, whatever jso holds under each key.
	 */
	public void deserializeTo(Email value, JSONObject jso) {
		JSONValue v = jso.get("address");
		value.address = GwtSerDerUtils.STRING.deserialize(v);

		v = jso.get("allAliases");
		value.allAliases = GwtSerDerUtils.BOOLEAN.deserialize(v);

		v = jso.get("isDefault");
		value.isDefault = GwtSerDerUtils.BOOLEAN.deserialize(v);

	}

	/**
	 * With an ignore set of {"isDefault"} the target's isDefault is left as it was and the other
	 * two fields are replaced.
	 */
	public void deserializeTo(Email value, JSONObject jso, Set<String> propertiesToIgnore) {
		JSONValue v;
		if (!propertiesToIgnore.contains("address")) {
			v = jso.get("address");
			value.address = GwtSerDerUtils.STRING.deserialize(v);
		}

		if (!propertiesToIgnore.contains("allAliases")) {
			v = jso.get("allAliases");
			value.allAliases = GwtSerDerUtils.BOOLEAN.deserialize(v);
		}

		if (!propertiesToIgnore.contains("isDefault")) {
			v = jso.get("isDefault");
			value.isDefault = GwtSerDerUtils.BOOLEAN.deserialize(v);
		}

	}

	@Override
	public JSONValue serialize(Email obj) {
		if (obj == null) {
			return null;
		}

		JSONObject jso = new JSONObject();
		serializeTo(obj, jso);

		return jso;
	}

	public void serializeTo(Email obj, JSONObject jso) {
		jso.put("address", GwtSerDerUtils.STRING.serialize(obj.address));
		jso.put("allAliases", GwtSerDerUtils.BOOLEAN.serialize(obj.allAliases));
		jso.put("isDefault", GwtSerDerUtils.BOOLEAN.serialize(obj.isDefault));

	}

	/**
	 * Listed keys are left out of jso entirely; an ignore set of {"address"} adds only allAliases
	 * and isDefault.
	 */
	public void serializeTo(Email obj, JSONObject jso, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("address")) {
			jso.put("address", GwtSerDerUtils.STRING.serialize(obj.address));
		}

		if (!propertiesToIgnore.contains("allAliases")) {
			jso.put("allAliases", GwtSerDerUtils.BOOLEAN.serialize(obj.allAliases));
		}

		if (!propertiesToIgnore.contains("isDefault")) {
			jso.put("isDefault", GwtSerDerUtils.BOOLEAN.serialize(obj.isDefault));
		}

	}

	public Set<String> propertiesToIgnore() {
		return new HashSet<>();
	}

}
