/*
 * Declares a fluent builder: filter, map, flatMap and reduce describe how source records become
 * key-value pairs, and build turns that description into an IStreamLiveIndex using the given key
 * and value Serdes. ReMapped carries one output pair. Mapper yields exactly one pair per input,
 * while ListMapper yields zero or more.
 */
package net.ixralia.core.backup.continuous.index;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;

import org.apache.kafka.common.serialization.Serde;

/**
 * Describes how the records of source topics are reshaped into a live index, then builds it.
 */
public interface IIndexBuilder<K, V> {

	public record ReMapped<K, V>(K key, V value) {
	}

	@FunctionalInterface
	public interface Mapper<K, V, K2, V2> {
		ReMapped<K2, V2> map(K key, V value);
	}

	@FunctionalInterface
	public interface ListMapper<K, V, K2, V2> {
		List<ReMapped<K2, V2>> flatMap(K key, V value);
	}

	public IIndexBuilder<K, V> filter(BiPredicate<K, V> predicate);

	/**
	 * map and flatMap may change the key and value types, so they return a builder typed on K2 and
	 * V2 rather than this one.
	 */
	public <K2, V2> IIndexBuilder<K2, V2> map(Mapper<K, V, K2, V2> mapper);

	public <K2, V2> IIndexBuilder<K2, V2> flatMap(ListMapper<K, V, K2, V2> mapper);

	public IIndexBuilder<K, V> reduce(BinaryOperator<V> reducer);

	public IStreamLiveIndex<K, V> build(Serde<K> keySerde, Serde<V> valueSerde);

}
