/*
 * Converts the sort direction enum to and from a bare JSON string holding the constant's name, and
 * leaves parsing to GwtSerDerUtils.deserializeEnum.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.SortDescriptor;

public class SortDescriptorDirectionGwtSerDer implements GwtSerDer<SortDescriptor.Direction> {

	@Override
	public SortDescriptor.Direction deserialize(JSONValue value) {
		if (value == null) {
			return null;
		}

		return GwtSerDerUtils.deserializeEnum(SortDescriptor.Direction.class, value);
	}

	/**
	 * Has no body, because a direction is written as a plain string and not as an object with
	 * fields to copy.
	 */
	public void deserializeTo(SortDescriptor.Direction t, JSONObject obj) {

	}

	@Override
	public JSONValue serialize(SortDescriptor.Direction t) {
		if (t == null) {
			return null;
		}

		// Uses name(), so the text matches the declared constant name.
		return new JSONString(t.name());
	}

	public void serializeTo(SortDescriptor.Direction t, JSONObject obj) {

	}

}
