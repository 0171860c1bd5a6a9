/*
 * Tracks one thread's transaction across nested begin, commit and rollback calls, and gives each
 * DataSource one enlisted connection for the whole transaction. begin raises a nesting counter,
 * while commit and rollbackFor lower it. Only the call that brings the counter to zero commits or
 * rolls back the real connections, returns them to the pool and runs the queued commit or recovery
 * actions. An inner rollback instead marks the context rollback-only. That makes later statements
 * on enlisted connections fail and turns the outermost commit into a rollback. TxEnabler keeps one
 * instance per thread in a ThreadLocal, and the maps and counters here are not synchronized.
 */
package net.ixralia.core.tx.wrapper.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveTxContext {

	/**
	 * Shared counter across all contexts, so each instance gets a distinct txId, used only in
	 * toString.
	 */
	private static final AtomicLong XID = new AtomicLong();

	/**
	 * Reflective handles that the connection proxy compares against to route calls; a missing
	 * method fails class initialization with an EnlistException.
	 */
	static final Method closeMethod = loadClose();
	static final Method backToPoolMethod = loadInTxCon("backToPool");
	static final Method doCommitMethod = loadInTxCon("doCommit");
	static final Method doRollbackMethod = loadInTxCon("doRollback");
	static final Method setAutoCommitMethod = loadSetAutoCommit();
	static final Method commitMethod = loadMethod("commit");
	static final Method rollbackMethod = loadMethod("rollback");
	static final Logger logger = LoggerFactory.getLogger(ActiveTxContext.class);

	private static enum Status {
		/**
		 * Connections are taken straight from the {@link DataSource}.
		 */
		NOT_IN_TX,
		/**
		 * {@link DataSource#getConnection()} returns the same enlisted connection for
		 * a given data source until commit or rollback.
		 */
		ACTIVE;
	}

	private static class EnlistException extends RuntimeException {

		public EnlistException(SQLException e) {
			super(e);
		}

		public EnlistException(String str) {
			super(str);
		}

	}

	private static interface InTxCon extends Connection {
		void backToPool();

		void doCommit() throws SQLException;

		void doRollback() throws SQLException;
	}

	/**
	 * At most one enlisted connection per DataSource, keyed by the DataSource object; emptied by
	 * resetState when the outermost commit or rollback ends.
	 */
	private final Map<DataSource, InTxCon> activeConnections = new HashMap<>();
	private final Deque<Runnable> recoveryActions = new LinkedList<>();
	private final Deque<Runnable> commitActions = new LinkedList<>();
	private final long txId = XID.incrementAndGet();
	private Status status = Status.NOT_IN_TX;
	private int nestingLvl = 0;

	/**
	 * Holds the first failure from a nested rollback or abort; while it is non-null, enlisted
	 * connections reject ordinary calls and the outermost commit rolls back.
	 */
	AtomicReference<Throwable> rollbackOnly = new AtomicReference<>();

	public Connection enlistedConnection(DataSource source) throws SQLException {
		switch (status) {
		case NOT_IN_TX:
			return source.getConnection();
		case ACTIVE:
			// This EnlistException is unchecked, so it reaches the caller as-is rather than as an
			// SQLException.
			if (Thread.currentThread().isVirtual()) {
				// cuz of ThreadLocal
				throw new EnlistException(
						"Enlisting a connection for virtual thread is not supported as ThreadLocal is involved");
			}
			return enlist(source);
		default:
			throw new EnlistException("Unsupported status " + status);
		}

	}

	private Connection enlist(DataSource source) throws SQLException {
		try {
			// If the mapping function throws, HashMap stores nothing, so the next getConnection
			// for that DataSource tries again with a fresh connection.
			return activeConnections.computeIfAbsent(source, pooled -> {

				try {
					Connection connection = pooled.getConnection();
					try {
						// If this fails, the fresh connection is closed so it is not leaked before
						// the exception propagates.
						connection.setAutoCommit(false);
					} catch (SQLException e) {
						connection.close();
						throw e;
					}
					InTxCon proxiedConnection = (InTxCon) Proxy.newProxyInstance(this.getClass().getClassLoader(),
							new Class[] { InTxCon.class }, new InvocationHandler() {

								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
									try {
										// Application code calling close, commit, rollback or
										// setAutoCommit must not end the shared transaction; only
										// the context's doCommit, doRollback and backToPool reach
										// the real connection.
										if (closeMethod.equals(method) || setAutoCommitMethod.equals(method)
												|| commitMethod.equals(method) || rollbackMethod.equals(method)) {
											logger.debug("{} ignored on enlisted connection: {}", connection,
													method.getName());
											return null;
										} else if (doCommitMethod.equals(method)) {
											connection.commit();
											return null;
										} else if (doRollbackMethod.equals(method)) {
											connection.rollback();
											return null;
										} else if (backToPoolMethod.equals(method)) {
											connection.close();
											return null;
										} else if (rollbackOnly.get() != null) {
											// This throw is caught by the Throwable handler below,
											// so the recorded failure resurfaces as a new
											// SQLException carrying only its message.
											throw rollbackOnly.get();
										} else {
											return method.invoke(connection, args);
										}
									} catch (InvocationTargetException e) {
										Throwable targetException = e.getTargetException();
										if (targetException instanceof SQLException sqlException) {
											throw sqlException;
										}
										// Non-SQL failures from the target keep only the message
										// of the reflection wrapper, not the original exception.
										throw new SQLException("Proxy method invokation failed: " + e.getMessage());
									} catch (Throwable e) {
										logger.error("Unknown error during invoke", e);
										throw new SQLException("invoke failed: " + e.getMessage());
									}
								}
							});
					return proxiedConnection;
				} catch (SQLException sqlException) {
					throw new EnlistException(sqlException);
				}
			});
		} catch (EnlistException enlistException) {
			// The mapping function cannot throw checked exceptions, so SQLExceptions travel out of
			// computeIfAbsent inside EnlistException and are unwrapped here.
			throw (SQLException) enlistException.getCause();
		}
	}

	private static Method loadClose() {
		try {
			return Connection.class.getMethod("close");
		} catch (NoSuchMethodException e) {
			throw new EnlistException("no close method ?");
		}
	}

	private static Method loadInTxCon(String method) {
		try {
			return InTxCon.class.getMethod(method);
		} catch (NoSuchMethodException e) {
			throw new EnlistException("no " + method + " method ?");
		}
	}

	private static Method loadMethod(String method) {
		try {
			return Connection.class.getMethod(method);
		} catch (NoSuchMethodException e) {
			throw new EnlistException("no " + method + " method ?");
		}
	}

	private static Method loadSetAutoCommit() {
		try {
			return Connection.class.getMethod("setAutoCommit", boolean.class);
		} catch (NoSuchMethodException e) {
			throw new EnlistException("no setAutoCommit method ?");
		}
	}

	/**
	 * Example: two begin calls give level 2; the inner commit lowers it to 1 and returns false,
	 * and the outer commit reaches 0, runs commit0 and returns true.
	 */
	public ActiveTxContext begin() {
		if (status == Status.NOT_IN_TX) {
			status = Status.ACTIVE;
			logger.trace("BEGIN \ud83d\ude27");
			this.nestingLvl = 1;
		} else {
			this.nestingLvl++;
			if (logger.isDebugEnabled()) {
				// Builds a string with one marker per nesting level, and only when debug logging
				// is on.
				String s = IntStream.range(0, nestingLvl).mapToObj(i -> "\ud83e\ude86").reduce("", (s1, s2) -> s1 + s2);
				logger.debug(" NESTING TX {}", s);
			}
		}
		return this;
	}

	/**
	 * @return true if this is the outermost commit call
	 * @throws SQLException
	 */
	public boolean commit() throws SQLException {
		nestingLvl--;
		if (nestingLvl == 0) {
			// Reached when an inner rollbackFor exception was caught by user code and the outer
			// block went on to commit; the whole transaction is rolled back instead.
			if (rollbackOnly.get() != null) {
				System.err.println("Force rollback for " + rollbackOnly.get());
				rollback0();
			} else {
				commit0();
			}
		} else if (nestingLvl < 0) {
			throw new SQLException("TX error: nesting level is less than 0");
		} else {
			// not finished...
			if (logger.isDebugEnabled()) {
				String s = IntStream.range(0, nestingLvl).mapToObj(i -> "\ud83e\ude86").reduce("", (s1, s2) -> s1 + s2);
				logger.debug(" UNNEST TX {}", s);
			}
		}
		return status == Status.NOT_IN_TX;
	}

	public static class NestedException extends RuntimeException {
		public NestedException(String str, Throwable cause) {
			super(str, cause);
		}
	}

	/**
	 * @throws SQLException
	 * @return true if we rolled back for real.
	 */
	public boolean rollbackFor(Throwable e) throws SQLException {
		this.nestingLvl--;
		if (this.nestingLvl == 0) {
			rollback0();
			return true;
		} else {
			// compareAndSet keeps the first nested failure when several inner blocks roll back,
			// and rethrowing lets each enclosing block unwind to its own rollbackFor.
			rollbackOnly.compareAndSet(null, e);
			logger.debug("Nested rollback at lvl {} \ud83c\udf46", nestingLvl + 1);
			if (e instanceof RuntimeException runtime) {
				throw runtime;
			} else {
				throw new NestedException("Rollback \ud83c\udf46 to nesting level " + nestingLvl, e);
			}
		}
	}

	private interface MayFail {
		void tryAction() throws Exception;
	}

	private void commit0() throws SQLException {
		List<SQLException> failures = new ArrayList<>(2);
		try {
			// Every connection is tried even after a failure; runOrRecord collects the
			// SQLExceptions and tells putConBack whether this one failed.
			for (Map.Entry<DataSource, InTxCon> ent : activeConnections.entrySet()) {
				InTxCon con = ent.getValue();
				putConBack(con, runOrRecord(con::doCommit, failures));
			}
			logger.trace("COMMITED \ud83d\udc4d\ud83c\udffb");
		} finally {
			// In finally so the context is back to NOT_IN_TX, with an empty connection map, even
			// if the loop throws.
			resetState();
		}
		if (failures.isEmpty()) {
			recoveryActions.clear();
			runCommitActions();
		} else {
			// commit failed, roll back what is left
			rollback0();
			throw failures.getFirst();
		}
	}

	private boolean runOrRecord(MayFail action, List<SQLException> failures) {
		try {
			action.tryAction();
			return false;
		} catch (Throwable e) {
			if (e instanceof SQLException sqle) {
				failures.add(sqle);
			} else {
				logger.error("Wrapping to SQLException", e);
				failures.add(new SQLException(e));
			}
			return true;
		}
	}

	private void resetState() {
		this.status = Status.NOT_IN_TX;
		this.nestingLvl = 0;
		this.activeConnections.clear();
		this.rollbackOnly.set(null);
	}

	public void rollback0() throws SQLException {
		List<SQLException> failures = new ArrayList<>(2);
		try {
			for (Map.Entry<DataSource, InTxCon> ent : activeConnections.entrySet()) {
				InTxCon con = ent.getValue();
				putConBack(con, runOrRecord(con::doRollback, failures));
			}
			logger.trace("ROLLED BACK \ud83c\udf46");
		} catch (Throwable t) {
			logger.error("Unable to rollback", t);
			throw t;
		} finally {
			// Recovery actions run and commit actions are dropped whether or not the rollbacks
			// succeeded.
			runRecoveryActions();
			commitActions.clear();
			resetState();
		}
		if (!failures.isEmpty()) {
			throw failures.getFirst();
		}
	}

	private void putConBack(InTxCon con, boolean failed) {
		try {
			if (failed) {
				logger.warn("Put connection back after failed commit/rollback of {}", this);
			}
			// backToPool closes the real connection; any failure is logged and swallowed so the
			// other connections still get returned.
			con.backToPool();
		} catch (Throwable t) {
			logger.error("Can't put back in pool after failed action, EXIT", t);
		}
	}

	private void runRecoveryActions() {
		Runnable runnable;
		int count = 0;
		// poll takes from the head and add appends at the tail, so actions run in registration
		// order; a failing action is logged and the rest still run.
		while ((runnable = recoveryActions.poll()) != null) {
			try {
				runnable.run();
				count++;
			} catch (Throwable e) {
				logger.error("Could not recover with {}", runnable, e);
			}
		}
		if (count > 0) {
			logger.info("Ran {} recovery actions before rollback", count);
		}
	}

	public void onRollback(Runnable runnable) {
		// Outside a transaction there is nothing to roll back, so the action is dropped rather
		// than queued.
		if (inTransaction()) {
			recoveryActions.add(runnable);
		}
	}

	private void runCommitActions() {
		Runnable runnable;
		int count = 0;
		while ((runnable = commitActions.poll()) != null) {
			try {
				runnable.run();
				count++;
			} catch (Throwable e) {
				logger.error("on-commit action failed {}", runnable, e);
			}
		}
		if (count > 0) {
			logger.debug("Ran {} commit action(s) after commit", count);
		}
	}

	public void onCommit(Runnable runnable) {
		if (status == Status.ACTIVE) {
			commitActions.add(runnable);
		} else {
			// With no active transaction the work is treated as already durable and runs at once
			// on the calling thread.
			runnable.run();
		}

	}

	public boolean inTransaction() {
		return status == Status.ACTIVE;
	}

	public String toString() {
		return "TxContext{xid: " + txId + ", s: " + status + ", depth: " + nestingLvl + "}";
	}

	public void abort() {
		logger.error("ABORT {}", this);
		// Does not roll back by itself: it marks the context so later statements on enlisted
		// connections fail and the outermost commit rolls back.
		rollbackOnly.compareAndSet(null, new SQLException("ABORTED transaction"));
	}

}
