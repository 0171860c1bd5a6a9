/*
 * Converts import statistics, a list of uid strings plus an integer total, to and from a GWT JSON
 * object. After the null and object checks, deserializeTo and serializeTo copy both fields: the
 * uid list through a list converter built around the shared string converter, the total through
 * the shared integer converter. The overloads with a set of names skip each listed key.
 */
package net.ixralia.core.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.api.ImportStats;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class ImportStatsGwtSerDer implements GwtSerDer<ImportStats> {

	@Override
	public ImportStats deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		JSONObject jso = v.isObject();
		if (jso == null) {
			return null;
		}

		ImportStats ret = new ImportStats();
		deserializeTo(ret, jso);
		return ret;
	}

	public void deserializeTo(ImportStats value, JSONObject jso) {
		JSONValue v = jso.get("uids");
		value.uids = new GwtSerDerUtils.ListSerDer<String>(GwtSerDerUtils.STRING).deserialize(v);

		v = jso.get("total");
		value.total = GwtSerDerUtils.INT.deserialize(v);

	}

	/**
	 * Ignored fields keep their existing values; an ignore set of {"uids"} updates only total.
	 */
	public void deserializeTo(ImportStats value, JSONObject jso, Set<String> propertiesToIgnore) {
		JSONValue v;
		if (!propertiesToIgnore.contains("uids")) {
			v = jso.get("uids");
			value.uids = new GwtSerDerUtils.ListSerDer<String>(GwtSerDerUtils.STRING).deserialize(v);
		}

		if (!propertiesToIgnore.contains("total")) {
			v = jso.get("total");
			value.total = GwtSerDerUtils.INT.deserialize(v);
		}

	}

	@Override
	public JSONValue serialize(ImportStats obj) {
		if (obj == null) {
			return null;
		}

		JSONObject jso = new JSONObject();
		serializeTo(obj, jso);

		return jso;
	}

	public void serializeTo(ImportStats obj, JSONObject jso) {
		jso.put("uids", new GwtSerDerUtils.ListSerDer<String>(GwtSerDerUtils.STRING).serialize(obj.uids));
		jso.put("total", GwtSerDerUtils.INT.serialize(obj.total));

	}

	/**
	 * An ignore set of {"total"} writes just the uids key.
	 */
	public void serializeTo(ImportStats obj, JSONObject jso, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("uids")) {
			jso.put("uids", new GwtSerDerUtils.ListSerDer<String>(GwtSerDerUtils.STRING).serialize(obj.uids));
		}

		if (!propertiesToIgnore.contains("total")) {
			jso.put("total", GwtSerDerUtils.INT.serialize(obj.total));
		}

	}

	/**
	 * A fresh empty set per call; filling it affects no later call.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<>();
	}

}
