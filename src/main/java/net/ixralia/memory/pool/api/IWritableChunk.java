package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface IWritableChunk extends IChunk {

	public void append(byte[] data);

	public void append(byte[] data, int offset, int length);

	public void append(ByteBuffer data);

	/**
	 * Append from a Netty {@link ByteBuf} through an NIO view obtained with
	 * {@link ByteBuf#nioBuffer()}.
	 */
	public default void append(ByteBuf buf) {
		// Only the readable bytes of buf are appended. nioBuffer has its own position, so buf's
		// reader and writer indices stay unchanged.
		append(buf.nioBuffer());
	}

	public int getPosition();

	public int getAvailable();

	public OutputStream appendStream();

	public void truncate();

	/**
	 * @deprecated default is a no-op.
	 */
	@Deprecated
	public default void tryCompact() {
		// no-op
	}

	/**
	 * Required to release composite chunk internal data
	 */
	public default void releaseConsumed(int bytesConsumed) {
		// nothing to do here
	}
}
