/*
 * Maps the FlagMode enum to and from a JSON string holding the constant's name, and null maps to
 * null in both directions. The object-field methods are empty because the value is written as a
 * bare string, not as an object with fields.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.FlagMode;

public class FlagModeGwtSerDer implements GwtSerDer<FlagMode> {

	public FlagMode deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			return GwtSerDerUtils.deserializeEnum(FlagMode.class, value);
		}
	}

	public void deserializeTo(FlagMode item, JSONObject object) {

	}

	public JSONValue serialize(FlagMode item) {
		if (item == null) {
			return null;
		} else {
			return new JSONString(item.name());
		}
	}

	public void serializeTo(FlagMode item, JSONObject object) {

	}

}
