/*
 * Represents a date-time precision as a bare JavaScript string cast to an overlay type, and turns
 * the Java enum constants into those strings.
 */
package net.ixralia.core.api.date.gwt.js;

import com.google.gwt.core.client.JavaScriptObject;

import net.ixralia.core.api.date.BmDateTime;

public class JsBmDateTimePrecision extends JavaScriptObject {

	protected JsBmDateTimePrecision() {
	}

	/**
	 * Returns the receiver itself, because each instance is really a JavaScript string such as
	 * "DateTime".
	 */
	public final native String value() /*-{
		return this;
	}-*/;

	public final static native JsBmDateTimePrecision Date() /*-{
		return "Date";
	}-*/;

	public final static native JsBmDateTimePrecision DateTime() /*-{
		return "DateTime";
	}-*/;

	public static final JsBmDateTimePrecision create(BmDateTime.Precision fromValue) {
		if (fromValue == null) {
			return null;
		}
		// Date maps to "Date" and DateTime to "DateTime"; any other constant yields null.
		switch (fromValue) {
		case Date:
			return Date();
		case DateTime:
			return DateTime();
		default:
			return null;
		}
	}

}
