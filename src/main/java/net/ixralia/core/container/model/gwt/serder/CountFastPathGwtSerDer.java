/*
 * Maps the CountFastPath enum to and from a JSON string holding the constant's name, and null maps
 * to null in both directions. The object-field methods do nothing because this enum is written as
 * a bare string, never as a JSON object with fields.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.CountFastPath;

public class CountFastPathGwtSerDer implements GwtSerDer<CountFastPath> {

	public CountFastPath deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			return GwtSerDerUtils.deserializeEnum(CountFastPath.class, value);
		}
	}

	public void deserializeTo(CountFastPath item, JSONObject object) {

	}

	public JSONValue serialize(CountFastPath item) {
		if (item == null) {
			return null;
		} else {
			return new JSONString(item.name());
		}
	}

	public void serializeTo(CountFastPath item, JSONObject object) {

	}

}
