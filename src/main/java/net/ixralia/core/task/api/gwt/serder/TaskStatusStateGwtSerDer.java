/*
 * Maps TaskStatus.State to a JSON string holding the constant's name, and back again; a null input
 * in either direction gives null.
 */
package net.ixralia.core.task.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.task.api.TaskStatus;

public class TaskStatusStateGwtSerDer implements GwtSerDer<TaskStatus.State> {

	@Override
	public TaskStatus.State deserialize(JSONValue jsValue) {
		if (jsValue == null) {
			return null;
		}
		// The name is turned back into a constant by GwtSerDerUtils.deserializeEnum with the State
		// class as target.
		return GwtSerDerUtils.deserializeEnum(TaskStatus.State.class, jsValue);

	}

	public void deserializeTo(TaskStatus.State value, JSONObject jsObject) {

	}

	@Override
	public JSONValue serialize(TaskStatus.State value) {
		if (value == null) {
			return null;
		}
		// NotStarted becomes the JSON string "NotStarted", which is the form TaskStatusGwtSerDer
		// stores under "state".
		return new JSONString(value.name());
	}

	public void serializeTo(final TaskStatus.State value, JSONObject jsObject) {

	}

}
