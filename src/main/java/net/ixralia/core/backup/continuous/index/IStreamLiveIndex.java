package net.ixralia.core.backup.continuous.index;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * A key-value view kept up to date from source topics.
 */
public interface IStreamLiveIndex<K, V> {

	/**
	 * Completes once the index has caught up with its sources.
	 */
	public CompletableFuture<IStreamLiveIndex<K, V>> readyFuture();

	public V get(K key);

	public void forEach(BiConsumer<K, V> consumer);

	public void close();

}
