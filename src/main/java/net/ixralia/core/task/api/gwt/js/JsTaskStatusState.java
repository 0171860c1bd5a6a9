/*
 * Exposes the TaskStatus.State enum constants to JavaScript as opaque overlay objects. Each
 * factory returns the Java enum constant itself through a JSNI field reference. value() calls the
 * enum's name() on that object. create maps a Java State to the matching factory, so JavaScript
 * code can compare against constants without seeing Java types.
 */
package net.ixralia.core.task.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

import net.ixralia.core.task.api.TaskStatus;

public class JsTaskStatusState extends JavaScriptObject {

	protected JsTaskStatusState() {

	}

	/**
	 * Calls Enum.name on the underlying constant, so for the InProgress object it returns
	 * "InProgress".
	 */
	public final native String value()
	/*-{
		return this.@java.lang.Enum::name()();
	}-*/;

	/**
	 * Returns the Java enum constant itself, seen as this overlay type; there is no copy or
	 * wrapper.
	 */
	public static final native JsTaskStatusState NotStarted()
	/*-{			
		return @net.ixralia.core.task.api.TaskStatus.State::NotStarted;
	}-*/;

	public static final native JsTaskStatusState InProgress()
	/*-{			
		return @net.ixralia.core.task.api.TaskStatus.State::InProgress;
	}-*/;

	public static final native JsTaskStatusState InError()
	/*-{			
		return @net.ixralia.core.task.api.TaskStatus.State::InError;
	}-*/;

	public static final native JsTaskStatusState Success()
	/*-{			
		return @net.ixralia.core.task.api.TaskStatus.State::Success;
	}-*/;

	/**
	 * A null state gives null; the final return null is reached only for a State constant not
	 * listed in the switch.
	 */
	public static final JsTaskStatusState create(TaskStatus.State state) {
		if (state == null) {
			return null;
		}

		switch (state) {
		case NotStarted:
			return NotStarted();
		case InProgress:
			return InProgress();
		case InError:
			return InError();
		case Success:
			return Success();
		}
		return null;

	}

}
