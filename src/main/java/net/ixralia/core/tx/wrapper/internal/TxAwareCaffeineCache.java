package net.ixralia.core.tx.wrapper.internal;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import net.ixralia.core.tx.wrapper.TxEnabler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a write occurs in transaction, its effects on the cache are visible in
 * this thread only until transaction commits or rollbacks. Changes in cache
 * stay, however, invisible to the actual system until commit.
 */
public final class TxAwareCaffeineCache<K, V> implements Cache<K, V> {

	private final Cache<K, V> delegate;
	private static final Logger logger = LoggerFactory.getLogger(TxAwareCaffeineCache.class);

	/**
	 * Each thread's view holds values written or loaded during its current transaction. Other
	 * threads only see the delegate.
	 */
	private final ThreadLocal<Cache<K, V>> inTxView;
	/** Keys invalidated by this thread's current transaction: their delegate value is not read. */
	private final ThreadLocal<Set<Object>> invalidatedInTx = ThreadLocal.withInitial(HashSet::new);

	public TxAwareCaffeineCache(Cache<K, V> delegate) {
		this.delegate = delegate;
		this.inTxView = ThreadLocal.withInitial(this::prepareCache);
	}

	/**
	 * Built on the first in-transaction access. Registering both hooks ties the view to the
	 * current transaction, so it is discarded whether that transaction commits or rolls back.
	 */
	private Cache<K, V> prepareCache() {
		Cache<K, V> cache = Caffeine.newBuilder().build();
		TxEnabler.durableStorageAction(() -> onTxFinish(cache));
		TxEnabler.recoveryAction(() -> onTxFinish(cache));
		return cache;
	}

	private void onTxFinish(Cache<K, V> cache) {
		if (logger.isTraceEnabled()) {
			logger.trace("Forget {} key(s) set in transaction", cache.estimatedSize());
		}
		// Every key touched in the view is dropped from the delegate, so other threads reload it
		// after the transaction ends.
		if (!cache.asMap().keySet().isEmpty()) {
			// invalidation to delegate cache happened in 3 cases:
			// - on failure: then it's safe to remove the delegate entry
			// - on commit: then it's better, the system was given the action to do
			// - in autocommit: this code never runs
			delegate.invalidateAll(cache.asMap().keySet());
		}
		cache.invalidateAll();
		// The next transaction on this thread builds a fresh view and registers new hooks.
		inTxView.remove();
		invalidatedInTx.remove();
	}

	@Override
	public V getIfPresent(K key) {
		if (TxEnabler.isInTransaction()) {
			return inTxView.get().getIfPresent(key);
		} else {
			return delegate.getIfPresent(key);
		}
	}

	@Override
	public V get(K key, Function<? super K, ? extends V> mappingFunction) {
		if (TxEnabler.isInTransaction()) {
			Cache<K, V> view = inTxView.get();
			V inTxValue = view.getIfPresent(key);
			if (inTxValue != null) {
				return inTxValue;
			}
			V delegateValue = invalidatedInTx.get().contains(key) ? null : delegate.getIfPresent(key);
			if (delegateValue != null) {
				return delegateValue;
			}

			// read-through into the transaction view only
			return view.get(key, mappingFunction::apply);
		} else {
			return delegate.get(key, mappingFunction);
		}
	}

	@Override
	public Map<K, V> getAllPresent(Iterable<? extends K> keys) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<K, V> getAll(Iterable<? extends K> keys,
			Function<? super Set<? extends K>, ? extends Map<? extends K, ? extends V>> mappingFunction) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void put(K key, V value) {
		if (TxEnabler.isInTransaction()) {
			inTxView.get().put(key, value);
		} else {
			delegate.put(key, value);
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		if (TxEnabler.isInTransaction()) {
			inTxView.get().putAll(map);
		} else {
			delegate.putAll(map);
		}
	}

	/**
	 * Invalidate in tx view and apply or rollback the actual cache invalidation.
	 */
	@Override
	public void invalidate(K key) {
		if (TxEnabler.isInTransaction()) {
			inTxView.get().invalidate(key);
			invalidatedInTx.get().add(key);
			// The delegate entry stays visible to other threads until the transaction ends. It is
			// then dropped whichever way the transaction finishes.
			TxEnabler.recoveryAction(() -> delegate.invalidate(key));
			TxEnabler.durableStorageAction(() -> delegate.invalidate(key));
		} else {
			delegate.invalidate(key);
		}
	}

	@Override
	public void invalidateAll(Iterable<? extends K> keys) {
		if (TxEnabler.isInTransaction()) {
			inTxView.get().invalidateAll(keys);
			keys.forEach(invalidatedInTx.get()::add);
			TxEnabler.durableStorageAction(() -> delegate.invalidateAll(keys));
			TxEnabler.recoveryAction(() -> delegate.invalidateAll(keys));
		} else {
			delegate.invalidateAll(keys);
		}
	}

	@Override
	public void invalidateAll() {
		if (TxEnabler.isInTransaction()) {
			inTxView.get().invalidateAll();
			invalidatedInTx.get().addAll(delegate.asMap().keySet());
			TxEnabler.recoveryAction(delegate::invalidateAll);
			TxEnabler.durableStorageAction(delegate::invalidateAll);
		} else {
			delegate.invalidateAll();
		}
	}

	@Override
	public long estimatedSize() {
		// Reflects the delegate only. Entries in the calling thread's view are not counted.
		return delegate.estimatedSize();
	}

	@Override
	public CacheStats stats() {
		return delegate.stats();
	}

	@Override
	public ConcurrentMap<K, V> asMap() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cleanUp() {
		delegate.cleanUp();
	}

	@Override
	public Policy<K, V> policy() {
		return delegate.policy();
	}

}
