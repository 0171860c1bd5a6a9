/*
 * GWT client tests of the JSON serializers and JavaScript overlay types for several API value
 * classes. roundTrip serializes a value, turns the JSON tree into text, parses it strictly and
 * deserializes it, so each check covers the text form as well as the in-memory tree. Other tests
 * parse JSON text written the way the server writes it, check that null and wrongly shaped input
 * give null, check the property-ignore set in both directions, and exercise the overlay getters
 * and setters.
 */
package net.ixralia.core.api.gwt;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.junit.client.GWTTestCase;

import java.util.Arrays;
import java.util.Set;

import net.ixralia.core.api.Email;
import net.ixralia.core.api.ImportStats;
import net.ixralia.core.api.ListResult;
import net.ixralia.core.api.VersionInfo;
import net.ixralia.core.api.date.BmDateTime;
import net.ixralia.core.api.date.gwt.js.JsBmDateTime;
import net.ixralia.core.api.date.gwt.js.JsBmDateTimePrecision;
import net.ixralia.core.api.date.gwt.serder.BmDateTimeGwtSerDer;
import net.ixralia.core.api.date.gwt.serder.BmDateTimePrecisionGwtSerDer;
import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.fault.gwt.serder.ErrorCodeGwtSerDer;
import net.ixralia.core.api.gwt.js.JsEmail;
import net.ixralia.core.api.gwt.js.JsImportStats;
import net.ixralia.core.api.gwt.js.JsListResult;
import net.ixralia.core.api.gwt.js.JsVersionInfo;
import net.ixralia.core.api.gwt.serder.EmailGwtSerDer;
import net.ixralia.core.api.gwt.serder.ImportStatsGwtSerDer;
import net.ixralia.core.api.gwt.serder.ListResultGwtSerDer;
import net.ixralia.core.api.gwt.serder.VersionInfoGwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDer;

