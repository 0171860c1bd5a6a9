package net.ixralia.core.api.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay on a plain JS object; major, minor and release stay strings, matching
 * VersionInfoGwtSerDer.
 */
public class JsVersionInfo extends JavaScriptObject {

	protected JsVersionInfo() {
	}

	public final native String getMajor() /*-{
		return this.major;
	}-*/;

	public final native void setMajor(String value) /*-{
		this.major = value;
	}-*/;

	public final native String getMinor() /*-{
		return this.minor;
	}-*/;

	public final native void setMinor(String value) /*-{
		this.minor = value;
	}-*/;

	public final native String getRelease() /*-{
		return this.release;
	}-*/;

	public final native void setRelease(String value) /*-{
		this.release = value;
	}-*/;

	public final native String getDisplayName() /*-{
		return this.displayName;
	}-*/;

	public final native void setDisplayName(String value) /*-{
		this.displayName = value;
	}-*/;

	/**
	 * Starts as an empty object literal with no fields set.
	 */
	public static native JsVersionInfo create() /*-{
		return {};
	}-*/;

}
