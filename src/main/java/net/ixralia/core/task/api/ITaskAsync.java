/*
 * Declares three task calls whose results go to an AsyncHandler instead of being returned;
 * ITaskPromise offers the same calls as futures.
 */
package net.ixralia.core.task.api;

import java.util.List;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.api.Stream;

/**
 * Task API with callbacks.
 */
public interface ITaskAsync {

	public void getCurrentLogs(Integer offset, AsyncHandler<List<String>> callback);

	public void log(AsyncHandler<Stream> callback);

	public void status(AsyncHandler<TaskStatus> callback);

}
