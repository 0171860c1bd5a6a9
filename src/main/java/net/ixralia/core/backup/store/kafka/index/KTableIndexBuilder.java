/*
 * Builds a local Kafka Streams index from a set of topics. A stream over those topics can be
 * filtered, mapped or flat-mapped through a chain of builders that share one StreamsBuilder and
 * one configuration. build then materializes the result as a named key-value store: it keeps the
 * latest value per key, or combines values per key when a reducer was given. build also starts the
 * streams and returns the table together with a listener that reports how far consumption lags
 * behind the topic ends.
 */
package net.ixralia.core.backup.store.kafka.index;

import com.google.common.io.Files;
import com.google.common.util.concurrent.RateLimiter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

import net.ixralia.core.backup.continuous.index.IIndexBuilder;
import net.ixralia.core.backup.store.kafka.config.KafkaStoreConfig;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KafkaStreams.State;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TaskMetadata;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KTableIndexBuilder<K, V> implements IIndexBuilder<K, V> {

	/**
	 * globalLag is Long.MAX_VALUE until the streams reach RUNNING; after that it is the lag summed
	 * over this instance's active tasks.
	 */
	public record TableAndStreams<K, V>(KTable<K, V> table, KafkaStreams streams, Listener progress) {

		public long globalLag() {
			return progress.currentLag();
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(KTableIndexBuilder.class);

	private KStream<K, V> stream;

	private final Properties props;

	private final StreamsBuilder builder;

	private final String idxName;
	private BinaryOperator<V> reducer = null;

	/**
	 * The context class loader is cleared while the builder is constructed and restored in the
	 * finally block, even if construction throws.
	 */
	public static <K, V> KTableIndexBuilder<K, V> indexBuilder(String bootstrapServers,
			List<String> topics, String idxName, Serde<K> k, Serde<V> v) {
		// construct with no context class loader, restored afterwards
		ClassLoader curThreadLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(null);
		try {
			return new KTableIndexBuilder<>(bootstrapServers, topics, idxName, k, v);
		} finally {
			Thread.currentThread().setContextClassLoader(curThreadLoader);
		}
	}

	private static <K, V> BuilderAndStream<K, V> builder(List<String> topics, Serde<K> keySerde, Serde<V> valSerde) {
		StreamsBuilder builder = new StreamsBuilder();
		KStream<K, V> stream = builder.stream(topics, Consumed.with(keySerde, valSerde));
		return new BuilderAndStream<>(builder, stream);
	}

	/**
	 * Read once, when the class loads, from the store configuration.
	 */
	static final short REPL_FACTOR = (short) KafkaStoreConfig.get().getInt("kafka.topic.replicationFactor");

	private static Properties props(String bootstrapServers, String idxName) {
		// the application id is kept in a file so it survives restarts
		File stateFile = new File("/etc/bm/" + idxName + ".idx");
		logger.info("IDX checking {}", stateFile);
		// The random id is used only when no id file exists yet. It is then written so later runs
		// reuse the same id. If reading an existing file fails, the error is logged and this fresh
		// id is used for this run only.
		String appId = "clone-idx-" + idxName + "-" + UUID.randomUUID();
		try {
			if (stateFile.exists()) {
				appId = Files.asCharSource(stateFile, StandardCharsets.US_ASCII).readFirstLine();
			} else {
				Files.write((appId + "\n").getBytes(), stateFile);
				logger.info("IDX {} written ({})", stateFile, appId);
			}
		} catch (IOException ioe) {
			logger.error("IDX error", ioe);
		}
		Properties cfg = new Properties();
		cfg.put(StreamsConfig.APPLICATION_ID_CONFIG, appId);
		cfg.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		cfg.put(StreamsConfig.REPLICATION_FACTOR_CONFIG, Short.toString(REPL_FACTOR));
		cfg.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 5000);
		// Twice the processor count, with a floor of 4: 1 CPU gives 4 threads and 8 CPUs give 16.
		cfg.put(StreamsConfig.NUM_STREAM_THREADS_CONFIG, Math.max(2 * Runtime.getRuntime().availableProcessors(), 4));
		cfg.put(StreamsConfig.TOPOLOGY_OPTIMIZATION_CONFIG, StreamsConfig.OPTIMIZE);
		// Each index gets its own local state directory, keyed by its name.
		cfg.put(StreamsConfig.STATE_DIR_CONFIG, "/var/cache/bm-core/kafka-streams/" + idxName);

		return cfg;
	}

	public KTableIndexBuilder(String bootstrapServers, List<String> topics, String idxName, Serde<K> k, Serde<V> v) {
		this(props(bootstrapServers, idxName), idxName, builder(topics, k, v));
	}

	private record BuilderAndStream<K, V>(StreamsBuilder builder, KStream<K, V> stream) {

	}

	/**
	 * Shares the given properties and StreamsBuilder, so every builder derived through map or
	 * flatMap adds to the same topology.
	 */
	private KTableIndexBuilder(Properties props, String idxName, BuilderAndStream<K, V> bas) {
		this.props = props;
		this.builder = bas.builder;
		this.stream = bas.stream;
		this.idxName = idxName;
	}

	@Override
	public IIndexBuilder<K, V> filter(BiPredicate<K, V> predicate) {
		// Replaces this builder's stream and returns the same instance, so further calls keep
		// extending it.
		stream = stream.filter(predicate::test);
		return this;
	}

	@Override
	public <K2, V2> IIndexBuilder<K2, V2> map(IIndexBuilder.Mapper<K, V, K2, V2> mapper) {
		KStream<K2, V2> bMapped = stream.map((k, v) -> {
			IIndexBuilder.ReMapped<K2, V2> transformed = mapper.map(k, v);
			return new KeyValue<>(transformed.key(), transformed.value());
		});
		// The new builder starts with no reducer, so reduce must be called on the builder returned
		// by the last map or flatMap.
		return new KTableIndexBuilder<>(props, idxName, new BuilderAndStream<>(builder, bMapped));
	}

	@Override
	public <K2, V2> IIndexBuilder<K2, V2> flatMap(ListMapper<K, V, K2, V2> mapper) {
		KStream<K2, V2> bFlat = stream.flatMap(
				(k, v) -> mapper.flatMap(k, v).stream().map(remapped -> new KeyValue<>(remapped.key(), remapped.value()))
						.toList());
		return new KTableIndexBuilder<>(props, idxName, new BuilderAndStream<>(builder, bFlat));
	}

	@Override
	public IIndexBuilder<K, V> reduce(BinaryOperator<V> reducer) {
		// Only stored here; it is applied in build, and a later call replaces an earlier one.
		this.reducer = reducer;
		return this;
	}

	private static class Listener implements KafkaStreams.StateListener {

		private final KafkaStreams stream;
		private final RateLimiter logLimiter;
		/**
		 * Volatile because stream threads write it through onChange while other threads read it in
		 * currentLag.
		 */
		private volatile State state;
		private Consumer<Long> forLog;

		public Listener(KafkaStreams stream, Consumer<Long> forLog) {
			this.stream = stream;
			// 0.2 permits per second allows at most one lag log line every five seconds.
			this.logLimiter = RateLimiter.create(0.2);
			this.forLog = forLog;
		}

		@Override
		public void onChange(State newState, State oldState) {
			state = newState;
		}

		public long currentLag() {
			if (state == State.RUNNING) {
				return computeLag();
			} else {
				// Any state other than RUNNING, such as REBALANCING or ERROR, reports maximal lag.
				return Long.MAX_VALUE;
			}
		}

		private long computeLag() {
			AtomicLong lag = new AtomicLong(0);
			stream.metadataForLocalThreads().forEach(t -> {
				Set<TaskMetadata> tasks = t.activeTasks();
				for (TaskMetadata tm : tasks) {
					Map<TopicPartition, Long> consumed = tm.committedOffsets();
					Map<TopicPartition, Long> ends = tm.endOffsets();
					consumed.forEach((partition, committed) -> {
						if (ends.containsKey(partition)) {
							// Only partitions with both a committed and an end offset count, and
							// negative gaps are clamped to 0. For example, end 120 and committed
							// 100 add 20.
							lag.addAndGet(Math.max(0, ends.get(partition) - committed));
						}
					});
				}
			});
			if (logLimiter.tryAcquire()) {
				forLog.accept(lag.get());
			}
			return lag.get();
		}

	}

	@Override
	public TableAndStreams<K, V> build(Serde<K> k, Serde<V> v) {
		ClassLoader curThreadLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(null);
		try {
			// The store is named after the index, and change logging is disabled, so no changelog
			// topic backs the store.
			Materialized<K, V, KeyValueStore<Bytes, byte[]>> narrow = Materialized
					.<K, V, KeyValueStore<Bytes, byte[]>>as(idxName).withKeySerde(k).withValueSerde(v)
					.withLoggingDisabled();
			// With a reducer, values are grouped by key and combined; without one, toTable keeps
			// only the latest value for each key.
			KTable<K, V> table = (reducer != null) ? stream.groupByKey(Grouped.with(k, v)).reduce(reducer::apply, narrow)
					: stream.toTable(narrow);
			KafkaStreams streams = new KafkaStreams(builder.build(), props);
			Listener listener = new Listener(streams, l -> logger.info("[{} index] lag is {}", idxName, l));
			// Kafka Streams accepts a state listener only before start, and registering it first
			// also lets it see the first state transitions.
			streams.setStateListener(listener);
			streams.start();
			return new TableAndStreams<>(table, streams, listener);
		} finally {
			Thread.currentThread().setContextClassLoader(curThreadLoader);
		}
	}

}
