/*
 * Provides GwtSerDer instances for strings, booleans, numbers, dates and streams, plus wrappers
 * for lists and sets, all working on GWT JSON values. Each serder maps a null Java value to a null
 * JSON value, and most read a null or wrongly typed JSON value back as null. INT, LONG and DATE
 * build on DOUBLE, so every number passes through a double. The list and set serders share
 * CollectionSerDer, which walks a JSONArray and hands each element to the element serder.
 */
package net.ixralia.core.commons.gwt;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.ixralia.core.api.Stream;

/**
 * Serders of the plain types and collections. Dates travel as milliseconds since the epoch.
 */
public class GwtSerDerUtils {

	private GwtSerDerUtils() {
	}

	public static final GwtSerDer<String> STRING = new GwtSerDer<String>() {

		@Override
		public String deserialize(JSONValue v) {
			// isString returns null for any other JSON type, so a number or an object reads as
			// null rather than failing.
			JSONString s = v == null ? null : v.isString();
			return s == null ? null : s.stringValue();
		}

		@Override
		public JSONValue serialize(String o) {
			return o == null ? null : new JSONString(o);
		}
	};

	public static final GwtSerDer<Boolean> BOOLEAN = new GwtSerDer<Boolean>() {

		@Override
		public Boolean deserialize(JSONValue v) {
			JSONBoolean b = v == null ? null : v.isBoolean();
			return b == null ? null : b.booleanValue();
		}

		@Override
		public JSONValue serialize(Boolean o) {
			return o == null ? null : JSONBoolean.getInstance(o);
		}
	};

	public static final GwtSerDer<Double> DOUBLE = new GwtSerDer<Double>() {

		@Override
		public Double deserialize(JSONValue v) {
			JSONNumber n = v == null ? null : v.isNumber();
			return n == null ? null : n.doubleValue();
		}

		@Override
		public JSONValue serialize(Double o) {
			return o == null ? null : new JSONNumber(o);
		}
	};

	public static final GwtSerDer<Integer> INT = new GwtSerDer<Integer>() {

		@Override
		public Integer deserialize(JSONValue v) {
			Double d = DOUBLE.deserialize(v);
			// intValue truncates toward zero, so 2.9 reads as 2 and -2.9 as -2. Values beyond the
			// int range clamp to Integer.MAX_VALUE or MIN_VALUE.
			return d == null ? null : d.intValue();
		}

		@Override
		public JSONValue serialize(Integer o) {
			// The int widens to a double in the JSONNumber constructor without loss.
			return o == null ? null : new JSONNumber(o);
		}
	};

	public static final GwtSerDer<Long> LONG = new GwtSerDer<Long>() {

		@Override
		public Long deserialize(JSONValue v) {
			Double d = DOUBLE.deserialize(v);
			// Going through a double loses precision above 2^53, so 9007199254740993 reads back as
			// 9007199254740992.
			return d == null ? null : d.longValue();
		}

		@Override
		public JSONValue serialize(Long o) {
			// The long is widened to a double here too, with the same loss above 2^53.
			return o == null ? null : new JSONNumber(o);
		}
	};

	public static final GwtSerDer<Date> DATE = new GwtSerDer<Date>() {

		@Override
		public Date deserialize(JSONValue v) {
			Long time = LONG.deserialize(v);
			return time == null ? null : new Date(time);
		}

		@Override
		public JSONValue serialize(Date o) {
			// Example: a Date 1500 ms after the epoch becomes the number 1500, which deserialize
			// turns back into the same instant through LONG.
			return o == null ? null : new JSONNumber(o.getTime());
		}
	};

	/**
	 * A {@link Stream} carrying the JSON value it was read from.
	 */
	public static class JsonStream implements Stream {

		/**
		 * Kept as read, so that serialize can return the same JSON value.
		 */
		private final JSONValue value;

		public JsonStream(JSONValue value) {
			this.value = value;
		}
	}

	public static final GwtSerDer<Stream> STREAM = new GwtSerDer<Stream>() {

		@Override
		public Stream deserialize(JSONValue v) {
			return v == null ? null : new JsonStream(v);
		}

		@Override
		public JSONValue serialize(Stream o) {
			// The cast means only JsonStream instances can be serialized; any other Stream
			// implementation throws ClassCastException.
			return o == null ? null : ((JsonStream) o).value;
		}
	};

	/**
	 * A JSON array whose elements go through the element serder.
	 */
	public static class CollectionSerDer<T> implements GwtSerDer<Collection<T>> {

		private final GwtSerDer<T> elements;

		public CollectionSerDer(GwtSerDer<T> elements) {
			this.elements = elements;
		}

		protected Collection<T> deserializeTo(JSONValue v, Collection<T> target) {
			// A value that is not an array yields null rather than an empty collection, so callers
			// can tell an absent value from an empty one.
			JSONArray array = v == null ? null : v.isArray();
			if (array == null) {
				return null;
			}
			for (int i = 0; i < array.size(); i++) {
				// Elements are added in array order, and a null from the element serder is added
				// as null.
				target.add(elements.deserialize(array.get(i)));
			}
			return target;
		}

		@Override
		public Collection<T> deserialize(JSONValue v) {
			return deserializeTo(v, new ArrayList<T>());
		}

		@Override
		public JSONValue serialize(Collection<T> o) {
			if (o == null) {
				return null;
			}
			JSONArray array = new JSONArray();
			int i = 0;
			for (T element : o) {
				JSONValue value = elements.serialize(element);
				// Setting at a running index appends in the iteration order of the source
				// collection.
				array.set(i++, value);
			}
			return array;
		}
	}

	public static class ListSerDer<T> implements GwtSerDer<List<T>> {

		private final CollectionSerDer<T> collection;

		public ListSerDer(GwtSerDer<T> elements) {
			this.collection = new CollectionSerDer<>(elements);
		}

		@Override
		public List<T> deserialize(JSONValue v) {
			// The cast holds because deserializeTo returns the ArrayList it was given, or null.
			return (List<T>) collection.deserializeTo(v, new ArrayList<T>());
		}

		@Override
		public JSONValue serialize(List<T> o) {
			return collection.serialize(o);
		}
	}

	public static class SetSerDer<T> implements GwtSerDer<Set<T>> {

		private final CollectionSerDer<T> collection;

		public SetSerDer(GwtSerDer<T> elements) {
			this.collection = new CollectionSerDer<>(elements);
		}

		@Override
		public Set<T> deserialize(JSONValue v) {
			// A LinkedHashSet keeps first-seen order and drops equal duplicates, so the array [a,
			// b, a] reads as the set {a, b}.
			return (Set<T>) collection.deserializeTo(v, new LinkedHashSet<T>());
		}

		@Override
		public JSONValue serialize(Set<T> o) {
			return collection.serialize(o);
		}
	}

	/**
	 * The constant that the JSON string names; null when the value is not a string.
	 */
	public static <E extends Enum<E>> E deserializeEnum(Class<E> type, JSONValue v) {
		String name = STRING.deserialize(v);
		// Enum.valueOf throws IllegalArgumentException when the string names no constant of the
		// type; only a missing or non-string value gives null.
		return name == null ? null : Enum.valueOf(type, name);
	}

}
