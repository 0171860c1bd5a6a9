/*
 * Reads a Netty ByteBuf as an InputStream while holding an IChunk; the two constructor flags
 * decide whether closing releases the buffer, the chunk, or both.
 */
package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

public class ChunkByteBufInputStream extends ByteBufInputStream {

	private final IChunk chunk;
	private final boolean releaseChunkOnClose;

	public ChunkByteBufInputStream(IChunk chunk, ByteBuf buffer, boolean releaseBufferOnClose,
			boolean releaseChunkOnClose) {
		super(buffer, releaseBufferOnClose);
		this.releaseChunkOnClose = releaseChunkOnClose;
		this.chunk = chunk;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			if (releaseChunkOnClose) {
				chunk.release();
			}
		}
	}
}