public class ApiGwtTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		return "net.ixralia.core.GwtTests";
	}

	/** Serializes, goes through JSON text and back. */
	public static <T> T roundTrip(GwtSerDer<T> serder, T value) {
		// parseStrict rejects text that is not valid JSON, so a serializer that writes malformed
		// output fails here instead of being tolerated.
		return serder.deserialize(JSONParser.parseStrict(serder.serialize(value).toString()));
	}

	/**
	 * Takes Boolean wrappers so tests can pass null and check that unset flags survive a round
	 * trip as null rather than false.
	 */
	private static Email email(String address, Boolean allAliases, Boolean isDefault) {
		Email email = new Email();
		email.address = address;
		email.allAliases = allAliases;
		email.isDefault = isDefault;
		return email;
	}

	public void testRoundTrips() {
		BmDateTime date = new BmDateTime();
		date.iso8601 = "2026-12-17T10:00:00.000+01:00";
		date.timezone = "Europe/Paris";
		date.precision = BmDateTime.Precision.DateTime;
		BmDateTime dateBack = roundTrip(new BmDateTimeGwtSerDer(), date);
		// Comparing the fields as lists gives a single assertion whose failure message shows every
		// field that differs.
		assertEquals(Arrays.<Object>asList(date.iso8601, date.timezone, date.precision),
				Arrays.<Object>asList(dateBack.iso8601, dateBack.timezone, dateBack.precision));

		Email emailBack = roundTrip(new EmailGwtSerDer(), email("a@b.c", true, false));
		assertEquals(Arrays.<Object>asList("a@b.c", true, false),
				Arrays.<Object>asList(emailBack.address, emailBack.allAliases, emailBack.isDefault));

		ImportStats stats = new ImportStats();
		stats.uids = Arrays.asList("u1", "u2");
		stats.total = 2;
		ImportStats statsBack = roundTrip(new ImportStatsGwtSerDer(), stats);
		assertEquals(stats.uids, statsBack.uids);
		assertEquals(Integer.valueOf(2), statsBack.total);

		ListResult<Email> list = new ListResult<>();
		list.values = Arrays.asList(email("x@y.z", false, true), email("v@w.x", null, null));
		// 12345678901 is above Integer.MAX_VALUE (2147483647), so this total only comes back equal
		// if it passes through JSON as a long and not an int.
		list.total = 12345678901L;
		ListResult<Email> listBack = roundTrip(new ListResultGwtSerDer<>(new EmailGwtSerDer()), list);
		assertEquals(Long.valueOf(12345678901L), listBack.total);
		assertEquals(2, listBack.values.size());
		assertEquals("x@y.z", listBack.values.get(0).address);
		assertEquals(Boolean.TRUE, listBack.values.get(0).isDefault);
		// The second email was built with null flags, and they must come back null, not false.
		assertNull(listBack.values.get(1).allAliases);

		VersionInfo version = new VersionInfo();
		version.major = "5";
		// Version parts are strings, so "04" must come back with its leading zero instead of being
		// read as the number 4.
		version.minor = "04";
		version.release = "1-rc";
		version.displayName = "Five";
		VersionInfo versionBack = roundTrip(new VersionInfoGwtSerDer(), version);
		assertEquals(Arrays.asList("5", "04", "1-rc", "Five"),
				Arrays.asList(versionBack.major, versionBack.minor, versionBack.release, versionBack.displayName));

		for (ErrorCode code : ErrorCode.values()) {
			// Every ErrorCode must be written as its enum name in a JSON string, e.g. NOT_FOUND
			// becomes "NOT_FOUND" with the quotes.
			assertEquals("\"" + code.name() + "\"", new ErrorCodeGwtSerDer().serialize(code).toString());
			assertEquals(code, roundTrip(new ErrorCodeGwtSerDer(), code));
		}
		for (BmDateTime.Precision precision : BmDateTime.Precision.values()) {
			// Precisions are written the same way, as a JSON string holding the enum name.
			assertEquals(precision.name(), new BmDateTimePrecisionGwtSerDer().serialize(precision).isString().stringValue());
			assertEquals(precision, roundTrip(new BmDateTimePrecisionGwtSerDer(), precision));
		}
	}

	public void testServerJson() {
		// An explicit JSON null for timezone must give a null field, and the string "Date" must
		// map to the Date precision.
		BmDateTime date = new BmDateTimeGwtSerDer()
				.deserialize(JSONParser.parseStrict("{\"iso8601\":\"2026-01-02\",\"timezone\":null,\"precision\":\"Date\"}"));
		assertEquals("2026-01-02", date.iso8601);
		assertNull(date.timezone);
		assertEquals(BmDateTime.Precision.Date, date.precision);

		ListResult<VersionInfo> versions = new ListResultGwtSerDer<>(new VersionInfoGwtSerDer()).deserialize(JSONParser
				.parseStrict("{\"total\":3,\"values\":[{\"major\":\"4\",\"minor\":\"1\",\"release\":\"7\",\"displayName\":\"Old\"}]}"));
		// The JSON number 3 must arrive as a Long total.
		assertEquals(Long.valueOf(3), versions.total);
		assertEquals("Old", versions.values.get(0).displayName);
		assertEquals("7", versions.values.get(0).release);

		ImportStats stats = new ImportStatsGwtSerDer().deserialize(JSONParser.parseStrict("{\"uids\":[\"a\"],\"total\":1}"));
		assertEquals(Arrays.asList("a"), stats.uids);
		Email email = new EmailGwtSerDer()
				.deserialize(JSONParser.parseStrict("{\"address\":\"me@here\",\"allAliases\":false,\"isDefault\":true}"));
		assertEquals(Arrays.<Object>asList("me@here", false, true),
				Arrays.<Object>asList(email.address, email.allAliases, email.isDefault));
		assertEquals(ErrorCode.NOT_FOUND, new ErrorCodeGwtSerDer().deserialize(JSONParser.parseStrict("\"NOT_FOUND\"")));
	}

	public void testNullsShapesAndIgnoredProperties() {
		EmailGwtSerDer serder = new EmailGwtSerDer();
		// null in and null out: each serializer checked here returns null instead of throwing.
		assertNull(serder.deserialize(null));
		assertNull(serder.serialize(null));
		// Wrong JSON shapes also give null: an array where an Email object is expected, a string
		// for ImportStats, JSON null for a ListResult.
		assertNull(serder.deserialize(new JSONArray()));
		assertNull(new ImportStatsGwtSerDer().deserialize(new JSONString("x")));
		assertNull(new ListResultGwtSerDer<>(new EmailGwtSerDer()).deserialize(JSONNull.getInstance()));
		assertNull(new BmDateTimePrecisionGwtSerDer().deserialize(null));
		assertNull(new ErrorCodeGwtSerDer().serialize(null));

		// An empty object gives an Email whose fields are all null, not a null Email.
		Email absent = serder.deserialize(new JSONObject());
		assertNull(absent.address);
		assertNull(absent.isDefault);
		JSONObject nulls = serder.serialize(new Email()).isObject();
		// A null field may either be left out or written as JSON null; both are accepted.
		assertTrue(nulls.get("address") == null || nulls.get("address").isNull() != null);

		Set<String> ignored = serder.propertiesToIgnore();
		// propertiesToIgnore returns a mutable set; the check at the end of this test shows a new
		// serializer's set is still empty afterwards, so the set is not shared between instances.
		ignored.add("address");
		JSONObject written = new JSONObject();
		// serializeTo skips the ignored address and still writes the other properties.
		serder.serializeTo(email("a@b.c", true, true), written, ignored);
		assertFalse(written.containsKey("address"));
		assertTrue(written.containsKey("isDefault"));

		Email target = email("kept@b.c", false, false);
		// deserializeTo leaves the ignored address as it was, takes allAliases from the JSON, and
		// sets isDefault to null because the JSON leaves it out, overwriting the earlier false.
		serder.deserializeTo(target, JSONParser.parseStrict("{\"address\":\"new@b.c\",\"allAliases\":true}").isObject(),
				ignored);
		assertEquals("kept@b.c", target.address);
		assertEquals(Boolean.TRUE, target.allAliases);
		assertNull(target.isDefault);
		assertTrue(new EmailGwtSerDer().propertiesToIgnore().isEmpty());
	}

	public void testOverlays() {
		JsBmDateTime date = JsBmDateTime.create();
		date.setIso8601("2026-12-17");
		date.setTimezone("UTC");
		date.setPrecision(JsBmDateTimePrecision.create(BmDateTime.Precision.Date));
		assertEquals("2026-12-17", date.getIso8601());
		assertEquals("UTC", date.getTimezone());
		// The precision overlay holds the enum name as its value; create(null) gives null instead
		// of an empty overlay.
		assertEquals("Date", date.getPrecision().value());
		assertEquals("DateTime", JsBmDateTimePrecision.create(BmDateTime.Precision.DateTime).value());
		assertNull(JsBmDateTimePrecision.create(null));

		JsEmail email = JsEmail.create();
		email.setAddress("a@b.c");
		email.setAllAliases(true);
		email.setIsDefault(false);
		assertEquals("a@b.c", email.getAddress());
		assertTrue(email.getAllAliases());
		assertFalse(email.getIsDefault());

		JsImportStats stats = JsImportStats.create();
		// createArray().cast() makes a plain JS array typed as JsArrayString so that it can be
		// pushed onto and stored.
		JsArrayString uids = JavaScriptObject.createArray().cast();
		uids.push("u1");
		stats.setUids(uids);
		stats.setTotal(1);
		assertEquals("u1", stats.getUids().get(0));
		assertEquals(1, stats.getTotal());

		@SuppressWarnings("unchecked")
		JsListResult<JsEmail> list = JsListResult.create();
		JsArray<JsEmail> values = JavaScriptObject.createArray().cast();
		values.push(email);
		list.setValues(values);
		list.setTotal(7L);
		assertEquals("a@b.c", list.getValues().get(0).getAddress());
		// setTotal takes a long, and getTotal returns a boxed Long.
		assertEquals(Long.valueOf(7), list.getTotal());

		JsVersionInfo version = JsVersionInfo.create();
		version.setMajor("5");
		version.setMinor("1");
		version.setRelease("2");
		version.setDisplayName("Five");
		assertEquals("5.1.2 Five", version.getMajor() + "." + version.getMinor() + "." + version.getRelease() + " "
				+ version.getDisplayName());
	}

}
