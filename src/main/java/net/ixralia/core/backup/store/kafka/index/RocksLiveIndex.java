package net.ixralia.core.backup.store.kafka.index;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.RateLimiter;
import com.google.common.util.concurrent.Striped;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;

import net.ixralia.core.backup.continuous.index.IIndexBuilder;
import net.ixralia.core.backup.continuous.index.IStreamLiveIndex;
import net.ixralia.core.backup.store.kafka.config.KafkaStoreConfig;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.CompactionPriority;
import org.rocksdb.CompressionType;
import org.rocksdb.IndexType;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.RocksObject;
import org.rocksdb.Statistics;
import org.rocksdb.WALRecoveryMode;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-disk {@link IStreamLiveIndex} backed by a persistent RocksDB. Closing the index does NOT delete the on-disk data,
 * so a stored group ID can later bring back a consistent local view of the configured sources.
 *
 * <h3>Resume contract</h3>
 * <ul>
 * <li>A fresh index generates a random Kafka consumer group ID and persists it in the rocks under a reserved key,
 * distinct from any real user key thanks to its byte prefix (user keys are stored behind a 0x00 byte).</li>
 * <li>A reopened index (same {@code indexName} → same rocks directory) reads that group ID back and resumes consuming
 * from where Kafka has the consumer's offsets committed. Identical staging produces identical post-staging keys, so
 * {@code put} is naturally idempotent: re-applying already-staged records simply overwrites existing rows with the same
 * data.</li>
 * <li>{@link #close()} flushes & closes rocks, leaving the on-disk data in place. Discarding an index drops the
 * directory by hand.</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * <ul>
 * <li>Opening the rocks store and entering consume mode happens immediately at construction.</li>
 * <li>{@link #readyFuture()} completes the first time the consumed positions are caught up (within
 * {@link #READY_THRESHOLD}) with the snapshotted end offsets.</li>
 * <li>Multi-worker consuming: one consumer thread per source partition.</li>
 * </ul>
 */
public final class RocksLiveIndex<K, V> implements IStreamLiveIndex<K, V> {

	/** Raw kafka record handed to the staging function. */
	public static record RawRecord(byte[] key, byte[] value) {
	}

	private static final Logger logger = LoggerFactory.getLogger(RocksLiveIndex.class);

	/**
	 * Reserved rocks key prefix for internal metadata; keys starting with it are skipped by {@link #forEach}.
	 */
	private static final byte META_PREFIX = (byte) 0xFF;
	private static final byte[] META_GROUP_ID_KEY = metaKey("group_id");
	/** Prefix of every stored user key, so that none starts with {@link #META_PREFIX}. */
	private static final byte USER_PREFIX = 0x00;

	/** Lag below which we consider the index caught up with the snapshotted end offsets. */
	private static final long READY_THRESHOLD = 0;

	private static final String ROCKS_ROOT_PROP = "bm.index.rocks.root";
	private static final String DEFAULT_ROCKS_ROOT = "/var/cache/bm-core/index-rocks";

	private static Path rocksRoot() {
		return Paths.get(System.getProperty(ROCKS_ROOT_PROP, DEFAULT_ROCKS_ROOT));
	}

	/** One {@link WriteOptions} for every rocks write, lazily built. */
	private static final Supplier<WriteOptions> WRITE_OPTIONS = Suppliers.memoize(() -> new WriteOptions() //
			.setDisableWAL(false).setSync(false));

	private final String idxName;
	private final String bootstrap;
	private final List<String> sourceTopics;
	private final String groupId;
	private final Path dbPath;
	private final RocksDB db;
	/** Native objects the store is opened with, closed after it. */
	private final List<RocksObject> rocksNatives = new ArrayList<>();
	private final Serializer<K> keySer;
	private final Deserializer<K> keyDes;
	private final Serializer<V> valSer;
	private final Deserializer<V> valDes;
	/** Pre-compiled per-record transform: {@link RawRecord} -> re-mapped {@code (K,V)} pairs. */
	private final Function<RawRecord, List<IIndexBuilder.ReMapped<K, V>>> stage;
	/**
	 * non-null when the job declared a value-reducer; see {@link #processBatchReducer}
	 */
	private final BinaryOperator<V> reducer;
	/** per-key locks that make the reducer's read-merge-write atomic across workers */
	private final Striped<Lock> reduceLocks;
	private final Map<TopicPartition, Long> startEndOffsets;
	private final Map<TopicPartition, Long> currentPosition = new ConcurrentHashMap<>();
	private final List<KafkaConsumer<byte[], byte[]>> workerConsumers = new ArrayList<>();
	private final List<Thread> workerThreads = new ArrayList<>();
	private final AtomicBoolean closing = new AtomicBoolean();
	private final CompletableFuture<IStreamLiveIndex<K, V>> ready = new CompletableFuture<>();

	// throttles the progress logs while waiting to be ready
	private final RateLimiter logLimiter = RateLimiter.create(0.2);
	// Throttles *flushWAL* after a batch of data is processed
	private final RateLimiter flushLimiter = RateLimiter.create(0.2);
	private volatile long prevLag = -1L;
	private volatile long prevLagAtMs = 0L;

	RocksLiveIndex(RocksIndexBuilder<K, V> builder, Serde<K> keySerde, Serde<V> valueSerde) {
		idxName = builder.indexName();
		bootstrap = builder.bootstrap();
		sourceTopics = builder.sourceTopics();
		keySer = keySerde.serializer();
		keyDes = keySerde.deserializer();
		valSer = valueSerde.serializer();
		valDes = valueSerde.deserializer();
		stage = builder.compiledStage();
		reducer = builder.reducer();
		reduceLocks = (reducer != null) ? Striped.lock(1024) : null;

		RocksDB.loadLibrary();
		// The same indexName always maps to the same directory, and so to the same stored group
		// id; that is what lets a reopened index resume instead of starting over.
		dbPath = rocksRoot().resolve(idxName);
		try {
			Files.createDirectories(dbPath);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create rocksdb directory " + dbPath, e);
		}
		db = openRocks(dbPath, rocksNatives);
		try {
			// Blocks the constructor until a full compaction of any existing data is done.
			forceStartupCompaction();

			// This must run before snapshotEndOffsets and startWorkers, because createKafkaConsumer
			// reads the groupId field; if it ran later, every consumer would get a null group id.
			groupId = readOrCreateGroupId();

			startEndOffsets = snapshotEndOffsets();
			// End offsets are counted from offset 0, so on a resumed group this is larger than what
			// is really left to read.
			long totalToConsume = startEndOffsets.values().stream().mapToLong(Long::longValue).sum();
			logger.info("[{} index] source backlog snapshot: {} record(s) across {} partition(s); group={}", idxName,
					totalToConsume, startEndOffsets.size(), groupId);
			// Starts last, once every field is set, since the worker threads read them straight away.
			startWorkers();
		} catch (RuntimeException e) {
			// releases the store, and any worker already started, so the index can be opened again
			close();
			throw e;
		}
	}

	@Override
	public CompletableFuture<IStreamLiveIndex<K, V>> readyFuture() {
		return ready;
	}

	@Override
	public V get(K key) {
		byte[] kb = userKey(key);
		try {
			byte[] vb = db.get(kb);
			return (vb == null) ? null : valDes.deserialize(null, vb);
		} catch (RocksDBException e) {
			throw new IllegalStateException("rocksdb get failed for index " + idxName, e);
		}
	}

	@Override
	public void forEach(BiConsumer<K, V> c) {
		try (RocksIterator it = db.newIterator()) {
			for (it.seekToFirst(); it.isValid(); it.next()) {
				byte[] kb = it.key();
				// fast reject for metadata keys
				if (kb.length > 0 && kb[0] == META_PREFIX) {
					continue;
				}
				c.accept(keyDes.deserialize(null, Arrays.copyOfRange(kb, 1, kb.length)), valDes.deserialize(null, it.value()));
			}
		}
	}

	@Override
	public void close() {
		if (!closing.compareAndSet(false, true)) {
			return;
		}
		// wakeup is the only KafkaConsumer call that is safe from another thread. It makes the
		// worker's blocked poll throw WakeupException.
		for (KafkaConsumer<byte[], byte[]> c : workerConsumers) {
			try {
				c.wakeup();
			} catch (Exception ignored) {
				/* already closed */ }
		}
		for (Thread t : workerThreads) {
			try {
				// Each worker first ends the batch it is writing, so the store is never closed under
				// it.
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		try {
			// true: the WAL is synced to disk before the store closes.
			db.flushWal(true);
		} catch (RocksDBException e) {
			logger.warn("[{} index] final flush failed", idxName, e);
		}
		db.close();
		rocksNatives.forEach(RocksObject::close);
		logger.info("[{} index] closed (rocks at {} preserved)", idxName, dbPath);
	}

	/**
	 * Opens (or creates) the rocks store with the index tuning.
	 * 
	 * @param path
	 * @return a newly opened RocksDB
	 */
	private static RocksDB openRocks(Path path, List<RocksObject> natives) {
		final LRUCache cache = new LRUCache(256 * 1024 * 1024L);
		final BloomFilter filter = new BloomFilter(15.0, false);
		final Statistics statistics = new Statistics();
		// tableconfig - two-level index, 4 KB blocks, 256 MB block cache
		final BlockBasedTableConfig tableConfig = new BlockBasedTableConfig().setBlockSize(4 * 1024L)
				.setBlockCache(cache).setCacheIndexAndFilterBlocks(true)
				.setCacheIndexAndFilterBlocksWithHighPriority(true).setPinTopLevelIndexAndFilter(true)
				.setPinL0FilterAndIndexBlocksInCache(true).setFilterPolicy(filter)
				.setPartitionFilters(true).setIndexType(IndexType.kTwoLevelIndexSearch);
		// Options
		final Options opts = new Options().setCreateIfMissing(true).setWriteBufferSize(256 * 1024 * 1024L)
				.setMaxWriteBufferNumber(4).setMinWriteBufferNumberToMerge(2).setIncreaseParallelism(
						Runtime.getRuntime().availableProcessors())
				.setMaxBackgroundJobs(Math.max(4, Runtime.getRuntime().availableProcessors() / 2))
				.setMaxSubcompactions(8).setLevel0FileNumCompactionTrigger(4).setLevel0SlowdownWritesTrigger(20)
				.setLevel0StopWritesTrigger(36).setLevelCompactionDynamicLevelBytes(true).setStatistics(statistics)
				.setStatsDumpPeriodSec(60).setCompactionPriority(CompactionPriority.MinOverlappingRatio)
				.setPeriodicCompactionSeconds(TimeUnit.HOURS.toSeconds(6)) // roll over old files
				.setTableFormatConfig(tableConfig).setCompressionType(CompressionType.NO_COMPRESSION)
				.setWalRecoveryMode(WALRecoveryMode.PointInTimeRecovery);
		natives.addAll(List.of(opts, statistics, filter, cache));
		try {
			return RocksDB.open(opts, path.toString());
		} catch (RocksDBException e) {
			throw new IllegalStateException("Cannot open rocksdb at " + path, e);
		}
	}

	/**
	 * As we are opening a potentially pre-existing rocks, force a full compaction now.
	 */
	private void forceStartupCompaction() {
		long t = System.currentTimeMillis();
		logger.info("[{} index] forcing startup compaction at {}", idxName, dbPath);
		try {
			db.compactRange();
		} catch (RocksDBException e) {
			throw new IllegalStateException("rocksdb startup compaction failed for index " + idxName, e);
		}
		logger.info("[{} index] startup compaction done in {} ms", idxName, System.currentTimeMillis() - t);
	}

	/**
	 * Look up a previously-generated group ID in the rocks; if absent (fresh index), generate a new one from a UUID and
	 * persist it before returning.
	 */
	private String readOrCreateGroupId() {
		try {
			byte[] existing = db.get(META_GROUP_ID_KEY);
			if (existing != null) {
				return new String(existing, StandardCharsets.UTF_8);
			}
			String fresh = "clone-idx-" + idxName + "-" + UUID.randomUUID();
			db.put(WRITE_OPTIONS.get(), META_GROUP_ID_KEY, fresh.getBytes(StandardCharsets.UTF_8));
			// Synced so the group id survives a crash before Kafka holds any offsets under it.
			db.flushWal(true); // make sure we won't lose the group id
			logger.info("[{} index] no group id in rocks, generated {}", idxName, fresh);
			return fresh;
		} catch (RocksDBException e) {
			throw new IllegalStateException("rocksdb meta access failed for index " + idxName, e);
		}
	}

	private Map<TopicPartition, Long> snapshotEndOffsets() {
		// The probe uses assign, not subscribe, so it joins no rebalance and, with auto-commit
		// off, commits nothing.
		try (KafkaConsumer<byte[], byte[]> probe = createKafkaConsumer("probe-" + UUID.randomUUID().toString().substring(0, 8))) {
			List<TopicPartition> assignment = new ArrayList<>();
			for (String t : sourceTopics) {
				probe.partitionsFor(t).forEach(pi -> assignment.add(new TopicPartition(t, pi.partition())));
			}
			probe.assign(assignment);
			Map<TopicPartition, Long> out = new HashMap<>();
			// An end offset is the offset of the next record to be written, i.e. the position a
			// worker must reach for that partition.
			probe.endOffsets(assignment).forEach(out::put);
			return out;
		}
	}

	private void startWorkers() {
		// One consumer per partition, all in the same group, so Kafka spreads the partitions among
		// them. There is at least one worker even with zero partitions; in that case both maps
		// stay empty, lag is 0, and ready completes on the first loop.
		int workerCount = Math.max(1, startEndOffsets.size());
		logger.info("[{} index] starting {} worker(s) for {} partition(s)", idxName, workerCount, startEndOffsets.size());
		for (int i = 0; i < workerCount; i++) {
			int workerIndex = i;
			KafkaConsumer<byte[], byte[]> consumer = createKafkaConsumer("worker-" + workerIndex);
			workerConsumers.add(consumer);
			Thread t = Thread.ofPlatform().name("rocks-idx-" + idxName + "-w" + workerIndex)
					.start(() -> consumeLoop(consumer, workerIndex));
			workerThreads.add(t);
		}
	}

	private void consumeLoop(KafkaConsumer<byte[], byte[]> consumer, int workerIndex) {
		try {
			RateLimiter commitLimiter = RateLimiter.create(0.1); // Max 1 commit / 10 seconds
			consumer.subscribe(sourceTopics);
			while (!closing.get()) {
				ConsumerRecords<byte[], byte[]> polled;
				try {
					polled = consumer.poll(Duration.ofMillis(1000));
				} catch (WakeupException e) {
					break;
				}
				long totalBytesConsumed = 0L;
				if (!polled.isEmpty()) {
					totalBytesConsumed = processBatch(polled);
					// flushLimiter is shared by all workers, so at most one WAL flush every 5 s in
					// total. commitLimiter is per worker, so one async commit every 10 s per
					// worker.
					if (totalBytesConsumed > 0 && flushLimiter.tryAcquire()) {
						// Throttled WAL flush
						try {
							db.flushWal(false);
						} catch (RocksDBException e) {
							logger.error("[{} index] rocks flush failed", idxName, e);
							// Throwing ends this worker. The catch below fails readyFuture if it
							// has not completed yet.
							throw new IllegalStateException(e);
						}
					}
				}
				updatePositions(consumer);
				maybeSignalReady();
				// Avoid hammering the commit if we are being fed fast
				if (commitLimiter.tryAcquire()) {
					consumer.commitAsync();
				}
			}
			try {
				consumer.commitSync();
			} catch (Exception ignored) {
			}
		} catch (Exception e) {
			// Exceptions raised while closing, such as from wakeup, are expected and not reported.
			if (!closing.get()) {
				logger.error("[{} index] worker {} crashed", idxName, workerIndex, e);
				// This has no effect once ready has completed; a later crash is only logged.
				ready.completeExceptionally(e);
			}
		} finally {
			try {
				// The consumer is closed by its own thread because KafkaConsumer is not
				// thread-safe; close() only calls wakeup on it.
				consumer.close(Duration.ofSeconds(5));
			} catch (Exception ignored) {
			}
		}
	}

	private long processBatch(ConsumerRecords<byte[], byte[]> polled) {
		if (reducer != null) {
			return processBatchReducer(polled);
		}
		long count = 0L;
		try (WriteBatch batch = new WriteBatch()) {
			// keys already put earlier in this batch
			HashSet<ByteBuffer> inBatch = new HashSet<>();
			for (ConsumerRecord<byte[], byte[]> rec : polled) {
				for (IIndexBuilder.ReMapped<K, V> r : stage.apply(new RawRecord(rec.key(), rec.value()))) {
					appendToBatch(batch, inBatch, r.key(), r.value());
					count++;
				}
			}
			if (batch.count() > 0) {
				db.write(WRITE_OPTIONS.get(), batch);
			}
		} catch (RocksDBException e) {
			throw new IllegalStateException("rocksdb batch write failed for index " + idxName, e);
		}
		return count;
	}

	private void appendToBatch(WriteBatch batch, HashSet<ByteBuffer> inBatch, K key, V value) throws RocksDBException {
		byte[] kb = userKey(key);
		if (value == null) {
			ByteBuffer wrapped = ByteBuffer.wrap(kb);
			// The delete is only skipped when the key is absent both from this batch and, for
			// certain, from the rocks. This avoids tombstones for keys that were never written. A
			// false positive from keyMayExist only costs a needless delete.
			if (inBatch.contains(wrapped) || db.keyMayExist(kb, null)) {
				batch.delete(kb);
				inBatch.remove(wrapped);
			}
		} else {
			batch.put(kb, valSer.serialize(null, value));
			inBatch.add(ByteBuffer.wrap(kb));
		}
	}

	/**
	 * Reducer path: each staged pair is read-merged-written under a per-key lock so concurrent workers can't interleave
	 * and lose an update.
	 */
	private long processBatchReducer(ConsumerRecords<byte[], byte[]> polled) {
		long count = 0L;
		for (ConsumerRecord<byte[], byte[]> rec : polled) {
			for (IIndexBuilder.ReMapped<K, V> r : stage.apply(new RawRecord(rec.key(), rec.value()))) {
				writeOneReducer(r.key(), r.value());
				count++;
			}
		}
		return count;
	}

	/**
	 * Merges a value into the stored one with the reducer and stores the result.
	 * 
	 * @param key
	 * @param value
	 */
	private void writeOneReducer(K key, V value) {
		// Unlike the non-reducer path, a null value never deletes here.
		if (value == null) {
			// a null new value can't be merged; it is ignored.
			return;
		}
		byte[] kb = userKey(key);
		// With 1024 stripes, different keys can share a lock. That only serializes them; equal key
		// bytes always get the same lock.
		Lock lock = reduceLocks.get(ByteBuffer.wrap(kb)); // same instance for equal key bytes
		lock.lock();
		try {
			// Puts go straight to the rocks, with no batch, so a later pair for the same key in
			// this poll sees the earlier merge.
			byte[] curBytes = db.get(kb); // read (incl. our own un-flushed writes)
			// The first value for a key is stored as-is; the reducer is only called once a stored
			// value exists.
			V merged = (curBytes == null) ? value : reducer.apply(valDes.deserialize(null, curBytes), value);
			if (merged == null) {
				db.delete(WRITE_OPTIONS.get(), kb); // the reducer filtered everything out
			} else {
				db.put(WRITE_OPTIONS.get(), kb, valSer.serialize(null, merged)); // write
			}
		} catch (RocksDBException e) {
			throw new IllegalStateException("rocksdb reduce-put failed for index " + idxName, e);
		} finally {
			lock.unlock();
		}
	}

	private void updatePositions(KafkaConsumer<byte[], byte[]> consumer) {
		for (TopicPartition tp : consumer.assignment()) {
			try {
				currentPosition.put(tp, consumer.position(tp));
			} catch (Exception ignored) {
			}
		}
	}

	private void maybeSignalReady() {
		if (ready.isDone()) {
			return;
		}
		// Ready is only judged once every snapshotted partition has a reported position.
		if (currentPosition.size() < startEndOffsets.size()) {
			if (logLimiter.tryAcquire()) {
				logger.info("[{} index] waiting for partition assignments ({}/{} reported)", idxName, currentPosition.size(),
						startEndOffsets.size());
			}
			return;
		}
		long lag = 0;
		for (Map.Entry<TopicPartition, Long> e : startEndOffsets.entrySet()) {
			Long p = currentPosition.get(e.getKey());
			// A partition with no position counts as lagging by its full end offset. Negative lag,
			// when a position is past the snapshot because of newer records, is clamped to 0.
			long partLag = e.getValue() - (p == null ? 0L : p);
			if (partLag > 0) {
				lag += partLag;
			}
		}
		// With a threshold of 0, every partition must reach its snapshotted end offset.
		if (lag <= READY_THRESHOLD) {
			logger.info("[{} index] reached low lag ({}) — signalling ready", idxName, lag);
			// Several workers can get here; only the first complete takes effect.
			ready.complete(this);
		} else if (logLimiter.tryAcquire()) {
			// eta extrapolated from the drain rate since the previous log
			long nowMs = System.currentTimeMillis();
			String eta = "?";
			// An ETA is only given when lag shrank since a previous log; the first log has
			// prevLagAtMs 0.
			if (prevLag > lag && prevLagAtMs > 0) {
				long drained = prevLag - lag;
				long elapsed = nowMs - prevLagAtMs;
				if (elapsed > 0) {
					// Example: prevLag 10000, lag 6000, elapsed 5000 ms gives drained 4000 and
					// 6000*5000/4000/1000 = 7.5, truncated to "7s". The double math keeps
					// lag*elapsed from overflowing a long.
					long etaSec = (long) (lag * (double) elapsed / drained / 1000.0);
					eta = etaSec + "s";
				}
			}
			logger.info("[{} index] lag is {} (eta {})", idxName, lag, eta);
			prevLag = lag;
			prevLagAtMs = nowMs;
		}
	}

	private KafkaConsumer<byte[], byte[]> createKafkaConsumer(String suffix) {
		Properties props = new Properties();
		props.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
		props.setProperty(ConsumerConfig.GROUP_ID_CONFIG, groupId);
		props.setProperty(ConsumerConfig.CLIENT_ID_CONFIG, "rocks-idx-" + idxName + "-" + suffix);
		props.setProperty(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getCanonicalName());
		props.setProperty(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getCanonicalName());
		// Offsets are only committed from consumeLoop, after the batch is written.
		props.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
		// Only applies when the group has no committed offset, i.e. a fresh index reads each
		// partition from the start.
		props.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		props.setProperty(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, //
				Long.toString(KafkaStoreConfig.get().getDuration("kafka.consumer.fetchMaxWait", TimeUnit.MILLISECONDS)));
		props.setProperty(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, //
				Long.toString(
						KafkaStoreConfig.get().getDuration("kafka.consumer.maxPollInterval", TimeUnit.MILLISECONDS)));
		// the consumer is built with a null context class loader, the previous one is restored afterwards
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(null);
		try {
			return new KafkaConsumer<>(props);
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	private byte[] userKey(K key) {
		byte[] kb = keySer.serialize(null, key);
		return ByteBuffer.allocate(1 + kb.length).put(USER_PREFIX).put(kb).array();
	}

	private static byte[] metaKey(String name) {
		byte[] nb = name.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[1 + nb.length];
		out[0] = META_PREFIX;
		System.arraycopy(nb, 0, out, 1, nb.length);
		return out;
	}
}
