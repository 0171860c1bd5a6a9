/*
 * Pairs a list of values of T with a separate Long total; neither is set by default.
 */
package net.ixralia.core.api;

import java.util.List;

public class ListResult<T> {

	public List<T> values;
	public Long total;

	public ListResult() {
	}

}
