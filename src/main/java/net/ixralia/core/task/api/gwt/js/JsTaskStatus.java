/*
 * Overlay type giving typed getters and setters over a plain JavaScript object. It uses the same
 * property names the JSON serializer writes: steps, progress, lastLogEntry, state and result. Each
 * accessor reads or writes the property by name with no checks.
 */
package net.ixralia.core.task.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

public class JsTaskStatus extends JavaScriptObject {

	protected JsTaskStatus() {

	}

	/**
	 * Counts and progress are plain JavaScript numbers, so they are exposed as double.
	 */
	public final native double getSteps()
	/*-{
		return this["steps"];
	}-*/;

	public final native void setSteps(double steps)
	/*-{
		this["steps"] = steps;
	}-*/;

	public final native double getProgress()
	/*-{
		return this["progress"];
	}-*/;

	public final native void setProgress(double progress)
	/*-{
		this["progress"] = progress;
	}-*/;

	public final native String getLastLogEntry()
	/*-{
		return this["lastLogEntry"];
	}-*/;

	public final native void setLastLogEntry(String lastLogEntry)
	/*-{
		this["lastLogEntry"] = lastLogEntry;
	}-*/;

	/**
	 * The state property holds the enum constant object from JsTaskStatusState, not its name
	 * string; use value() on it to get the name.
	 */
	public final native JsTaskStatusState getState()
	/*-{
		return this["state"];
	}-*/;

	public final native void setState(JsTaskStatusState state)
	/*-{
		this["state"] = state;
	}-*/;

	public final native String getResult()
	/*-{
		return this["result"];
	}-*/;

	public final native void setResult(String result)
	/*-{
		this["result"] = result;
	}-*/;

	/**
	 * Returns an empty object; every property stays absent until its setter is called.
	 */
	public static native JsTaskStatus create()
	/*-{
		return {};
	}-*/;

}
