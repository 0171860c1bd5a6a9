/*
 * Declares the same three task calls as ITaskAsync, each returning a CompletableFuture that
 * completes with the result.
 */
package net.ixralia.core.task.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.ixralia.core.api.Stream;

/**
 * Task API with futures.
 */
public interface ITaskPromise {

	public CompletableFuture<List<String>> getCurrentLogs(Integer offset);

	public CompletableFuture<Stream> log();

	public CompletableFuture<TaskStatus> status();

}
