/*
 * Typed view over a plain JavaScript object holding a date-time as three properties, iso8601,
 * timezone and precision, each read and written directly by JSNI accessors; create() starts from
 * an empty literal, so every property stays undefined until its setter runs.
 */
package net.ixralia.core.api.date.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

public class JsBmDateTime extends JavaScriptObject {

	protected JsBmDateTime() {
	}

	public final native String getIso8601() /*-{
		return this.iso8601;
	}-*/;

	public final native void setIso8601(String value) /*-{
		this.iso8601 = value;
	}-*/;

	public final native String getTimezone() /*-{
		return this.timezone;
	}-*/;

	public final native void setTimezone(String value) /*-{
		this.timezone = value;
	}-*/;

	public final native JsBmDateTimePrecision getPrecision() /*-{
		return this.precision;
	}-*/;

	public final native void setPrecision(JsBmDateTimePrecision value) /*-{
		this.precision = value;
	}-*/;

	public static native JsBmDateTime create() /*-{
		return {};
	}-*/;

}
