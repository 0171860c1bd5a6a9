/*
 * Collects what a RocksLiveIndex needs: the bootstrap servers, the source topics, an index name, a
 * composed stage and an optional reducer. The stage is a function from one RawRecord to a list of
 * ReMapped pairs. indexBuilder seeds it with decoding, and each later step wraps the previous
 * function. filter and reduce change this builder in place, while map and flatMap return a new
 * builder because the types change. build hands the builder itself to RocksLiveIndex, which reads
 * it through the accessors.
 */
package net.ixralia.core.backup.store.kafka.index;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import net.ixralia.core.backup.continuous.index.IIndexBuilder;
import net.ixralia.core.backup.continuous.index.IStreamLiveIndex;
import net.ixralia.core.backup.store.kafka.index.RocksLiveIndex.RawRecord;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;

/**
 * Builds a {@link RocksLiveIndex}: the records of the source topics, decoded with the source Serdes,
 * go through the stage composed by {@link #filter}, {@link #map} and {@link #flatMap}.
 */
public class RocksIndexBuilder<K, V> implements IIndexBuilder<K, V> {

	private final String bootstrap;
	private final List<String> sourceTopics;
	private final String indexName;
	/**
	 * Not final, because filter replaces it with a wrapper around the current function.
	 */
	private Function<RawRecord, List<ReMapped<K, V>>> stage;
	private BinaryOperator<V> reducer;

	public static <K, V> RocksIndexBuilder<K, V> indexBuilder(String bootstrapServers, List<String> topics,
			String idxName, Serde<K> k, Serde<V> v) {
		Deserializer<K> keys = k.deserializer();
		Deserializer<V> values = v.deserializer();
		// Each raw record yields exactly one pair here. A null key or value stays null instead of
		// reaching the deserializer, and the topic passed to deserialize is null.
		return new RocksIndexBuilder<>(bootstrapServers, topics, idxName,
				raw -> List.of(new ReMapped<>(raw.key() == null ? null : keys.deserialize(null, raw.key()),
						raw.value() == null ? null : values.deserialize(null, raw.value()))));
	}

	private RocksIndexBuilder(String bootstrap, List<String> sourceTopics, String indexName,
			Function<RawRecord, List<ReMapped<K, V>>> stage) {
		this.bootstrap = bootstrap;
		this.sourceTopics = sourceTopics;
		this.indexName = indexName;
		this.stage = stage;
	}

	@Override
	public IIndexBuilder<K, V> filter(BiPredicate<K, V> predicate) {
		// Captures the current stage before reassigning, so the new lambda calls the old function
		// rather than itself.
		Function<RawRecord, List<ReMapped<K, V>>> previous = stage;
		stage = raw -> previous.apply(raw).stream().filter(r -> predicate.test(r.key(), r.value())).toList();
		return this;
	}

	@Override
	public <K2, V2> IIndexBuilder<K2, V2> map(Mapper<K, V, K2, V2> mapper) {
		Function<RawRecord, List<ReMapped<K, V>>> previous = stage;
		// The new builder does not carry the reducer, so reduce must come after the last map or
		// flatMap to take effect.
		return new RocksIndexBuilder<>(bootstrap, sourceTopics, indexName,
				raw -> previous.apply(raw).stream().map(r -> mapper.map(r.key(), r.value())).toList());
	}

	@Override
	public <K2, V2> IIndexBuilder<K2, V2> flatMap(ListMapper<K, V, K2, V2> mapper) {
		Function<RawRecord, List<ReMapped<K, V>>> previous = stage;
		// A mapper returning an empty list drops the record, and one returning several pairs fans
		// it out.
		return new RocksIndexBuilder<>(bootstrap, sourceTopics, indexName,
				raw -> previous.apply(raw).stream().flatMap(r -> mapper.flatMap(r.key(), r.value()).stream()).toList());
	}

	@Override
	public IIndexBuilder<K, V> reduce(BinaryOperator<V> reducer) {
		// Only the last reducer set is kept; a second call replaces the first.
		this.reducer = reducer;
		return this;
	}

	@Override
	public IStreamLiveIndex<K, V> build(Serde<K> keySerde, Serde<V> valueSerde) {
		return new RocksLiveIndex<>(this, keySerde, valueSerde);
	}

	public String indexName() {
		return indexName;
	}

	public String bootstrap() {
		return bootstrap;
	}

	public List<String> sourceTopics() {
		return sourceTopics;
	}

	public Function<RawRecord, List<ReMapped<K, V>>> compiledStage() {
		return stage;
	}

	public BinaryOperator<V> reducer() {
		return reducer;
	}

}
