/*
 * Lettuce codec that stores string keys and Vert.x JsonObject values as UTF-8 text.
 */
package net.ixralia.keydb.common;

import io.lettuce.core.codec.RedisCodec;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JsonRedisCodec implements RedisCodec<String, JsonObject> {

	private Charset charset = StandardCharsets.UTF_8;

	@Override
	public ByteBuffer encodeValue(JsonObject value) {
		// Values are stored as their compact JSON encoding.
		return ByteBuffer.wrap(value.encode().getBytes(charset));
	}

	@Override
	public ByteBuffer encodeKey(String key) {
		return ByteBuffer.wrap(key.getBytes(charset));
	}

	@Override
	public JsonObject decodeValue(ByteBuffer value) {
		// Decoding consumes the buffer's remaining bytes and parses them as one JSON object.
		return new JsonObject(charset.decode(value).toString());
	}

	@Override
	public String decodeKey(ByteBuffer key) {
		return charset.decode(key).toString();
	}

}
