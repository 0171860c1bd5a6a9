package net.ixralia.core.task.api.gwt.endpoint;

import net.ixralia.core.api.Stream;
import net.ixralia.core.task.api.ITaskAsync;
import net.ixralia.core.task.api.ITaskPromise;

/**
 * Adapts the callback-style ITaskAsync to CompletableFuture results. Every method forwards to the
 * wrapped endpoint and returns at once.
 */
public class TaskEndpointPromise implements ITaskPromise {

	private ITaskAsync impl;

	public TaskEndpointPromise(ITaskAsync impl) {
		this.impl = impl;
	}

	@Override
	public java.util.concurrent.CompletableFuture<java.util.List<java.lang.String>> getCurrentLogs(
			java.lang.Integer arg0) {
		// Each call gets a fresh future. It stays pending until impl invokes the handler, and the
		// first success or failure settles it.
		java.util.concurrent.CompletableFuture<java.util.List<java.lang.String>> ret = new java.util.concurrent.CompletableFuture<>();
		net.ixralia.core.api.AsyncHandler<java.util.List<java.lang.String>> handler = new net.ixralia.core.api.AsyncHandler<java.util.List<java.lang.String>>() {
			public void success(java.util.List<java.lang.String> value) {
				ret.complete(value);
			}

			public void failure(Throwable e) {
				// Errors surface as exceptional completion, so callers see them through
				// exceptionally or join, not as an exception thrown here.
				ret.completeExceptionally(e);
			}
		};
		impl.getCurrentLogs(arg0, handler);
		return ret;
	}

	@Override
	public java.util.concurrent.CompletableFuture<Stream> log() {
		java.util.concurrent.CompletableFuture<net.ixralia.core.api.Stream> ret = new java.util.concurrent.CompletableFuture<>();
		net.ixralia.core.api.AsyncHandler<net.ixralia.core.api.Stream> handler = new net.ixralia.core.api.AsyncHandler<net.ixralia.core.api.Stream>() {
			public void success(net.ixralia.core.api.Stream value) {
				ret.complete(value);
			}

			public void failure(Throwable e) {
				ret.completeExceptionally(e);
			}
		};
		impl.log(handler);
		return ret;
	}

	@Override
	public java.util.concurrent.CompletableFuture<net.ixralia.core.task.api.TaskStatus> status() {
		java.util.concurrent.CompletableFuture<net.ixralia.core.task.api.TaskStatus> ret = new java.util.concurrent.CompletableFuture<>();
		net.ixralia.core.api.AsyncHandler<net.ixralia.core.task.api.TaskStatus> handler = new net.ixralia.core.api.AsyncHandler<net.ixralia.core.task.api.TaskStatus>() {
			public void success(net.ixralia.core.task.api.TaskStatus value) {
				ret.complete(value);
			}

			public void failure(Throwable e) {
				ret.completeExceptionally(e);
			}
		};
		impl.status(handler);
		return ret;
	}

}
