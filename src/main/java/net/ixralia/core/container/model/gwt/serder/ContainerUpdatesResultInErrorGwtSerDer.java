/*
 * Converts the InError entry of a ContainerUpdatesResult to and from a GWT JSON object with the
 * keys "message", "uid" and "errorCode". deserialize and serialize deal with null first, then
 * create a fresh item or object and hand off to deserializeTo or serializeTo, which copy each
 * field. The overloads that take a set of names skip every key listed in it. Strings go through
 * the shared STRING helper, and the error code goes through a new ErrorCodeGwtSerDer.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.api.fault.gwt.serder.ErrorCodeGwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ContainerUpdatesResult;
import net.ixralia.core.container.model.ContainerUpdatesResult.InError;

public class ContainerUpdatesResultInErrorGwtSerDer implements GwtSerDer<ContainerUpdatesResult.InError> {

	/**
	 * Returns null for a null value and for any JSON that is not an object, since isObject yields
	 * null for strings, numbers, arrays and JSON null.
	 */
	public ContainerUpdatesResult.InError deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			JSONObject object = value.isObject();
			if (object == null) {
				return null;
			} else {
				ContainerUpdatesResult.InError item = new ContainerUpdatesResult.InError();
				deserializeTo(item, object);
				return item;
			}
		}
	}

	/**
	 * All three keys are read unconditionally. A key absent from object comes back from
	 * JSONObject.get as null and is passed on as such to that field's converter.
	 */
	public void deserializeTo(InError item, JSONObject object) {
		JSONValue message = object.get("message");
		item.message = GwtSerDerUtils.STRING.deserialize(message);

		JSONValue uid = object.get("uid");
		item.uid = GwtSerDerUtils.STRING.deserialize(uid);

		JSONValue errorCode = object.get("errorCode");
		item.errorCode = new ErrorCodeGwtSerDer().deserialize(errorCode);

	}

	/**
	 * Each name in ignoredProperties leaves that field as it already was on item. For example,
	 * with {"uid"} only message and errorCode are overwritten.
	 */
	public void deserializeTo(InError item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("message")) {
			JSONValue message = object.get("message");
			item.message = GwtSerDerUtils.STRING.deserialize(message);
		}

		if (!ignoredProperties.contains("uid")) {
			JSONValue uid = object.get("uid");
			item.uid = GwtSerDerUtils.STRING.deserialize(uid);
		}

		if (!ignoredProperties.contains("errorCode")) {
			JSONValue errorCode = object.get("errorCode");
			item.errorCode = new ErrorCodeGwtSerDer().deserialize(errorCode);
		}

	}

	public JSONValue serialize(InError item) {
		if (item == null) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			serializeTo(item, object);
			return object;
		}
	}

	public void serializeTo(InError item, JSONObject object) {
		object.put("message", GwtSerDerUtils.STRING.serialize(item.message));
		object.put("uid", GwtSerDerUtils.STRING.serialize(item.uid));
		object.put("errorCode", new ErrorCodeGwtSerDer().serialize(item.errorCode));

	}

	/**
	 * A skipped key is not put, so any value that object already holds under that name is kept.
	 */
	public void serializeTo(InError item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("message"))
			object.put("message", GwtSerDerUtils.STRING.serialize(item.message));
		if (!ignoredProperties.contains("uid"))
			object.put("uid", GwtSerDerUtils.STRING.serialize(item.uid));
		if (!ignoredProperties.contains("errorCode"))
			object.put("errorCode", new ErrorCodeGwtSerDer().serialize(item.errorCode));

	}

	/**
	 * Returns a new, empty, mutable set on each call, so a caller may add to it without affecting
	 * later calls.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}
}
