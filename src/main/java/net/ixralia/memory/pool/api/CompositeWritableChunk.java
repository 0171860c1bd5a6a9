/*
 * Presents a bounded, append-only byte store built from a growing list of sub-chunks that a
 * caller-supplied allocator creates lazily. Appends fill the last sub-chunk and request another
 * only when it is full, while globalPosition tracks the logical length across all of them. Readers
 * get one read-only Netty view stitched from the sub-chunk buffers. releaseConsumed can free fully
 * read leading sub-chunks early, which moves the view's start. A thread-id slot rejects
 * overlapping writes from different threads, and release frees the remaining sub-chunks once.
 */
package net.ixralia.memory.pool.api;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeWritableChunk implements IWritableChunk {

	private static final Logger logger = LoggerFactory.getLogger(CompositeWritableChunk.class);

	@FunctionalInterface
	public interface SubChunkAllocator {
		/**
		 * Receives subChunkSize, or a smaller final size when maxSize leaves less room; an
		 * IOException here reaches appenders wrapped in UncheckedIOException.
		 */
		IWritableChunk allocate(int size) throws IOException;
	}

	private final int maxSize;
	private final int subChunkSize;
	private final SubChunkAllocator allocator;

	private final List<IWritableChunk> subChunks;
	private final AtomicBoolean released;
	/**
	 * Id of the thread currently inside a write, or 0 when none.
	 */
	private final AtomicLong writerId = new AtomicLong();
	/**
	 * Volatile so getters called from other threads see the latest length.
	 */
	private volatile int globalPosition;
	/**
	 * Leading sub-chunks already freed by releaseConsumed keep null list slots, so loops over live
	 * sub-chunks start at this index.
	 */
	private int releasedSubChunkCount; // A field to track how many have been released.

	public CompositeWritableChunk(int maxSize, int subChunkSize, SubChunkAllocator allocator) {
		this.maxSize = maxSize;
		this.subChunkSize = subChunkSize;
		this.allocator = allocator;
		this.subChunks = new ArrayList<>();
		this.released = new AtomicBoolean(false);
		this.globalPosition = 0;
	}

	/**
	 * Calculates the total space allocated across all sub-chunks, written or not.
	 */
	private int totalAllocated() {
		int numSubChunks = subChunks.size();
		if (numSubChunks == 0) {
			return 0;
		}
		// Capacity of all but the last are subChunkSize. The last one may be partial.
		IWritableChunk last = subChunks.getLast();
		// Capacity of the last sub-chunk is position plus available. With subChunkSize 262144 and
		// a last capacity of 100000 across three sub-chunks, the total is 2*262144+100000 =
		// 624288.
		return (numSubChunks - 1) * subChunkSize + (last.getPosition() + last.getAvailable());
	}

	/**
	 * Gets the current active sub-chunk. If it's full or none exist, allocates a
	 * new one.
	 */
	private IWritableChunk currentSubChunk() {
		if (subChunks.isEmpty()) {
			return allocateNextSubChunk();
		}
		IWritableChunk last = subChunks.getLast();
		// If the last chunk is full, we need a new one.
		if (last.getAvailable() == 0) {
			return allocateNextSubChunk();
		}
		return last;
	}

	/** Allocates a new sub-chunk, respecting maxSize. */
	private IWritableChunk allocateNextSubChunk() {
		// Example: maxSize 600000 with 524288 already allocated leaves 75712, so the final
		// sub-chunk is 75712 bytes rather than 262144.
		int remainingTotalSpace = maxSize - totalAllocated();
		int newChunkSize = Math.min(subChunkSize, remainingTotalSpace);

		// Only reached once maxSize is fully allocated; the up-front check in append normally
		// prevents this.
		if (newChunkSize <= 0) {
			throw new IllegalArgumentException("No more space in composite chunk");
		}

		try {
			IWritableChunk newSubChunk = allocator.allocate(newChunkSize);
			subChunks.add(newSubChunk);
			return newSubChunk;
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to allocate sub-chunk", e);
		}
	}

	@Override
	public void append(byte[] data) {
		append(data, 0, data.length);
	}

	@Override
	public void append(byte[] data, int off, int len) {
		checkNotReleased();
		acquireWriter();
		try {
			// The request is rejected before any byte is copied, so an oversized append leaves the
			// content unchanged.
			if (globalPosition + len > maxSize) {
				throw new IllegalArgumentException("Not enough space: need " + len + ", available " + (maxSize - globalPosition));
			}
			int written = 0;
			while (written < len) {
				IWritableChunk curr = currentSubChunk();
				// Each pass fills what the current sub-chunk can take. A 300000-byte append into
				// an empty chunk writes 262144 bytes and then 37856 bytes.
				int toWrite = Math.min(len - written, curr.getAvailable());
				curr.append(data, off + written, toWrite);
				written += toWrite;
				globalPosition += toWrite;
			}
		} finally {
			releaseWriter();
		}
	}

	@Override
	public void append(ByteBuffer buffer) {
		checkNotReleased();
		acquireWriter();
		try {
			int len = buffer.remaining();
			// Fail-fast check
			if (globalPosition + len > maxSize) {
				throw new IllegalArgumentException("Not enough space: need " + len + ", available " + (maxSize - globalPosition));
			}

			while (buffer.hasRemaining()) {
				IWritableChunk curr = currentSubChunk();
				int toWrite = Math.min(buffer.remaining(), curr.getAvailable());
				int originalLimit = buffer.limit();
				// The limit is narrowed so slice() covers exactly toWrite bytes. The caller's
				// position is then advanced by hand and its limit restored, so the next pass sees
				// the rest.
				buffer.limit(buffer.position() + toWrite);
				curr.append(buffer.slice());
				buffer.position(buffer.position() + toWrite);
				buffer.limit(originalLimit);
				globalPosition += toWrite;
			}
		} finally {
			releaseWriter();
		}
	}

	@Override
	public int getPosition() {
		return globalPosition;
	}

	@Override
	public int getSize() {
		// Size is the logical content size.
		return globalPosition;
	}

	@Override
	public int getAvailable() {
		return maxSize - globalPosition;
	}

	@Override
	public OutputStream appendStream() {
		checkNotReleased();
		return new CompositeOutputStream();
	}

	@Override
	public void release() {
		// The compare-and-set makes later release calls no-ops, including one triggered by a
		// releasing stream's close.
		if (released.compareAndSet(false, true)) {
			// Only release chunks that hadn't been released yet.
			for (int i = releasedSubChunkCount; i < subChunks.size(); i++) {
				try {
					subChunks.get(i).release();
				} catch (Exception e) {
					logger.error("Failed to release sub-chunk", e);
				}
			}
			subChunks.clear();
			releasedSubChunkCount = 0;
		}
	}

	@Override
	public void releaseConsumed(int bytesConsumed) {
		if (released.get() || bytesConsumed <= 0) {
			return;
		}

		// bytesConsumed is a running total from the start, not an increment. Integer division
		// frees only fully covered sub-chunks: 600000 frees two, and the partly read third is
		// kept.
		int subChunksToConsume = bytesConsumed / subChunkSize;

		// Release sub-chunks up to the calculated point.
		while (releasedSubChunkCount < subChunksToConsume && releasedSubChunkCount < subChunks.size()) {
			IWritableChunk chunkToRelease = subChunks.get(releasedSubChunkCount);
			try {
				chunkToRelease.release();
			} catch (Exception e) {
				logger.error("Failed to release consumed sub-chunk", e);
			}
			// Nulling instead of removing keeps list indices aligned with byte offsets.
			subChunks.set(releasedSubChunkCount, null); // Help GC if list is huge
			releasedSubChunkCount++;
		}
	}

	@Override
	public void truncate() {
		checkNotReleased();
		acquireWriter();
		try {
			// Release all sub-chunks that haven't been consumed yet.
			for (int i = releasedSubChunkCount; i < subChunks.size(); i++) {
				try {
					subChunks.get(i).release();
				} catch (Exception e) {
					logger.error("Failed to release sub-chunk on truncate", e);
				}
			}
			// Reset the state to be empty.
			subChunks.clear();
			releasedSubChunkCount = 0;
			// The next append starts from an empty list and calls the allocator again.
			this.globalPosition = 0;
		} finally {
			releaseWriter();
		}
	}

	@Override
	public boolean isReleased() {
		return released.get();
	}

	@Override
	public ByteBuf openBuffer() {
		checkNotReleased();
		if (globalPosition == 0) {
			return Unpooled.EMPTY_BUFFER;
		}

		// Example: globalPosition 600000 with subChunkSize 262144 gives two full buffers plus a
		// 75712-byte slice of the third. Sub-chunks freed by releaseConsumed are left out, so the
		// view then starts at the first sub-chunk still held.
		int relevantSubChunks = globalPosition / subChunkSize;
		int lastChunkPosition = globalPosition % subChunkSize;
		// Freed leading sub-chunks are left out of the view, plus one slot when a partial last
		// sub-chunk exists.
		ByteBuf[] buffers = new ByteBuf[relevantSubChunks - releasedSubChunkCount + (lastChunkPosition > 0 ? 1 : 0)];

		for (int i = releasedSubChunkCount; i < relevantSubChunks; i++) {
			if (i < subChunks.size()) {
				buffers[i - releasedSubChunkCount] = subChunks.get(i).openBuffer();
			}
		}

		// The partial tail is sliced to the written length so unwritten capacity is not exposed.
		if (lastChunkPosition > 0 && relevantSubChunks < subChunks.size()) {
			@SuppressWarnings("resource")
			ByteBuf lastBuffer = subChunks.get(relevantSubChunks).openBuffer();
			buffers[relevantSubChunks - releasedSubChunkCount] = lastBuffer.slice(0, lastChunkPosition);
		}
		// The wrapped composite shares the sub-chunk buffers, and the read-only wrapper stops
		// readers from modifying them.
		return Unpooled.wrappedBuffer(buffers).asReadOnly();
	}

	@Override
	public InputStream openStream(boolean releaseOnClose) {
		checkNotReleased();
		ByteBuf buffer = openBuffer();
		if (releaseOnClose) {
			// Closing this stream releases the whole composite, not just the view.
			return new ReleasingByteBufInputStream(buffer);
		} else {
			return new ByteBufInputStream(buffer, false);
		}
	}

	private void checkNotReleased() {
		if (released.get()) {
			throw new IllegalStateException("Chunk is released");
		}
	}

	@Override
	public String toString() {
		return "Composite{" + "maxSize=" + maxSize + ", subChunks=" + subChunks.size() + ", pos=" + globalPosition + ", released=" + released.get() + "}";
	}

	private void acquireWriter() {
		long threadId = Thread.currentThread().threadId();
		// Succeeds only if no writer is registered; a failed attempt is allowed when the
		// registered id is this same thread.
		if (!writerId.compareAndSet(0, threadId)) {
			long currentWriter = writerId.get();
			// A thread might re-enter, that's ok. A different thread is not.
			if (currentWriter != threadId) {
				throw new IllegalStateException(
						"Concurrent write from thread " + threadId + " while thread " + currentWriter + " is writing.");
			}
		}
	}

	private void releaseWriter() {
		writerId.set(0);
	}

	private class CompositeOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
			try {
				// UncheckedIOException from sub-chunk allocation is unwrapped, so stream users get
				// the IOException that the OutputStream contract declares.
				append(new byte[] { (byte) b }, 0, 1);
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			try {
				append(b, off, len);
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		}
	}

	private class ReleasingByteBufInputStream extends ByteBufInputStream {
		ReleasingByteBufInputStream(ByteBuf buffer) {
			super(buffer, false);
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				// Runs in finally so the composite is released even if closing the underlying
				// stream throws.
				CompositeWritableChunk.this.release();
			}
		}
	}
}
