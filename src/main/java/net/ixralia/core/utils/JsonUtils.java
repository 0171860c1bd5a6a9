/*
 * Wraps one shared Jackson ObjectMapper in typed readers and writers, which rethrow checked
 * processing errors as UncheckedIOException. The mapper ignores unknown properties, so extra
 * fields in input JSON are skipped rather than rejected.
 */
package net.ixralia.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.UncheckedIOException;

/**
 * JSON readers and writers for a given class.
 */
public class JsonUtils {

	/**
	 * Shared by every reader and writer handed out; Jackson's ObjectReader and ObjectWriter are
	 * immutable, so they can be reused across threads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	private JsonUtils() {
	}

	public static class ValueReader<T> {
		private final ObjectReader reader;

		private ValueReader(ObjectReader reader) {
			this.reader = reader;
		}

		public T read(String json) {
			try {
				return reader.readValue(json);
			} catch (JsonProcessingException e) {
				// Rethrown unchecked so callers need no try block; the original exception is kept
				// as the cause.
				throw new UncheckedIOException(e);
			}
		}
	}

	public static class ValueWriter {
		private final ObjectWriter writer;

		private ValueWriter(ObjectWriter writer) {
			this.writer = writer;
		}

		public byte[] write(Object value) {
			try {
				// writeValueAsBytes encodes the JSON as UTF-8.
				return writer.writeValueAsBytes(value);
			} catch (JsonProcessingException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static <T> ValueReader<T> reader(Class<T> cls) {
		return new ValueReader<>(MAPPER.readerFor(cls));
	}

	public static ValueWriter writer(Class<?> cls) {
		return new ValueWriter(MAPPER.writerFor(cls));
	}

}
