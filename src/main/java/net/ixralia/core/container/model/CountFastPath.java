/*
 * A two-state switch with ENABLED and DISABLED constants.
 */
package net.ixralia.core.container.model;

public enum CountFastPath {
	ENABLED, DISABLED
}
