package net.ixralia.core.api;

/**
 * A streamed body of an API call.
 */
public interface Stream {
}
