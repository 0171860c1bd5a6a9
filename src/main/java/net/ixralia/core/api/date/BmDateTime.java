/*
 * Holds a date value as a string, a timezone string and whether it is a date or a date-time.
 */
package net.ixralia.core.api.date;

public class BmDateTime {

	public enum Precision {
		Date, DateTime
	}

	public String iso8601;
	public String timezone;
	public Precision precision;

	public BmDateTime() {
	}

}
