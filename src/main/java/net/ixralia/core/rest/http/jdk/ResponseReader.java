package net.ixralia.core.rest.http.jdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.ixralia.core.api.Stream;
import net.ixralia.core.api.fault.ErrorCode;
import net.ixralia.core.api.fault.ServerFault;
import net.ixralia.core.utils.JsonUtils;

/**
 * Reads a response into the Java value a call expects. A {@link Stream} return forwards the body
 * unread; anything else buffers it and decodes it — JSON into a structured type, JSON or raw into
 * {@link String} or {@code byte[]}. Void reads the body and discards it.
 */
@FunctionalInterface
interface ResponseReader {

	/**
	 * Returns the decoded value, or null for a void return or an empty body.
	 */
	Object read(HttpResponse<InputStream> response);

	/**
	 * Picks the decoding once per return type, so no per-call type checks are needed.
	 */
	static ResponseReader of(Type returnType) {
		if (returnType == void.class) {
			return response -> {
				// The body is still read to the end and closed, even though nothing is returned.
				body(response);
				return null;
			};
		}
		if (returnType == Stream.class) {
			// The body stays open here; whoever reads the returned stream must close it.
			return ResponseStream::new;
		}
		if (returnType == String.class) {
			return response -> {
				byte[] body = body(response);
				// A JSON body that does not decode to a String, e.g. an object, falls back to its
				// raw UTF-8 text.
				return isJson(response) ? jsonOrRaw(body, String.class, new String(body, StandardCharsets.UTF_8))
						: new String(body, StandardCharsets.UTF_8);
			};
		}
		if (returnType == byte[].class) {
			return response -> {
				byte[] body = body(response);
				// A JSON body that does not decode to byte[] is returned as its raw bytes.
				return isJson(response) ? jsonOrRaw(body, byte[].class, body) : body;
			};
		}
		return response -> json(body(response), returnType);
	}

	/** A {@code List<element>} type, for the deserializer. */
	static Type listOf(Type element) {
		return new ParameterizedType() {
			@Override
			public Type[] getActualTypeArguments() {
				return new Type[] { element };
			}

			@Override
			public Type getRawType() {
				return List.class;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}

			@Override
			public String getTypeName() {
				return "java.util.List<" + element.getTypeName() + ">";
			}
		};
	}

	/** Faults carry their own JSON shape; peel it back to the typed fault it names. */
	static ServerFault fault(HttpResponse<InputStream> response) {
		String body = new String(body(response), StandardCharsets.UTF_8);
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> model = (Map<String, Object>) JsonUtils.read(body, Map.class);
			ServerFault fault = new ServerFault((String) model.get("message"));
			// An unknown code name makes valueOf throw, which lands in the catch below. The whole
			// body then becomes the message.
			if (model.get("errorCode") instanceof String code) {
				fault.setCode(ErrorCode.valueOf(code));
			}
			return fault;
		} catch (RuntimeException notJson) {
			return new ServerFault(body);
		}
	}

	private static boolean isJson(HttpResponse<InputStream> response) {
		// Prefix match, so "application/json; charset=utf-8" counts. The match is case-sensitive
		// and checks only the first header value.
		return response.headers().firstValue("Content-Type").map(contentType -> contentType.startsWith("application/json"))
				.orElse(false);
	}

	private static Object jsonOrRaw(byte[] body, Type type, Object raw) {
		try {
			return json(body, type);
		} catch (ServerFault undecodable) {
			return raw;
		}
	}

	/** An empty body decodes to {@code null}, not to the parser's end-of-input error. */
	private static Object json(byte[] body, Type type) {
		if (body.length == 0) {
			return null;
		}
		try {
			return JsonUtils.read(new String(body, StandardCharsets.UTF_8), type);
		} catch (Exception undecodable) {
			throw new ServerFault(undecodable);
		}
	}

	private static byte[] body(HttpResponse<InputStream> response) {
		try (InputStream in = response.body()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
