/*
 * Two error codes, one of which ContainerUpdatesResult.InError holds in its errorCode field.
 */
package net.ixralia.core.api.fault;

public enum ErrorCode {
	UNKNOWN, NOT_FOUND
}
