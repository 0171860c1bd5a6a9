/*
 * Typed view over a plain JavaScript object with a string array of uids and an integer total;
 * properties are read and written directly, starting from the empty object create() returns.
 */
package net.ixralia.core.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArrayString;

public class JsImportStats extends JavaScriptObject {

	protected JsImportStats() {
	}

	public final native JsArrayString getUids() /*-{
		return this.uids;
	}-*/;

	public final native void setUids(JsArrayString value) /*-{
		this.uids = value;
	}-*/;

	public final native int getTotal() /*-{
		return this.total;
	}-*/;

	public final native void setTotal(int value) /*-{
		this.total = value;
	}-*/;

	public static native JsImportStats create() /*-{
		return {};
	}-*/;

}
