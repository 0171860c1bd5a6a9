/*
 * Supplies the keydb host; availability is true unless an implementation overrides it.
 */
package net.ixralia.keydb.common;

public interface IKeydbBootstrap {

	public String keydbHost();

	default boolean isAvailable() {
		return true;
	}

}
