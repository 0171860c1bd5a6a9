/*
 * Generic typed view over a JavaScript object holding an array of overlay elements, values, and a
 * total; create() returns an empty literal, so both stay undefined until set.
 */
package net.ixralia.core.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;

public class JsListResult<E extends JavaScriptObject> extends JavaScriptObject {

	protected JsListResult() {
	}

	public final native JsArray<E> getValues() /*-{
		return this.values;
	}-*/;

	public final native void setValues(JsArray<E> value) /*-{
		this.values = value;
	}-*/;

	public final native Long getTotal() /*-{
		return this.total;
	}-*/;

	public final native void setTotal(Long value) /*-{
		this.total = value;
	}-*/;

	public static native JsListResult create() /*-{
		return {};
	}-*/;

}
