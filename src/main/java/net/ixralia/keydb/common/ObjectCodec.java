/*
 * Lettuce codec for UTF-8 string keys and values of a single class, converted to and from JSON by
 * a reader and writer built for that class.
 */
package net.ixralia.keydb.common;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.ixralia.core.utils.JsonUtils;

public class ObjectCodec<T> implements RedisCodec<String, T> {

	private Charset charset = StandardCharsets.UTF_8;
	private StringCodec utf8Codec = StringCodec.UTF8;

	private JsonUtils.ValueReader<T> jsonReader;
	private JsonUtils.ValueWriter jsonWriter;

	/**
	 * The reader and writer are built once per codec, so one instance serves every value of cls.
	 */
	public ObjectCodec(Class<T> cls) {
		jsonWriter = JsonUtils.writer(cls);
		jsonReader = JsonUtils.reader(cls);
	}

	@Override
	public String decodeKey(ByteBuffer bytes) {
		return utf8Codec.decodeKey(bytes);
	}

	@Override
	public T decodeValue(ByteBuffer bytes) {
		// The bytes are decoded as UTF-8 text before the JSON reader parses them.
		return jsonReader.read(charset.decode(bytes).toString());
	}

	@Override
	public ByteBuffer encodeKey(String key) {
		return utf8Codec.encodeKey(key);
	}

	@Override
	public ByteBuffer encodeValue(T value) {
		return ByteBuffer.wrap(jsonWriter.write(value));
	}

}
