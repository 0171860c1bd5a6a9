/*
 * Converts a generic list result, an element list plus a long total, to and from a GWT JSON
 * object. The element converter given to the constructor is wrapped in a new list converter on
 * every call; the total uses the shared long converter. deserialize and serialize check null and
 * object type first, and the overloads with a set of names skip listed keys.
 */
package net.ixralia.core.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.api.ListResult;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class ListResultGwtSerDer<E> implements GwtSerDer<ListResult<E>> {

	/**
	 * Converter for a single element, applied through a list converter to the values key on both
	 * paths.
	 */
	private GwtSerDer<E> paramSerDerE;

	public ListResultGwtSerDer(GwtSerDer<E> paramSerDerE) {
		this.paramSerDerE = paramSerDerE;
	}

	@Override
	public ListResult<E> deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		JSONObject jso = v.isObject();
		if (jso == null) {
			return null;
		}

		ListResult<E> ret = new ListResult<>();
		deserializeTo(ret, jso);
		return ret;
	}

	public void deserializeTo(ListResult<E> value, JSONObject jso) {
		JSONValue v = jso.get("values");
		value.values = new GwtSerDerUtils.ListSerDer<E>(paramSerDerE).deserialize(v);

		v = jso.get("total");
		value.total = GwtSerDerUtils.LONG.deserialize(v);

	}

	/**
	 * With {"values"} ignored, the target's list stays as it was and only total is replaced.
	 */
	public void deserializeTo(ListResult<E> value, JSONObject jso, Set<String> propertiesToIgnore) {
		JSONValue v;
		if (!propertiesToIgnore.contains("values")) {
			v = jso.get("values");
			value.values = new GwtSerDerUtils.ListSerDer<E>(paramSerDerE).deserialize(v);
		}

		if (!propertiesToIgnore.contains("total")) {
			v = jso.get("total");
			value.total = GwtSerDerUtils.LONG.deserialize(v);
		}

	}

	@Override
	public JSONValue serialize(ListResult<E> obj) {
		if (obj == null) {
			return null;
		}

		JSONObject jso = new JSONObject();
		serializeTo(obj, jso);

		return jso;
	}

	public void serializeTo(ListResult<E> obj, JSONObject jso) {
		jso.put("values", new GwtSerDerUtils.ListSerDer<E>(paramSerDerE).serialize(obj.values));
		jso.put("total", GwtSerDerUtils.LONG.serialize(obj.total));

	}

	/**
	 * Ignored keys are not written, so {"total"} leaves jso with just values added.
	 */
	public void serializeTo(ListResult<E> obj, JSONObject jso, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("values")) {
			jso.put("values", new GwtSerDerUtils.ListSerDer<E>(paramSerDerE).serialize(obj.values));
		}

		if (!propertiesToIgnore.contains("total")) {
			jso.put("total", GwtSerDerUtils.LONG.serialize(obj.total));
		}

	}

	public Set<String> propertiesToIgnore() {
		return new HashSet<>();
	}

}
