/*
 * Integration tests against a Redis server on localhost port 6379. Before any test, system
 * properties point ClientProvider at localhost and set a one-second command timeout. The tests
 * cover clients built from the default settings and from explicit URIs, the JSON and object
 * codecs, and the retry loop in KeydbRearm.afterReconnect.
 */
package net.ixralia.keydb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandTimeoutException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs a Redis server (standing in for keydb) on port 6379 of this machine; .ci/run starts one.
 */
public class KeydbCommonTest {

	/**
	 * Value type for the object codec. As a record it compares by its components, including the
	 * tags list, so assertEquals checks the decoded content.
	 */
	public record Point(String name, int x, List<Integer> tags) {
	}

	@BeforeClass
	public static void settings() {
		System.setProperty("keydb.host", "localhost");
		// The one-second timeout is what makes the five-second blpop below fail early.
		System.setProperty("keydb.command.timeout.seconds", "1");
	}

	@Test
	public void clientsReachTheConfiguredServer() {
		RedisClient client = ClientProvider.newClient();
		// The URI selects database 2. Writing the same key with different values through both
		// clients shows that database 0 and database 2 are kept apart.
		RedisClient db2 = ClientProvider.newClient("redis://localhost:6379/2");
		try (StatefulRedisConnection<String, String> con = client.connect();
				StatefulRedisConnection<String, String> con2 = db2.connect()) {
			assertEquals("localhost", new KeydbBootstrapNetAddress().keydbHost());
			con.sync().set("keydb-test", "db0");
			con2.sync().set("keydb-test", "db2");
			assertEquals("db0", ClientProvider.newClient("localhost").connect().sync().get("keydb-test"));
			assertEquals("db2", con2.sync().get("keydb-test"));
			long start = System.nanoTime();
			// blpop on an empty list would block for up to 5 seconds. The client's one-second
			// command timeout throws first, and the 4-second bound checks that it did.
			assertThrows(RedisCommandTimeoutException.class, () -> con.sync().blpop(5, "keydb-empty-list"));
			assertTrue(System.nanoTime() - start < Duration.ofSeconds(4).toNanos());
		} finally {
			client.shutdown();
			db2.shutdown();
		}
	}

	@Test
	public void codecsStoreValues() {
		RedisClient client = ClientProvider.newClient();
		try {
			RedisCommands<String, JsonObject> json = client.connect(new JsonRedisCodec()).sync();
			// The nested object and the non-ASCII "é" check that the codec keeps both structure
			// and characters.
			JsonObject value = new JsonObject().put("a", 1).put("b", new JsonObject().put("c", "é"));
			json.set("keydb-json", value);
			assertEquals(value, json.get("keydb-json"));

			RedisCommands<String, Point> objects = client.connect(new ObjectCodec<>(Point.class)).sync();
			Point point = new Point("p", 3, List.of(1, 2));
			objects.set("keydb-object", point);
			assertEquals(point, objects.get("keydb-object"));
			// A key that was never written decodes to null rather than failing.
			assertNull(objects.get("keydb-missing"));
		} finally {
			client.shutdown();
		}
	}

	@Test
	public void rearmRetries() {
		AtomicInteger calls = new AtomicInteger();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// The action fails on the first call with a LOADING message and on the second with
			// another error, then succeeds on the third. afterReconnect returns true after 3
			// calls, and each failure is logged with its attempt number out of 5. System.err is
			// swapped to capture that log and restored in finally.
			assertTrue(KeydbRearm.afterReconnect("feature", () -> {
				if (calls.incrementAndGet() == 1) {
					throw new Exception("LOADING Redis is loading the dataset in memory");
				} else if (calls.get() == 2) {
					throw new Exception("connection refused");
				}
			}, 5, Duration.ofMillis(1)));
		} finally {
			System.setErr(err);
		}
		assertEquals(3, calls.get());
		String logged = log.toString();
		assertTrue(logged, logged.contains("keydb is still loading, retrying to re-arm feature (1/5)"));
		assertTrue(logged, logged.contains("Cannot re-arm feature (2/5): java.lang.Exception: connection refused"));

		calls.set(0);
		// An action that always fails is tried exactly as many times as allowed (here 3), and the
		// result is false.
		assertFalse(KeydbRearm.afterReconnect("feature", () -> {
			calls.incrementAndGet();
			throw new Exception("down");
		}, 3, Duration.ofMillis(1)));
		assertEquals(3, calls.get());

		calls.set(0);
		// With the thread already interrupted, the 30-second wait after the first failure is given
		// up. The method returns false after 1 call and leaves the interrupt flag set;
		// Thread.interrupted() checks the flag and also clears it.
		Thread.currentThread().interrupt();
		assertFalse(KeydbRearm.afterReconnect("feature", () -> {
			calls.incrementAndGet();
			throw new Exception("down");
		}, 3, Duration.ofSeconds(30)));
		assertTrue(Thread.interrupted());
		assertEquals(1, calls.get());

		// With zero attempts the action never runs, so calls stays at 1.
		assertFalse(KeydbRearm.afterReconnect("feature", calls::incrementAndGet, 0, Duration.ofMillis(1)));
		assertEquals(1, calls.get());
	}
}
