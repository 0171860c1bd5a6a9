/*
 * Typed view over a plain JavaScript object carrying an address and two flags, allAliases and
 * isDefault, read and written directly as properties; create() returns an empty literal that the
 * setters then fill.
 */
package net.ixralia.core.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

public class JsEmail extends JavaScriptObject {

	protected JsEmail() {
	}

	public final native String getAddress() /*-{
		return this.address;
	}-*/;

	public final native void setAddress(String value) /*-{
		this.address = value;
	}-*/;

	public final native boolean getAllAliases() /*-{
		return this.allAliases;
	}-*/;

	public final native void setAllAliases(boolean value) /*-{
		this.allAliases = value;
	}-*/;

	public final native boolean getIsDefault() /*-{
		return this.isDefault;
	}-*/;

	public final native void setIsDefault(boolean value) /*-{
		this.isDefault = value;
	}-*/;

	public static native JsEmail create() /*-{
		return {};
	}-*/;

}
