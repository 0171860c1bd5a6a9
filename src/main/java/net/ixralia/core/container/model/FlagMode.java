/*
 * Two modes, ALL and ANY, with no behavior attached here.
 */
package net.ixralia.core.container.model;

public enum FlagMode {
	ALL, ANY
}
