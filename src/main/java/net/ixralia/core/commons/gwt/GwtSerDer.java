package net.ixralia.core.commons.gwt;

import com.google.gwt.json.client.JSONValue;

/**
 * Turns values of T into GWT JSON values and back. A Java null and a JSON null or absent value
 * stand for each other.
 */
public interface GwtSerDer<T> {

	public T deserialize(JSONValue v);

	public JSONValue serialize(T o);

}
