/*
 * GWT client tests for the JSON serializers of the container model types, run inside the
 * net.ixralia.core.GwtTests module. testRoundTrips fills every field of each model object, passes
 * it through ApiGwtTest.roundTrip with the matching serializer, and compares the result field by
 * field. Nested generic values are handled by giving the outer serializer a serializer for the
 * inner type. testServerJson decodes hand-written JSON text instead of serializer output. The last
 * test covers null input, JSON of the wrong shape, and the ignored-property set that serializeTo
 * and deserializeTo accept.
 */
package net.ixralia.core.container.model.gwt;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.junit.client.GWTTestCase;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import net.ixralia.core.api.Email;
import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.gwt.ApiGwtTest;
import net.ixralia.core.api.gwt.serder.EmailGwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ContainerUpdatesResult;
import net.ixralia.core.container.model.CountFastPath;
import net.ixralia.core.container.model.FlagMode;
import net.ixralia.core.container.model.ItemContainerValue;
import net.ixralia.core.container.model.ItemFlag;
import net.ixralia.core.container.model.ItemValue;
import net.ixralia.core.container.model.ItemVersion;
import net.ixralia.core.container.model.SortDescriptor;
import net.ixralia.core.container.model.gwt.serder.ContainerUpdatesResultInErrorGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.CountFastPathGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.FlagModeGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.ItemContainerValueGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.ItemFlagGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.ItemValueGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.ItemVersionGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.SortDescriptorDirectionGwtSerDer;
import net.ixralia.core.container.model.gwt.serder.SortDescriptorFieldGwtSerDer;

public class ContainerGwtTest extends GWTTestCase {

	@Override
	public String getModuleName() {
		// The GWT test harness compiles and loads this module before any test method runs, so
		// every serializer used here must be reachable from it.
		return "net.ixralia.core.GwtTests";
	}

	/**
	 * Precondition: constants must be the constant array of the serializer's own enum. For each
	 * constant, the serialized form must be a JSON string equal to name(), and the round trip must
	 * give back the same constant. Null must map to null in both directions.
	 */
	private static <E extends Enum<E>> void assertEnumSerDer(GwtSerDer<E> serder, E[] constants) {
		for (E constant : constants) {
			assertEquals(constant.name(), serder.serialize(constant).isString().stringValue());
			assertEquals(constant, ApiGwtTest.roundTrip(serder, constant));
		}
		assertNull(serder.serialize(null));
		assertNull(serder.deserialize(null));
	}

	public void testRoundTrips() {
		ContainerUpdatesResult.InError error = new ContainerUpdatesResult.InError();
		error.message = "not there";
		error.uid = "u1";
		error.errorCode = ErrorCode.NOT_FOUND;
		ContainerUpdatesResult.InError errorBack = ApiGwtTest.roundTrip(new ContainerUpdatesResultInErrorGwtSerDer(), error);
		// Comparing two lists puts all three fields into a single failure message, so one run
		// shows every field that differs.
		assertEquals(Arrays.<Object>asList("not there", "u1", ErrorCode.NOT_FOUND),
				Arrays.<Object>asList(errorBack.message, errorBack.uid, errorBack.errorCode));

		Email email = new Email();
		email.address = "a@b.c";
		// The value type is generic, so the item serializer is built around EmailGwtSerDer.
		// Checking itemBack.value.address proves that the nested object was written and read
		// through it.
		ItemContainerValue<Email> item = new ItemContainerValue<>();
		item.containerUid = "box";
		item.value = email;
		item.uid = "i1";
		item.version = 42L;
		item.displayName = "Item";
		item.externalId = "ext";
		item.createdBy = "me";
		item.updatedBy = "you";
		// The dates are epoch milliseconds. assertEquals compares them with freshly built Dates,
		// so it checks the value and not the identity.
		item.created = new Date(1000L);
		item.updated = new Date(2000L);
		ItemContainerValue<Email> itemBack = ApiGwtTest.roundTrip(new ItemContainerValueGwtSerDer<>(new EmailGwtSerDer()), item);
		assertEquals(Arrays.<Object>asList("box", "a@b.c", "i1", 42L, "Item", "ext", "me", "you", new Date(1000L),
				new Date(2000L)),
				Arrays.<Object>asList(itemBack.containerUid, itemBack.value.address, itemBack.uid, itemBack.version,
						itemBack.displayName, itemBack.externalId, itemBack.createdBy, itemBack.updatedBy,
						itemBack.created, itemBack.updated));

		ItemValue<String> value = new ItemValue<>();
		value.value = "payload";
		value.uid = "v1";
		value.internalId = 7L;
		value.version = 3L;
		value.displayName = "Value";
		value.externalId = "x";
		value.createdBy = "a";
		value.updatedBy = "b";
		value.created = new Date(3000L);
		value.updated = new Date(4000L);
		// Two flags are given in this order so that the check shows list order survives the round
		// trip: [Seen, Deleted] must not come back as [Deleted, Seen].
		value.flags = Arrays.asList(ItemFlag.Seen, ItemFlag.Deleted);
		ItemValue<String> valueBack = ApiGwtTest.roundTrip(new ItemValueGwtSerDer<>(GwtSerDerUtils.STRING), value);
		assertEquals(Arrays.<Object>asList("payload", "v1", 7L, 3L, "Value", "x", "a", "b", new Date(3000L),
				new Date(4000L), Arrays.asList(ItemFlag.Seen, ItemFlag.Deleted)),
				Arrays.<Object>asList(valueBack.value, valueBack.uid, valueBack.internalId, valueBack.version,
						valueBack.displayName, valueBack.externalId, valueBack.createdBy, valueBack.updatedBy,
						valueBack.created, valueBack.updated, valueBack.flags));

		ItemVersion version = new ItemVersion();
		version.id = 9L;
		version.version = 10L;
		version.timestamp = new Date(5000L);
		ItemVersion versionBack = ApiGwtTest.roundTrip(new ItemVersionGwtSerDer(), version);
		assertEquals(Arrays.<Object>asList(9L, 10L, new Date(5000L)),
				Arrays.<Object>asList(versionBack.id, versionBack.version, versionBack.timestamp));

		SortDescriptor.Field field = new SortDescriptor.Field();
		field.column = "name";
		field.dir = SortDescriptor.Direction.Desc;
		SortDescriptor.Field fieldBack = ApiGwtTest.roundTrip(new SortDescriptorFieldGwtSerDer(), field);
		assertEquals("name", fieldBack.column);
		assertEquals(SortDescriptor.Direction.Desc, fieldBack.dir);

		// Every enum serializer goes through the same name-and-null checks, using all constants of
		// its enum.
		assertEnumSerDer(new ItemFlagGwtSerDer(), ItemFlag.values());
		assertEnumSerDer(new CountFastPathGwtSerDer(), CountFastPath.values());
		assertEnumSerDer(new FlagModeGwtSerDer(), FlagMode.values());
		assertEnumSerDer(new SortDescriptorDirectionGwtSerDer(), SortDescriptor.Direction.values());
	}

