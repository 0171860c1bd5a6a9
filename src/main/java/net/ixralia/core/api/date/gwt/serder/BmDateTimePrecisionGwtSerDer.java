/*
 * Converts the date-time precision enum to and from a JSON string holding the constant's name.
 */
package net.ixralia.core.api.date.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.api.date.BmDateTime;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class BmDateTimePrecisionGwtSerDer implements GwtSerDer<BmDateTime.Precision> {

	@Override
	public BmDateTime.Precision deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		// Only a null JSONValue is handled here; every other value, JSON null included, goes to
		// the shared enum helper.
		return GwtSerDerUtils.deserializeEnum(BmDateTime.Precision.class, v);
	}

	public void deserializeTo(BmDateTime.Precision value, JSONObject jso) {
	}

	@Override
	public JSONValue serialize(BmDateTime.Precision obj) {
		if (obj == null) {
			return null;
		}

		// name() gives the declared identifier, so DateTime is written as "DateTime".
		return new JSONString(obj.name());
	}

	public void serializeTo(BmDateTime.Precision obj, JSONObject jso) {
	}

}
