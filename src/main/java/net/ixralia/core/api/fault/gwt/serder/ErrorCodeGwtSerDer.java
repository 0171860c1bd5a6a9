/*
 * Converts the error code enum to and from a JSON string holding the constant's name, with null
 * mapping to null in both directions.
 */
package net.ixralia.core.api.fault.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;

public class ErrorCodeGwtSerDer implements GwtSerDer<ErrorCode> {

	@Override
	public ErrorCode deserialize(JSONValue v) {
		if (v == null) {
			return null;
		}

		return GwtSerDerUtils.deserializeEnum(ErrorCode.class, v);
	}

	/**
	 * Leaves both arguments untouched; the whole value is carried as one string by deserialize and
	 * serialize.
	 */
	public void deserializeTo(ErrorCode value, JSONObject jso) {
	}

	@Override
	public JSONValue serialize(ErrorCode obj) {
		if (obj == null) {
			return null;
		}

		return new JSONString(obj.name());
	}

	public void serializeTo(ErrorCode obj, JSONObject jso) {
	}

}