	public void testServerJson() {
		// internalId 12 must come back as Long 12, and created 1700000000000 as the Date for that
		// millisecond. The value object carries an isDefault key that the round trip above never
		// set.
		ItemValue<Email> value = new ItemValueGwtSerDer<>(new EmailGwtSerDer()).deserialize(JSONParser.parseStrict(
				"{\"uid\":\"u\",\"internalId\":12,\"version\":4,\"created\":1700000000000,\"flags\":[\"Seen\"],"
						+ "\"value\":{\"address\":\"a@b.c\",\"isDefault\":true}}"));
		assertEquals("u", value.uid);
		assertEquals(Long.valueOf(12), value.internalId);
		assertEquals(new Date(1700000000000L), value.created);
		// The JSON text has no "updated" key, so the field stays null rather than taking a
		// default.
		assertNull(value.updated);
		assertEquals(Arrays.asList(ItemFlag.Seen), value.flags);
		assertEquals(Boolean.TRUE, value.value.isDefault);

		ContainerUpdatesResult.InError error = new ContainerUpdatesResultInErrorGwtSerDer()
				.deserialize(JSONParser.parseStrict("{\"uid\":\"x\",\"errorCode\":\"UNKNOWN\",\"message\":\"m\"}"));
		assertEquals(ErrorCode.UNKNOWN, error.errorCode);
		SortDescriptor.Field field = new SortDescriptorFieldGwtSerDer()
				.deserialize(JSONParser.parseStrict("{\"column\":\"date\",\"dir\":\"Asc\"}"));
		assertEquals(SortDescriptor.Direction.Asc, field.dir);
	}

	public void testNullsShapesAndIgnoredProperties() {
		ItemVersionGwtSerDer serder = new ItemVersionGwtSerDer();
		assertNull(serder.deserialize(null));
		assertNull(serder.serialize(null));
		// A JSON number where an object is expected gives null instead of an exception. The next
		// two lines show the same for an array and for a string.
		assertNull(serder.deserialize(new JSONNumber(1)));
		assertNull(new ItemValueGwtSerDer<>(GwtSerDerUtils.STRING).deserialize(JSONParser.parseStrict("[]")));
		assertNull(new ContainerUpdatesResultInErrorGwtSerDer().deserialize(JSONParser.parseStrict("\"x\"")));

		ItemValueGwtSerDer<String> values = new ItemValueGwtSerDer<>(GwtSerDerUtils.STRING);
		// The test adds names to the set this method returns and then passes that same set to
		// serializeTo and deserializeTo.
		Set<String> ignored = values.propertiesToIgnore();
		ignored.add("version");
		ignored.add("flags");
		ItemValue<String> value = new ItemValue<>();
		value.uid = "u";
		value.version = 5L;
		JSONObject written = new JSONObject();
		// serializeTo writes into the given JSONObject and leaves out every name in the set. uid
		// is written while version and flags are left out, even though version holds 5.
		values.serializeTo(value, written, ignored);
		assertFalse(written.containsKey("version"));
		assertFalse(written.containsKey("flags"));
		assertTrue(written.containsKey("uid"));

		ItemValue<String> target = new ItemValue<>();
		target.version = 1L;
		target.flags = Arrays.asList(ItemFlag.Seen);
		// deserializeTo fills an existing object. The ignored keys keep their earlier values
		// (version 1, flags [Seen]) even though the JSON carries 9 and [Deleted]; uid is not in
		// the set and is overwritten with "new".
		values.deserializeTo(target,
				JSONParser.parseStrict("{\"uid\":\"new\",\"version\":9,\"flags\":[\"Deleted\"]}").isObject(), ignored);
		assertEquals("new", target.uid);
		assertEquals(Long.valueOf(1), target.version);
		assertEquals(Arrays.asList(ItemFlag.Seen), target.flags);
	}
}
