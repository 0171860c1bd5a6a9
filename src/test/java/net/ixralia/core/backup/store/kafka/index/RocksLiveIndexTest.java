/*
 * Integration tests of RocksIndexBuilder against a single-node in-process Kafka cluster. Each test
 * creates its own topic, produces String keys with Integer values, builds a live index, waits on
 * readyFuture before reading, and closes the index at the end. The tests cover keeping the latest
 * value per key, null values as deletions, filter, map, flatMap and reduce stages, keys whose
 * first byte has any value, close during a slow mapping, a build after a failed open, and resuming
 * from committed consumer offsets.
 */
package net.ixralia.core.backup.store.kafka.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.ixralia.core.backup.continuous.index.IIndexBuilder.ReMapped;
import net.ixralia.core.backup.continuous.index.IStreamLiveIndex;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RocksLiveIndexTest {

	private static KafkaClusterTestKit kafka;
	private static Admin admin;
	private static KafkaProducer<String, Integer> producer;

	@BeforeClass
	public static void startKafka() throws Exception {
		// The system property points the index files at a new temporary directory before any
		// builder runs, so each run starts without stores from an earlier run.
		System.setProperty("bm.index.rocks.root", Files.createTempDirectory("rocks-idx").toString());
		// One combined broker and controller; zero initial rebalance delay lets index consumers
		// start reading at once, and a replication factor of 1 for the offsets topic is needed
		// because the cluster has a single broker.
		kafka = new KafkaClusterTestKit.Builder(
				new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
				.setConfigProp("group.initial.rebalance.delay.ms", "0")
				.setConfigProp("offsets.topic.replication.factor", "1").build();
		// The KRaft storage must be formatted before startup, and brokers must be ready before the
		// admin and producer connect.
		kafka.format();
		kafka.startup();
		kafka.waitForReadyBrokers();
		Properties props = new Properties();
		props.put("bootstrap.servers", kafka.bootstrapServers());
		admin = Admin.create(props);
		// The serializers match the String and Integer serdes that the builders read with.
		producer = new KafkaProducer<>(props, new StringSerializer(), new IntegerSerializer());
	}

	@AfterClass
	public static void stopKafka() throws Exception {
		producer.close();
		admin.close();
		kafka.close();
	}

	private static void topic(String name) throws Exception {
		// Three partitions with one replica; creation is awaited for up to 30 seconds so the topic
		// exists before records are sent.
		admin.createTopics(List.of(new NewTopic(name, 3, (short) 1))).all().get(30, TimeUnit.SECONDS);
	}

	/**
	 * Arguments alternate key and value, and a null value is sent as a Kafka tombstone; flush
	 * makes sure every record is sent before the caller goes on.
	 */
	private static void send(String topic, Object... keyValues) throws Exception {
		for (int i = 0; i < keyValues.length; i += 2) {
			producer.send(new ProducerRecord<>(topic, (String) keyValues[i], (Integer) keyValues[i + 1]));
		}
		producer.flush();
	}

	private static RocksIndexBuilder<String, Integer> builder(String topic, String name) {
		return RocksIndexBuilder.indexBuilder(kafka.bootstrapServers(), List.of(topic), name, Serdes.String(),
				Serdes.Integer());
	}

	private static <K, V> IStreamLiveIndex<K, V> ready(IStreamLiveIndex<K, V> index) throws Exception {
		// Waits up to 60 seconds for the index to finish its first load.
		return index.readyFuture().get(60, TimeUnit.SECONDS);
	}

	private static <K, V> Map<K, V> content(IStreamLiveIndex<K, V> index) {
		// Copies the whole index into a TreeMap so the content can be compared with a Map literal.
		Map<K, V> all = new TreeMap<>();
		index.forEach(all::put);
		return all;
	}

	private static void await(IStreamLiveIndex<String, Integer> index, String key, Integer value)
			throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		// Polls every 50 ms for up to 30 seconds until the key holds the expected value.
		while (!value.equals(index.get(key))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(key + " never became " + value + " (" + index.get(key) + ")");
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void indexesTheLatestValueOfEachKey() throws Exception {
		topic("plain");
		// a is written 1 then 10, so it must end at 10; c is written 3 then null, so the tombstone
		// removes it.
		send("plain", "a", 1, "b", 2, "c", 3, "a", 10, "c", null);
		IStreamLiveIndex<String, Integer> index = ready(builder("plain", "plain").build(Serdes.String(), Serdes.Integer()));
		try {
			assertEquals(10, (int) index.get("a"));
			assertNull(index.get("c"));
			assertEquals(Map.of("a", 10, "b", 2), content(index));

			// Records sent after the index is ready are applied live: d appears and the tombstone
			// for b removes it.
			send("plain", "d", 4, "b", null);
			await(index, "d", 4);
			assertNull(index.get("b"));
		} finally {
			index.close();
		}
	}

	@Test
	public void reshapesRecords() throws Exception {
		topic("shape");
		send("shape", "a", 1, "b", 2, "c", 3);
		// Stages apply in order: the filter drops b=2, the map turns a=1 and c=3 into A=10 and
		// C=30, and flatMap emits two entries for each remaining record.
		IStreamLiveIndex<String, String> index = ready(builder("shape", "shape") //
				.filter((k, v) -> v != 2) //
				.map((k, v) -> new ReMapped<>(k.toUpperCase(), v * 10)) //
				.flatMap((k, v) -> List.of(new ReMapped<>(k, "v" + v), new ReMapped<>(k + "-copy", "c" + v)))
				.build(Serdes.String(), Serdes.String()));
		try {
			assertEquals(Map.of("A", "v10", "A-copy", "c10", "C", "v30", "C-copy", "c30"), content(index));
		} finally {
			index.close();
		}
	}

	@Test
	public void indexesKeysStartingWithAnyByte() throws Exception {
		topic("negative");
		send("negative", "a", 1, "b", 2);
		// Negative ints serialize big-endian with a first byte of 0xFF, so keys -1 and -2 check
		// that key bytes with the high bit set are stored and read back.
		IStreamLiveIndex<Integer, String> index = ready(builder("negative", "negative") //
				.map((k, v) -> new ReMapped<>(-v, k)).build(Serdes.Integer(), Serdes.String()));
		try {
			assertEquals(Map.of(-1, "a", -2, "b"), content(index));
		} finally {
			index.close();
		}
	}

	@Test
	public void closeWaitsForTheBatchBeingWritten() throws Exception {
		topic("slow");
		CountDownLatch started = new CountDownLatch(1);
		AtomicBoolean written = new AtomicBoolean();
		// The mapping blocks on value 0 after counting down the latch, so close is called while a
		// batch is still being mapped.
		IStreamLiveIndex<String, Integer> index = ready(builder("slow", "slow").map((k, v) -> {
			if (v == 0) {
				started.countDown();
				try {
					Thread.sleep(11_000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				written.set(true);
			}
			return new ReMapped<>(k, v);
		}).build(Serdes.String(), Serdes.Integer()));
		send("slow", "a", 0);
		started.await();
		index.close();
		// written is only true if close waited for the blocked mapping to return.
		assertTrue(written.get());
	}

	@Test
	public void aFailedOpenLeavesTheStoreFree() throws Exception {
		topic("reopen");
		send("reopen", "a", 1);
		// "no-port" is not a host:port address, so the build throws; it uses the same index name
		// as the build that follows, which must still succeed afterwards.
		assertThrows(KafkaException.class, () -> RocksIndexBuilder
				.indexBuilder("no-port", List.of("reopen"), "reopen", Serdes.String(), Serdes.Integer())
				.build(Serdes.String(), Serdes.Integer()));
		IStreamLiveIndex<String, Integer> index = ready(builder("reopen", "reopen").build(Serdes.String(), Serdes.Integer()));
		try {
			assertEquals(1, (int) index.get("a"));
		} finally {
			index.close();
		}
	}

	@Test
	public void reducesAndResumesFromCommittedOffsets() throws Exception {
		topic("sums");
		send("sums", "a", 1, "b", 5, "a", 2);
		IStreamLiveIndex<String, Integer> index = ready(
				builder("sums", "sums").reduce(Integer::sum).build(Serdes.String(), Serdes.Integer()));
		assertEquals(Map.of("a", 3, "b", 5), content(index));
		index.close();
		List<String> groups = sumsGroups();
		// The index commits its offsets under exactly one consumer group named after the index.
		assertEquals(1, groups.size());

		send("sums", "a", 4);
		// Reopening must read only the new a=4, giving 3+4=7; reading every record again would
		// give 3+1+2+4=10.
		index = ready(builder("sums", "sums").reduce(Integer::sum).build(Serdes.String(), Serdes.Integer()));
		try {
			// records read before the close are not read again
			await(index, "a", 7);
			assertEquals(Map.of("a", 7, "b", 5), content(index));
			// The reopened index reuses the same consumer group instead of creating another.
			assertEquals(groups, sumsGroups());
		} finally {
			index.close();
		}
	}

	private static List<String> sumsGroups() throws Exception {
		// Lists every consumer group and keeps the ones with the prefix used for the sums index.
		return admin.listConsumerGroups().all().get().stream().map(ConsumerGroupListing::groupId)
				.filter(g -> g.startsWith("clone-idx-sums-")).toList();
	}
}
