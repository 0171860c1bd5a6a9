/*
 * Converts an ItemContainerValue with any payload type T to and from a JSON object. The payload
 * under "value" is delegated to the GwtSerDer given to the constructor, so one class serves every
 * payload type. The other nine keys carry the container and item ids, version, display name,
 * external id, author names, and the created and updated dates, using the shared STRING, LONG and
 * DATE helpers. deserialize and serialize return null for null input, and deserialize also for
 * JSON that is not an object; otherwise they fill a fresh item or object through deserializeTo or
 * serializeTo. The overloads that take a set of names skip listed keys in both directions.
 */
package net.ixralia.core.container.model.gwt.serder;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.HashSet;
import java.util.Set;

import net.ixralia.core.commons.gwt.GwtSerDer;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.core.container.model.ItemContainerValue;

/**
 * T is fixed by valueSerDer, and this class never inspects the payload itself.
 */
public class ItemContainerValueGwtSerDer<T> implements GwtSerDer<ItemContainerValue<T>> {

	/**
	 * Supplies the payload conversion. It is called whenever "value" is not ignored, so in those
	 * calls it must be non-null.
	 */
	private GwtSerDer<T> valueSerDer;

	public ItemContainerValueGwtSerDer(GwtSerDer<T> valueSerDer) {
		this.valueSerDer = valueSerDer;
	}

	/**
	 * isObject returns null for arrays, strings, numbers and JSON null, so all of these become a
	 * null item rather than an error.
	 */
	public ItemContainerValue<T> deserialize(JSONValue value) {
		if (value == null) {
			return null;
		} else {
			JSONObject object = value.isObject();
			if (object == null) {
				return null;
			} else {
				ItemContainerValue<T> item = new ItemContainerValue<T>();
				deserializeTo(item, object);
				return item;
			}
		}
	}

	/**
	 * Fields are read in a fixed sequence, and each read is independent of the others. A key
	 * missing from object is passed on as null to its converter, so for the payload it is
	 * valueSerDer's handling of null that decides what item.value becomes.
	 */
	public void deserializeTo(ItemContainerValue<T> item, JSONObject object) {
		JSONValue containerUid = object.get("containerUid");
		item.containerUid = GwtSerDerUtils.STRING.deserialize(containerUid);

		JSONValue value = object.get("value");
		item.value = valueSerDer.deserialize(value);

		JSONValue uid = object.get("uid");
		item.uid = GwtSerDerUtils.STRING.deserialize(uid);

		JSONValue version = object.get("version");
		item.version = GwtSerDerUtils.LONG.deserialize(version);

		JSONValue displayName = object.get("displayName");
		item.displayName = GwtSerDerUtils.STRING.deserialize(displayName);

		JSONValue externalId = object.get("externalId");
		item.externalId = GwtSerDerUtils.STRING.deserialize(externalId);

		JSONValue createdBy = object.get("createdBy");
		item.createdBy = GwtSerDerUtils.STRING.deserialize(createdBy);

		JSONValue updatedBy = object.get("updatedBy");
		item.updatedBy = GwtSerDerUtils.STRING.deserialize(updatedBy);

		JSONValue created = object.get("created");
		item.created = GwtSerDerUtils.DATE.deserialize(created);

		JSONValue updated = object.get("updated");
		item.updated = GwtSerDerUtils.DATE.deserialize(updated);

	}

	/**
	 * Example: with {"value"}, the payload converter is never called and item.value keeps its
	 * earlier content, while the other nine fields are replaced. This lets a caller fill in only
	 * the metadata.
	 */
	public void deserializeTo(ItemContainerValue<T> item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("containerUid")) {
			JSONValue containerUid = object.get("containerUid");
			item.containerUid = GwtSerDerUtils.STRING.deserialize(containerUid);
		}

		if (!ignoredProperties.contains("value")) {
			JSONValue value = object.get("value");
			item.value = valueSerDer.deserialize(value);
		}

		if (!ignoredProperties.contains("uid")) {
			JSONValue uid = object.get("uid");
			item.uid = GwtSerDerUtils.STRING.deserialize(uid);
		}

		if (!ignoredProperties.contains("version")) {
			JSONValue version = object.get("version");
			item.version = GwtSerDerUtils.LONG.deserialize(version);
		}

