package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Heap-backed chunk with a fixed capacity. Release only flags it, and the backing buffer is left
 * to the GC.
 */
public class VerySmallChunk implements IWritableChunk {

	private final ByteBuf wrapped;
	private final AtomicBoolean released = new AtomicBoolean(false);

	public VerySmallChunk(int len) {
		// Max capacity equals len, so writing past len throws instead of growing the buffer.
		wrapped = Unpooled.buffer(len, len);
	}

	@Override
	public void release() {
		// Heap-backed: release only marks the chunk dead, the GC reclaims the
		// backing ByteBuf once the last reference goes away.
		released.set(true);
	}

	@Override
	public boolean isReleased() {
		return released.get();
	}

	// shared backing storage, exposed as a read-only view
	@Override
	public ByteBuf openBuffer() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		// The duplicate shares bytes and refcount but keeps its own indices, so readers never move
		// wrapped's writer index.
		return wrapped.duplicate().asReadOnly();
	}

	@Override
	public InputStream openStream(boolean releaseOnClose) {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
		// Don't ask ByteBufInputStream to release: the underlying buffer is a duplicate
		// of `wrapped`, dropping its refcount would drop ours too. Chunk release is an
		// explicit IChunk.release() call. Ignore the caller's flag.
		return new ByteBufInputStream(wrapped.duplicate(), false);
	}

	@Override
	public int getSize() {
		// wrapped's reader index stays at 0 because clear resets it, so this equals the bytes
		// written.
		return wrapped.readableBytes();
	}

	@Override
	public void append(byte[] data) {
		wrapped.writeBytes(data);
	}

	@Override
	public void append(byte[] data, int offset, int length) {
		wrapped.writeBytes(data, offset, length);
	}

	@Override
	public void append(ByteBuffer data) {
		wrapped.writeBytes(data);
	}

	@Override
	public int getPosition() {
		return wrapped.writerIndex();
	}

	@Override
	public int getAvailable() {
		return wrapped.capacity() - wrapped.writerIndex();
	}

	@Override
	public OutputStream appendStream() {
		// The false flag means closing the stream leaves wrapped unreleased.
		return new ByteBufOutputStream(wrapped, false);
	}

	@Override
	public void truncate() {
		// clear resets both indices without zeroing bytes, and the capacity stays the same.
		wrapped.clear();
	}

	@Override
	public String toString() {
		return "SmallChunk{" + wrapped + '}';
	}
}
