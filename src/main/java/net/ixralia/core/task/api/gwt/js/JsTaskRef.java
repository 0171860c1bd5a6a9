/*
 * JavaScript overlay over a plain object that holds a task reference, reading and writing its "id"
 * property through JSNI.
 */
package net.ixralia.core.task.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

public class JsTaskRef extends JavaScriptObject {

	protected JsTaskRef() {

	}

	public final native String getId()
	/*-{
		return this["id"];
	}-*/;

	public final native void setId(String id)
	/*-{
		this["id"] = id;
	}-*/;

	public static native JsTaskRef create()
	/*-{
		return {};
	}-*/;

}
