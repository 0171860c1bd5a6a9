/*
 * An outer class with no fields of its own; its nested InError holds a message, a uid and an
 * ErrorCode.
 */
package net.ixralia.core.container.model;

import net.ixralia.core.api.fault.ErrorCode;

public class ContainerUpdatesResult {

	public static class InError {

		public String message;
		public String uid;
		public ErrorCode errorCode;

		public InError() {
		}

	}

	public ContainerUpdatesResult() {
	}

}
