/*
 * JSON mapping for TaskStatus's five fields. steps and progress are doubles, lastLogEntry and
 * result are strings, and state is delegated to TaskStatusStateGwtSerDer, which writes the enum
 * name. deserialize and serialize handle null (and non-object JSON) by returning null, and
 * otherwise build a fresh object and delegate to the matching To method, which can also fill an
 * existing target. The overloads that take a set skip the listed property names. Both task
 * endpoints use deserialize to decode their status responses.
 */
package net.ixralia.core.task.api.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.task.api.TaskStatus;

public class TaskStatusGwtSerDer implements GwtSerDer<TaskStatus> {
	public TaskStatusGwtSerDer() {
	}

	@Override
	public TaskStatus deserialize(JSONValue jsValue) {
		if (jsValue == null) {
			return null;
		}
		// A JSON array or primitive is not an object, so it yields null instead of a partly filled
		// TaskStatus.
		JSONObject jsObject = jsValue.isObject();
		if (jsObject == null) {
			return null;
		}
		TaskStatus ret = new TaskStatus();
		deserializeTo(ret, jsObject);

		return ret;
	}

	/**
	 * Every field is assigned from its JSON key, which overwrites any values the target already
	 * held.
	 */
	public void deserializeTo(TaskStatus value, JSONObject jsObject) {

		JSONValue jsSteps = jsObject.get("steps");
		value.steps = GwtSerDerUtils.DOUBLE.deserialize(jsSteps);

		JSONValue jsProgress = jsObject.get("progress");
		value.progress = GwtSerDerUtils.DOUBLE.deserialize(jsProgress);

		JSONValue jsLastLogEntry = jsObject.get("lastLogEntry");
		value.lastLogEntry = GwtSerDerUtils.STRING.deserialize(jsLastLogEntry);

		JSONValue jsState = jsObject.get("state");
		// A new state converter is created per call; it has no fields, so sharing one would behave
		// the same. A JSON "state":"InError" becomes State.InError.
		value.state = new TaskStatusStateGwtSerDer().deserialize(jsState);

		JSONValue jsResult = jsObject.get("result");
		value.result = GwtSerDerUtils.STRING.deserialize(jsResult);

	}

	/**
	 * The set must be non-null. Fields whose names are in it keep their current values: with
	 * {"result"} ignored, value.result is left as it was while the other four are overwritten.
	 */
	public void deserializeTo(TaskStatus value, JSONObject jsObject, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("steps")) {
			JSONValue jsSteps = jsObject.get("steps");
			value.steps = GwtSerDerUtils.DOUBLE.deserialize(jsSteps);
		}
		if (!propertiesToIgnore.contains("progress")) {
			JSONValue jsProgress = jsObject.get("progress");
			value.progress = GwtSerDerUtils.DOUBLE.deserialize(jsProgress);
		}
		if (!propertiesToIgnore.contains("lastLogEntry")) {
			JSONValue jsLastLogEntry = jsObject.get("lastLogEntry");
			value.lastLogEntry = GwtSerDerUtils.STRING.deserialize(jsLastLogEntry);
		}
		if (!propertiesToIgnore.contains("state")) {
			JSONValue jsState = jsObject.get("state");
			value.state = new TaskStatusStateGwtSerDer().deserialize(jsState);
		}
		if (!propertiesToIgnore.contains("result")) {
			JSONValue jsResult = jsObject.get("result");
			value.result = GwtSerDerUtils.STRING.deserialize(jsResult);
		}

	}

	@Override
	public JSONValue serialize(TaskStatus value) {
		if (value == null) {
			return null;
		}
		JSONObject ret = new JSONObject();
		serializeTo(value, ret);
		return ret;
	}

	/**
	 * Writes all five keys; a status in state Success produces "state":"Success" alongside the
	 * numeric and string fields.
	 */
	public void serializeTo(final TaskStatus value, JSONObject jsObject) {
		jsObject.put("steps", GwtSerDerUtils.DOUBLE.serialize(value.steps));

		jsObject.put("progress", GwtSerDerUtils.DOUBLE.serialize(value.progress));

		jsObject.put("lastLogEntry", GwtSerDerUtils.STRING.serialize(value.lastLogEntry));

		jsObject.put("state", new TaskStatusStateGwtSerDer().serialize(value.state));

		jsObject.put("result", GwtSerDerUtils.STRING.serialize(value.result));

	}

	/**
	 * Ignored names are left out of the output object altogether rather than written as null, so
	 * {"steps","progress"} gives an object with only lastLogEntry, state and result.
	 */
	public void serializeTo(final TaskStatus value, JSONObject jsObject, Set<String> propertiesToIgnore) {
		if (!propertiesToIgnore.contains("steps")) {
			jsObject.put("steps", GwtSerDerUtils.DOUBLE.serialize(value.steps));
		}
		if (!propertiesToIgnore.contains("progress")) {
			jsObject.put("progress", GwtSerDerUtils.DOUBLE.serialize(value.progress));
		}
		if (!propertiesToIgnore.contains("lastLogEntry")) {
			jsObject.put("lastLogEntry", GwtSerDerUtils.STRING.serialize(value.lastLogEntry));
		}
		if (!propertiesToIgnore.contains("state")) {
			jsObject.put("state", new TaskStatusStateGwtSerDer().serialize(value.state));
		}
		if (!propertiesToIgnore.contains("result")) {
			jsObject.put("result", GwtSerDerUtils.STRING.serialize(value.result));
		}

	}

	/**
	 * A new empty set on each call: nothing is ignored by default, and the caller owns the
	 * returned set.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();

	}
}