		if (!ignoredProperties.contains("displayName")) {
			JSONValue displayName = object.get("displayName");
			item.displayName = GwtSerDerUtils.STRING.deserialize(displayName);
		}

		if (!ignoredProperties.contains("externalId")) {
			JSONValue externalId = object.get("externalId");
			item.externalId = GwtSerDerUtils.STRING.deserialize(externalId);
		}

		if (!ignoredProperties.contains("createdBy")) {
			JSONValue createdBy = object.get("createdBy");
			item.createdBy = GwtSerDerUtils.STRING.deserialize(createdBy);
		}

		if (!ignoredProperties.contains("updatedBy")) {
			JSONValue updatedBy = object.get("updatedBy");
			item.updatedBy = GwtSerDerUtils.STRING.deserialize(updatedBy);
		}

		if (!ignoredProperties.contains("created")) {
			JSONValue created = object.get("created");
			item.created = GwtSerDerUtils.DATE.deserialize(created);
		}

		if (!ignoredProperties.contains("updated")) {
			JSONValue updated = object.get("updated");
			item.updated = GwtSerDerUtils.DATE.deserialize(updated);
		}

	}

	public JSONValue serialize(ItemContainerValue<T> item) {
		if (item == null) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			serializeTo(item, object);
			return object;
		}
	}

	/**
	 * Writes all ten keys, including the payload through valueSerDer. JSONObject.put replaces any
	 * value that object already has under a key.
	 */
	public void serializeTo(ItemContainerValue<T> item, JSONObject object) {
		object.put("containerUid", GwtSerDerUtils.STRING.serialize(item.containerUid));

		object.put("value", valueSerDer.serialize(item.value));

		object.put("uid", GwtSerDerUtils.STRING.serialize(item.uid));

		object.put("version", GwtSerDerUtils.LONG.serialize(item.version));

		object.put("displayName", GwtSerDerUtils.STRING.serialize(item.displayName));

		object.put("externalId", GwtSerDerUtils.STRING.serialize(item.externalId));

		object.put("createdBy", GwtSerDerUtils.STRING.serialize(item.createdBy));

		object.put("updatedBy", GwtSerDerUtils.STRING.serialize(item.updatedBy));

		object.put("created", GwtSerDerUtils.DATE.serialize(item.created));

		object.put("updated", GwtSerDerUtils.DATE.serialize(item.updated));

	}

	/**
	 * Ignored keys are not written. For example, with {"created", "updated"} this writes eight
	 * keys, and object keeps any dates it already had under those two names.
	 */
	public void serializeTo(ItemContainerValue<T> item, JSONObject object, Set<String> ignoredProperties) {
		if (!ignoredProperties.contains("containerUid"))
			object.put("containerUid", GwtSerDerUtils.STRING.serialize(item.containerUid));
		if (!ignoredProperties.contains("value"))
			object.put("value", valueSerDer.serialize(item.value));
		if (!ignoredProperties.contains("uid"))
			object.put("uid", GwtSerDerUtils.STRING.serialize(item.uid));
		if (!ignoredProperties.contains("version"))
			object.put("version", GwtSerDerUtils.LONG.serialize(item.version));
		if (!ignoredProperties.contains("displayName"))
			object.put("displayName", GwtSerDerUtils.STRING.serialize(item.displayName));
		if (!ignoredProperties.contains("externalId"))
			object.put("externalId", GwtSerDerUtils.STRING.serialize(item.externalId));
		if (!ignoredProperties.contains("createdBy"))
			object.put("createdBy", GwtSerDerUtils.STRING.serialize(item.createdBy));
		if (!ignoredProperties.contains("updatedBy"))
			object.put("updatedBy", GwtSerDerUtils.STRING.serialize(item.updatedBy));
		if (!ignoredProperties.contains("created"))
			object.put("created", GwtSerDerUtils.DATE.serialize(item.created));
		if (!ignoredProperties.contains("updated"))
			object.put("updated", GwtSerDerUtils.DATE.serialize(item.updated));

	}

	/**
	 * Returns a new, empty, mutable set each time; no method of this class calls it.
	 */
	public Set<String> propertiesToIgnore() {
		return new HashSet<String>();
	}
}
