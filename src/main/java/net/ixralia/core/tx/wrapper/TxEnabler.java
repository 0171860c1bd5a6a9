package net.ixralia.core.tx.wrapper;

import com.github.benmanes.caffeine.cache.Cache;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import net.ixralia.core.tx.wrapper.internal.ActiveTxContext;
import net.ixralia.core.tx.wrapper.internal.TxAwareCaffeineCache;
import net.ixralia.system.state.provider.IStateProvider;
import net.ixralia.system.state.provider.StateProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * That class is the main entrypoint of this library.
 * <p>
 * All public methods are static, it's not intended to be instanciated.
 * <p>
 * The {@link #wrap(DataSource)} method wraps a datasource with a proxy that is
 * transaction aware. It allows for nested transactions. The
 * {@link java.sql.Connection#commit()} and {@link java.sql.Connection#rollback()}
 * are noop methods on enlisted connections so nested transactions can still
 * behave like inner transactions.
 * <p>
 * The core methods are:
 * <ul>
 * <li>{@link #atomically(Runnable)} : the runnable's job is executed in a "TX",
 * if the code throws a {@link RuntimeException} or a {@link Throwable} then rollback
 * is done; otherwise the transaction is considered passed and the connections are committed.</li>
 * <li>{@link #atomically(Callable)} : the same goes with a callable.</li>
 * <li>{@link #wrap(DataSource)} like said earlier, wraps
 * {@link DataSource}s in order to ensure the same {@link java.sql.Connection} is always
 * used during the transaction. It allows for nested transactions.</li>
 * </ul>
 * There are also user-flow aware methods like :
 * <ul>
 * <li>{@link #durableStorageAction(Runnable)} which is run only if the
 * transaction context succeeded to commit in D.B. -- its purpose is to handle
 * integration with external systems. Using it, users will be sure the data was
 * actually committed to D.B. before the code is run.</li>
 * <li>{@link #recoveryAction(Runnable)} that allows for in-memory (and
 * off-memory) state recovery when the transaction is rolled back.</li>
 * </ul>
 * <p>
 * The actual core of the transaction logic is based on proxies and its various
 * hooks. See {@link InvocationHandler}.
 *
 */
public class TxEnabler {

	private TxEnabler() {
	}

	public static class TxFault extends RuntimeException {
		public TxFault(Throwable e) {
			super(e);
		}

		public TxFault(String str) {
			super(str);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(TxEnabler.class);
	private static final Set<ActiveTxContext> ACTIVE_CONTEXTS = ConcurrentHashMap.newKeySet();
	/**
	 * Each thread lazily gets its own context. Contexts of platform threads are also registered in
	 * ACTIVE_CONTEXTS so shutdown can reach them.
	 */
	private static final ThreadLocal<ActiveTxContext> CONTEXTS = ThreadLocal.withInitial(TxEnabler::createContext);
	private static final Method GET_CONNECTION;
	private static final Method EQUALS;
	private static final Method HASH_CODE;

	static {
		try {
			GET_CONNECTION = DataSource.class.getMethod("getConnection");
			EQUALS = Object.class.getMethod("equals", Object.class);
			HASH_CODE = Object.class.getMethod("hashCode");
		} catch (NoSuchMethodException e) {
			throw new TxFault("DataSource does not have mandatory method: " + e.getMessage());
		}
	}

	private static final ActiveTxContext createContext() {
		ActiveTxContext context = new ActiveTxContext();
		// contexts of virtual threads are not tracked for shutdown
		if (!Thread.currentThread().isVirtual()) {
			ACTIVE_CONTEXTS.add(context);
		}
		return context;
	}

	/**
	 * Must be called in shutdown hooks.
	 */
	public static final void shutdown() {
		// Contexts still in a transaction are only marked by abort(), not rolled back from here.
		// Their owning thread sees the mark on its next statement or outermost commit. The set is
		// cleared afterwards either way.
		int size = ACTIVE_CONTEXTS.size();
		if (size > 0) {
			logger.info("Shutdown with {}", size);
			ACTIVE_CONTEXTS.forEach(context -> {
				if (context.inTransaction()) {
					logger.error("{} still in transaction", context);
					context.abort();
				}
			});
			ACTIVE_CONTEXTS.clear();
		} else {
			logger.info("Clean shutdown without active tx contexts ({})", ACTIVE_CONTEXTS);
		}
	}

	/**
	 * Wraps a {@link DataSource} with an enlisting proxy for consistent
	 * transactions.
	 */
	public static DataSource wrap(DataSource ds) {
		if (ds == null) {
			return null;
		}
		// A proxy made here is returned unchanged, so wrapping the result again does not stack a
		// second handler.
		if (Proxy.isProxyClass(ds.getClass()) && Proxy.getInvocationHandler(ds).getClass().getEnclosingClass() == TxEnabler.class) {
			return ds;
		}
		return (DataSource) Proxy.newProxyInstance(ds.getClass().getClassLoader(), new Class[] { DataSource.class },
				new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.equals(GET_CONNECTION)) {
							// Outside a transaction this goes straight to the data source. Inside
							// one, every call returns the same enlisted connection for this data
							// source.
							return CONTEXTS.get().enlistedConnection(ds);
						}
						if (method.equals(HASH_CODE)) {
							// The proxy uses identity semantics for hashCode and equals. Every
							// other DataSource method is forwarded to the wrapped instance.
							return System.identityHashCode(proxy);
						}
						if (method.equals(EQUALS)) {
							return proxy == args[0];
						}
						try {
							return method.invoke(ds, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}

				});

	}

	/**
	 * Each call builds a new wrapper with its own per-thread transaction views.
	 */
	public static <K, V> Cache<K, V> wrap(Cache<K, V> cache) {
		return new TxAwareCaffeineCache<>(cache);
	}

	private static final ActiveTxContext begin() {
		return CONTEXTS.get().begin();
	}

	/**
	 * Should only be used when implementing on-commit/on-rollback specific runners.
	 * 
	 * @return if currently running in Tx context
	 */
	public static boolean isInTransaction() {
		return CONTEXTS.get().inTransaction();
	}

	/**
	 * Register a rollback-action. It will be run only if anything goes wrong.
	 * 
	 * @param runnable
	 */
	public static final void recoveryAction(Runnable runnable) {
		// Ignored when the calling thread is not in a transaction. Actions run in registration
		// order during the outermost rollback.
		CONTEXTS.get().onRollback(runnable);
	}

	/**
	 * Register an external storage action that will not run in case of a D.B side
	 * failure.
	 * <p>
	 * For instance, store something in an external storage if the transaction
	 * actually managed to commit.
	 * 
	 * @param runnable
	 */
	public static final void durableStorageAction(Runnable runnable) {
		// Outside a transaction the runnable runs immediately on the caller's thread. Inside one,
		// it waits for the outermost commit to succeed and is dropped on rollback.
		CONTEXTS.get().onCommit(runnable);
	}

	/**
	 * Run the logic passed in the {@link Runnable}. Commit will be called if no
	 * {@link Throwable} was thrown. Otherwise, rollback is called in order to drop
	 * the applied modifications.
	 * 
	 * @param runnable
	 */
	public static final void atomically(Runnable runnable) {
		// No context is begun here, so connections come straight from the data sources. Checked
		// exceptions and errors are wrapped in TxFault, and unchecked ones are rethrown as is.
		if (StateProvider.state() == IStateProvider.CloningState.CLONING) {
			try {
				// Whilst cloning, we're in bypass mode
				runnable.run();
				return;
			} catch (Throwable e) {
				if (e instanceof RuntimeException runtime) {
					throw runtime;
				}
				throw new TxFault(e);
			}
		}
		ActiveTxContext context = begin();
		try {
			runnable.run();
			// A commit failure also goes through onFailure.
			context.commit();
		} catch (Throwable e) {
			onFailure(context, e);
		} finally {
			// The thread's context is dropped only once the outermost level has ended, so nested
			// calls keep sharing it.
			tryCleanup(context);
		}
	}

	/**
	 * Run the logic passed in the {@link Callable}. Commit will be called if no
	 * {@link Throwable} was thrown. Otherwise, rollback is called in order to drop
	 * the applied modifications.
	 * 
	 * @param callable
	 */
	public static final <T> T atomically(Callable<T> callable) {
		if (StateProvider.state() == IStateProvider.CloningState.CLONING) {
			try {
				// Whilst cloning, we're in bypass mode
				return callable.call();
			} catch (Throwable e) {
				if (e instanceof RuntimeException runtime) {
					throw runtime;
				}
				throw new TxFault(e);
			}
		}

		ActiveTxContext context = begin();
		try {
			T val = callable.call();
			context.commit();
			return val;
		} catch (Throwable e) {
			onFailure(context, e);
		} finally {
			tryCleanup(context);
		}
		// Never reached, because onFailure always throws. The statement only completes the
		// method's return paths.
		return null;
	}

	private static void tryCleanup(ActiveTxContext context) {
		if (!context.inTransaction()) {
			ACTIVE_CONTEXTS.remove(context);
			// The next CONTEXTS.get() builds a fresh context with a new txId.
			CONTEXTS.remove();
		}
	}

	/**
	 * Attempt to rollback the context and then either throw a
	 * {@link RuntimeException} or wraps the {@link Throwable} in a
	 * {@link RuntimeException}.
	 * <p>
	 * This explains why your code need not include a "throws SQLException".
	 * <p>
	 * If it throws an {@link Error}, just wrap it.
	 * 
	 * @param context
	 * @param e       can be a {@link NestedException}, in that case the wrapped one
	 *                will be our cause.
	 */
	private static void onFailure(ActiveTxContext context, Throwable e) {
		// At a nested level rollbackFor throws itself, after marking the context rollback-only. So
		// the rethrow below happens only at the outermost level, which then sees the
		// NestedException from inner levels.
		Throwable cause = e;
		if (e instanceof ActiveTxContext.NestedException nested) {
			// inner rollbacks are reported wrapped, unwrap to get the original failure
			cause = nested.getCause();
		}
		try {
			context.rollbackFor(cause);
		} catch (SQLException sqlException) {
			throw new TxFault(sqlException);
		}
		if (cause instanceof RuntimeException runtime) {
			throw runtime;
		} else {
			throw new TxFault(cause);
		}
	}

}
