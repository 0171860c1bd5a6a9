/*
 * Converts item flags to and from GWT JSON: serialize writes the constant's name as a JSON string,
 * and deserialize reads one back through GwtSerDerUtils.deserializeEnum, with null mapping to null
 * both ways.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ItemFlag;

/**
 * An item flag travels as the bare JSON string of its constant name.
 */
public class ItemFlagGwtSerDer implements GwtSerDer<ItemFlag> {

	public ItemFlag deserialize(JSONValue value) {
		// A missing value gives a null flag before deserializeEnum is reached.
		if (value == null) {
			return null;
		} else {
			return GwtSerDerUtils.deserializeEnum(ItemFlag.class, value);
		}
	}

	public void deserializeTo(ItemFlag item, JSONObject object) {

	}

	public JSONValue serialize(ItemFlag item) {
		if (item == null) {
			return null;
		} else {
			// name() is the declared constant name, so an overridden toString cannot change what
			// is sent.
			return new JSONString(item.name());
		}
	}

	public void serializeTo(ItemFlag item, JSONObject object) {

	}

}
