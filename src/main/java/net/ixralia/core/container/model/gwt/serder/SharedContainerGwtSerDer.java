/*
 * Converts SharedContainer objects to and from GWT JSON by composing two nested serializers. The
 * shared property goes through BaseContainerDescriptorGwtSerDer, and givenRights goes through
 * GwtSerDerUtils.SetSerDer wrapped around AccessControlEntryGwtSerDer. Both nested serializers are
 * created anew on every call, so the class holds no fields. deserialize and serialize guard
 * against null and non-object input, then delegate to the To methods.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.SharedContainer;
import net.ixralia.core.container.model.acl.gwt.serder.AccessControlEntryGwtSerDer;

public class SharedContainerGwtSerDer implements GwtSerDer<SharedContainer> {

	@Override
	public SharedContainer deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}

		JSONObject obj = value.isObject();
		if (obj == null) {
			return null;
		}

		SharedContainer t = new SharedContainer();
		deserializeTo(t, obj);
		return t;
	}

	/**
	 * Replaces both fields of t from obj. A missing shared or givenRights key reaches the nested
	 * serializer as null.
	 */
	public void deserializeTo(SharedContainer t, JSONObject obj) {
		JSONValue jsonshared = obj.get("shared");
		t.shared = new BaseContainerDescriptorGwtSerDer().deserialize(jsonshared);
		JSONValue jsongivenRights = obj.get("givenRights");
		t.givenRights = new GwtSerDerUtils.SetSerDer<>(new AccessControlEntryGwtSerDer())
				.deserialize(jsongivenRights);

	}

	/**
	 * Properties named in the set are skipped and keep their current values on t. The set must be
	 * non-null.
	 */
	public void deserializeTo(SharedContainer t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("shared")) {
			JSONValue jsonshared = obj.get("shared");
			t.shared = new BaseContainerDescriptorGwtSerDer().deserialize(jsonshared);
		}
		if (!propertiesToIgnore.contains("givenRights")) {
			JSONValue jsongivenRights = obj.get("givenRights");
			t.givenRights = new GwtSerDerUtils.SetSerDer<>(new AccessControlEntryGwtSerDer())
					.deserialize(jsongivenRights);
		}
	}

	@Override
	public JSONValue serialize(SharedContainer t) {
		// A null container yields null instead of an empty object.
		if (t == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		serializeTo(t, obj);
		return obj;
	}

	public void serializeTo(SharedContainer t, JSONObject obj) {
		obj.put("shared", new BaseContainerDescriptorGwtSerDer().serialize(t.shared));
		obj.put("givenRights", new GwtSerDerUtils.SetSerDer<>(new AccessControlEntryGwtSerDer())
				.serialize(t.givenRights));

	}

	/**
	 * An ignored key is left out of obj entirely. With an empty set this matches the two-argument
	 * form.
	 */
	public void serializeTo(SharedContainer t, JSONObject obj, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("shared")) {
			obj.put("shared", new BaseContainerDescriptorGwtSerDer().serialize(t.shared));
		}
		if (!propertiesToIgnore.contains("givenRights")) {
			obj.put("givenRights", new GwtSerDerUtils.SetSerDer<>(new AccessControlEntryGwtSerDer())
					.serialize(t.givenRights));
		}
	}

	/**
	 * Returns a fresh, empty set on each call.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}

}
