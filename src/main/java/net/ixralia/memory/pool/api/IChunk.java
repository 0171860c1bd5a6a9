/*
 * A sized, releasable chunk that is read through a Netty ByteBuf or an InputStream.
 */
package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;

public interface IChunk {

	public void release();

	public boolean isReleased();

	public ByteBuf openBuffer();

	public InputStream openStream(boolean releaseOnClose);

	public int getSize();

}
