/*
 * Adapts the callback-style ITaskAsync calls into methods that return a CompletableFuture. Each
 * method creates an uncompleted future and wraps it in an AsyncHandler that completes it on
 * success or completes it exceptionally on failure. It passes that handler to the wrapped
 * implementation and returns the future straight away. The future settles whenever the
 * implementation calls the handler.
 */
package net.ixralia.core.task.api.gwt.endpoint;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.api.Stream;
import net.ixralia.core.task.api.ITaskAsync;
import net.ixralia.core.task.api.ITaskPromise;
import net.ixralia.core.task.api.TaskStatus;

public class TaskEndpointPromise implements ITaskPromise {

	/**
	 * The callback implementation that all three methods delegate to; it is the only state held.
	 */
	private ITaskAsync impl;

	public TaskEndpointPromise(ITaskAsync impl) {
		this.impl = impl;
	}

	@Override
	public CompletableFuture<List<String>> getCurrentLogs(Integer offset) {
		CompletableFuture<List<String>> ret = new CompletableFuture<>();
		AsyncHandler<List<String>> handler = new AsyncHandler<List<String>>() {
			public void success(List<String> value) {
				ret.complete(value);
			}

			public void failure(Throwable e) {
				ret.completeExceptionally(e);
			}
		};
		// If impl calls the handler synchronously, the returned future is already complete;
		// otherwise the caller waits on it.
		impl.getCurrentLogs(offset, handler);
		return ret;
	}

	@Override
	public CompletableFuture<Stream> log() {
		CompletableFuture<Stream> ret = new CompletableFuture<>();
		AsyncHandler<Stream> handler = new AsyncHandler<Stream>() {
			public void success(Stream value) {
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
	public CompletableFuture<TaskStatus> status() {
		CompletableFuture<TaskStatus> ret = new CompletableFuture<>();
		AsyncHandler<TaskStatus> handler = new AsyncHandler<TaskStatus>() {
			public void success(TaskStatus value) {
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
