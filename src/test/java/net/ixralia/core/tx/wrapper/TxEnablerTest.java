/*
 * Tests TxEnabler, which wraps a DataSource or a Caffeine cache. Inside TxEnabler.atomically,
 * every call on the same thread gets the same enlisted connection, and nested atomically calls
 * join the outer transaction. Work is committed only when the outermost call returns normally and
 * is rolled back on failure. The database is an in-memory H2 database kept alive between
 * connections by DB_CLOSE_DELAY=-1. Before each test, setUp uses the raw H2 source to create table
 * t and empty it, so every test starts from a count of 0.
 */
package net.ixralia.core.tx.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import javax.sql.DataSource;

import net.ixralia.system.state.provider.IStateProvider;
import net.ixralia.system.state.provider.StateProvider;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

public class TxEnablerTest {

	private DataSource ds;

	@Before
	public void setUp() throws SQLException {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
		// Only ds goes through TxEnabler. The table setup below uses the raw H2 source, so it is
		// never part of a transaction.
		ds = TxEnabler.wrap(h2);
		try (Connection c = h2.getConnection(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS t (v INT)");
			st.execute("DELETE FROM t");
		}
	}

	/**
	 * The connection is left open. Inside atomically it is the enlisted transaction connection,
	 * which later statements in the same block keep using.
	 */
	private void insert(int v) {
		try {
			Connection c = ds.getConnection();
			try (Statement st = c.createStatement()) {
				st.execute("INSERT INTO t VALUES (" + v + ")");
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The connection is closed after each query. When this runs on another thread it is outside
	 * any transaction, so it sees only committed rows.
	 */
	private int count() throws SQLException {
		try (Connection c = ds.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM t")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void enlistsOneConnectionAndCommitsAtTheOutermostLevel() throws Exception {
		TxEnabler.atomically(() -> {
			try {
				Connection c = ds.getConnection();
				// Asking twice on the same thread, and again in the nested block, must return the
				// same connection object.
				assertSame(c, ds.getConnection());
				TxEnabler.atomically(() -> {
					try {
						assertSame(c, ds.getConnection());
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
					insert(1);
				});
				// These calls on the enlisted connection must not end the transaction. Both
				// inserts are still counted once the outer block commits, which gives the final
				// count of 2.
				c.setAutoCommit(true);
				c.commit();
				c.rollback();
				c.close();
				insert(2);
				// nothing is visible from outside before the outermost commit
				assertEquals(0, (int) CompletableFuture.supplyAsync(() -> {
					try {
						return count();
					} catch (SQLException e) {
						throw new RuntimeException(e);
					}
				}).join());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(2, count());
	}

	@Test
	public void failuresRollBack() throws Exception {
		IllegalStateException ise = new IllegalStateException("boom");
		// An unchecked exception is rethrown as the same object. The checked exception below is
		// wrapped in TxEnabler.TxFault, with the original kept as the cause.
		assertSame(ise, assertThrows(IllegalStateException.class, () -> TxEnabler.atomically(() -> {
			insert(1);
			throw ise;
		})));
		Exception checked = new Exception("checked");
		assertSame(checked, assertThrows(TxEnabler.TxFault.class, () -> TxEnabler.atomically(() -> {
			insert(1);
			throw checked;
		})).getCause());
		assertEquals(0, count());

		// The outer block returns normally and catches the inner failure itself. Even so, the
		// count stays 0, because the inner failure rolls back the whole transaction, including the
		// outer insert(1).
		TxEnabler.atomically(() -> {
			insert(1);
			assertThrows(IllegalStateException.class, () -> TxEnabler.atomically(() -> {
				insert(2);
				throw new IllegalStateException("inner");
			}));
		});
		assertEquals(0, count());
	}

	@Test
	public void commitAndRecoveryActions() throws Exception {
		List<String> ran = new ArrayList<>();
		// Outside a transaction, a durable storage action runs at once. Inside one, it waits for
		// the commit, and a recovery action runs only on rollback. The list therefore ends as now,
		// committed, recovered-2.
		TxEnabler.durableStorageAction(() -> ran.add("now"));
		assertFalse(TxEnabler.isInTransaction());
		TxEnabler.atomically(() -> {
			assertTrue(TxEnabler.isInTransaction());
			TxEnabler.durableStorageAction(() -> ran.add("committed"));
			TxEnabler.recoveryAction(() -> ran.add("recovered-1"));
			assertEquals(List.of("now"), ran);
		});
		assertThrows(IllegalStateException.class, () -> TxEnabler.atomically(() -> {
			TxEnabler.durableStorageAction(() -> ran.add("committed-2"));
			TxEnabler.recoveryAction(() -> ran.add("recovered-2"));
			throw new IllegalStateException();
		}));
		assertEquals(List.of("now", "committed", "recovered-2"), ran);
	}

	@Test
	public void shutdownAbortsOpenTransactions() throws Exception {
		// The latches fix the order. The worker signals enlisted once its transaction holds a row,
		// and the test calls shutdown only after that. The worker then continues, and its second
		// insert fails with an exception whose cause is an SQLException. Nothing was committed.
		CountDownLatch enlisted = new CountDownLatch(1);
		CountDownLatch shutDown = new CountDownLatch(1);
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		Thread worker = new Thread(() -> {
			try {
				TxEnabler.atomically(() -> {
					insert(1);
					enlisted.countDown();
					try {
						shutDown.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					insert(2);
				});
				failure.complete(null);
			} catch (Throwable t) {
				failure.complete(t);
			}
		});
		worker.start();
		enlisted.await();
		TxEnabler.shutdown();
		shutDown.countDown();
		assertTrue(failure.get().getCause() instanceof SQLException);
		assertEquals(0, count());
	}

	@Test
	public void noTransactionWhileCloning() throws Exception {
		// While the state provider reports CLONING, atomically runs the block without a
		// transaction. The insert is therefore kept despite the exception, giving a count of 1.
		// The provider is reset in finally so that other tests are not affected.
		StateProvider.setProvider(() -> IStateProvider.CloningState.CLONING);
		try {
			assertThrows(IllegalStateException.class, () -> TxEnabler.atomically(() -> {
				assertFalse(TxEnabler.isInTransaction());
				insert(1);
				throw new IllegalStateException();
			}));
		} finally {
			StateProvider.setProvider(null);
		}
		assertEquals(1, count());
	}

	@Test
	public void cacheWritesStayInTheTransaction() throws Exception {
		Cache<String, String> delegate = Caffeine.newBuilder().build();
		// Writes through the wrapper inside a transaction are seen only by the writing thread;
		// other threads still read the delegate's "old" value. After commit the delegate holds
		// nothing for "a", so the committed put removed the entry instead of storing "new".
		Cache<String, String> cache = TxEnabler.wrap(delegate);
		delegate.put("a", "old");
		delegate.put("b", "old");
		TxEnabler.atomically(() -> {
			cache.put("a", "new");
			assertEquals("new", cache.getIfPresent("a"));
			assertEquals("old", CompletableFuture.supplyAsync(() -> cache.getIfPresent("a")).join());
		});
		assertNull(delegate.getIfPresent("a"));
		assertThrows(IllegalStateException.class, () -> TxEnabler.atomically(() -> {
			cache.invalidate("b");
			assertEquals("old", CompletableFuture.supplyAsync(() -> cache.getIfPresent("b")).join());
			// After the invalidate in this transaction, get runs the loader and returns "loaded".
			// After the rollback the delegate also holds nothing for "b".
			assertEquals("loaded", cache.get("b", k -> "loaded"));
			throw new IllegalStateException();
		}));
		assertNull(delegate.getIfPresent("b"));
	}
}
