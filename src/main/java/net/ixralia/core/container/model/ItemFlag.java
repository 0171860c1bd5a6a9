/*
 * Two item flags; ItemValue keeps a collection of them and ItemFlagGwtSerDer writes each by name.
 */
package net.ixralia.core.container.model;

public enum ItemFlag {
	Seen, Deleted
}
