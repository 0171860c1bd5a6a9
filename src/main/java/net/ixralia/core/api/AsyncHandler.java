package net.ixralia.core.api;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface AsyncHandler<T> {

	public void success(T value);

	public void failure(Throwable e);

}
