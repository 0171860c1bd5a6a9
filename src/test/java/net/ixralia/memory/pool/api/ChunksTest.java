/*
 * Tests the memory pool chunk types. VerySmallChunk is a fixed-capacity buffer.
 * CompositeWritableChunk spreads appended bytes over sub-chunks made by a factory, and
 * ChunkByteBufInputStream reads a chunk's buffer. bytes(from, len) builds consecutive byte values,
 * for example bytes(3, 2) = {3, 4}, so any change in order or content shows up in the array
 * compares.
 */
package net.ixralia.memory.pool.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ChunksTest {

	private static byte[] bytes(int from, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (from + i);
		}
		return b;
	}

	@Test
	public void verySmallChunk() throws Exception {
		// Capacity 8. Appends of 3, 2 and 2 bytes from a byte[], a ByteBuffer and a ByteBuf give
		// size 7 with 1 byte free, so the next 2-byte append overflows. truncate brings size back
		// to 0 and free space to 8. After release, opening a buffer or a stream throws
		// IllegalStateException.
		VerySmallChunk chunk = new VerySmallChunk(8);
		chunk.append(bytes(0, 3));
		chunk.append(ByteBuffer.wrap(bytes(3, 2)));
		chunk.append(Unpooled.wrappedBuffer(bytes(5, 2)));
		assertEquals(7, chunk.getSize());
		assertEquals(1, chunk.getAvailable());
		assertArrayEquals(bytes(0, 7), ByteBufUtil.getBytes(chunk.openBuffer()));
		try (InputStream in = chunk.openStream(true)) {
			assertArrayEquals(bytes(0, 7), in.readAllBytes());
		}
		assertThrows(IndexOutOfBoundsException.class, () -> chunk.append(bytes(0, 2)));
		chunk.truncate();
		assertEquals(0, chunk.getSize());
		assertEquals(8, chunk.getAvailable());
		chunk.release();
		assertTrue(chunk.isReleased());
		assertThrows(IllegalStateException.class, chunk::openBuffer);
		assertThrows(IllegalStateException.class, () -> chunk.openStream(false));
	}

	@Test
	public void compositeChunk() throws Exception {
		List<VerySmallChunk> subs = new ArrayList<>();
		// Total capacity 10, with sub-chunks of at most 4. The factory is therefore asked for 4, 4
		// and finally the remaining 2. A 2-byte append at size 9 would pass 10, so it throws
		// IllegalArgumentException and leaves the size at 9.
		CompositeWritableChunk chunk = new CompositeWritableChunk(10, 4, size -> {
			VerySmallChunk sub = new VerySmallChunk(size);
			subs.add(sub);
			return sub;
		});
		chunk.append(bytes(0, 5));
		chunk.append(ByteBuffer.wrap(bytes(5, 2)));
		try (OutputStream out = chunk.appendStream()) {
			out.write(7);
			out.write(bytes(8, 1));
		}
		assertThrows(IllegalArgumentException.class, () -> chunk.append(bytes(0, 2)));
		assertEquals(9, chunk.getSize());
		chunk.append(bytes(9, 1));
		// Each sub-chunk's capacity is its position plus its free space.
		assertEquals(List.of(4, 4, 2), subs.stream().map(s -> s.getPosition() + s.getAvailable()).toList());
		assertArrayEquals(bytes(0, 10), ByteBufUtil.getBytes(chunk.openBuffer()));
		try (InputStream in = chunk.openStream(false)) {
			assertArrayEquals(bytes(0, 10), in.readAllBytes());
		}

		// releaseConsumed(7) frees only the sub-chunks lying wholly in bytes 0 to 6. The first one
		// (0 to 3) is freed, and the second (4 to 7) is kept because byte 7 is not consumed.
		chunk.releaseConsumed(7);
		assertEquals(List.of(true, false, false), subs.stream().map(VerySmallChunk::isReleased).toList());
		// the view starts at the first sub-chunk still held
		assertArrayEquals(bytes(4, 6), ByteBufUtil.getBytes(chunk.openBuffer()));
		chunk.release();
		// A second release is accepted without error. After release, every sub-chunk is released
		// too.
		chunk.release();
		assertTrue(chunk.isReleased());
		assertTrue(subs.stream().allMatch(VerySmallChunk::isReleased));
		assertThrows(IllegalStateException.class, chunk::openBuffer);
	}

	@Test
	public void compositeChunkRefusesASecondWriter() throws Exception {
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		// The factory blocks until done is counted down, so the first append is still running
		// while the test thread tries its own. The second writer fails at once with
		// IllegalStateException instead of waiting. The final size of 5 shows that only the first
		// append took effect.
		CompositeWritableChunk chunk = new CompositeWritableChunk(100, 10, size -> {
			writing.countDown();
			try {
				done.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return new VerySmallChunk(size);
		});
		CompletableFuture<Void> first = CompletableFuture.runAsync(() -> chunk.append(bytes(0, 5)));
		writing.await();
		assertThrows(IllegalStateException.class, () -> chunk.append(bytes(0, 5)));
		done.countDown();
		first.join();
		assertEquals(5, chunk.getSize());
	}

	@Test
	public void chunkByteBufInputStreamReleasesTheChunkWhenAsked() throws Exception {
		VerySmallChunk chunk = new VerySmallChunk(4);
		chunk.append(bytes(1, 3));
		ByteBuf buf = chunk.openBuffer();
		try (InputStream in = new ChunkByteBufInputStream(chunk, buf, false, false)) {
			assertArrayEquals(bytes(1, 3), in.readAllBytes());
		}
		assertFalse(chunk.isReleased());
		// When the last constructor flag is false, closing the stream leaves the chunk held. When
		// it is true, closing releases the chunk.
		new ChunkByteBufInputStream(chunk, chunk.openBuffer(), false, true).close();
		assertTrue(chunk.isReleased());
	}
}
