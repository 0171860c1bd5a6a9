package net.ixralia.core.rest.http.jdk;

import java.net.http.HttpRequest;
import java.util.function.Supplier;

import net.ixralia.core.api.Stream;

/**
 * Upload side of {@link Stream}: a body supplied later, at send time.
 */
record RequestStream(Supplier<HttpRequest.BodyPublisher> publisher) implements Stream {
}
