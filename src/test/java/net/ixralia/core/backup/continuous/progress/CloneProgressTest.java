/*
 * Tests the process-wide clone progress and pause registries: phases, stream metrics, error
 * grouping, operator pauses, the JSON form of snapshots, the log tail and operator presence. Both
 * registries are singletons from get(), and start() calls cloneStarted before every test. The
 * counts and orderings asserted here only hold if each cloneStarted begins a clean clone.
 */
package net.ixralia.core.backup.continuous.progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.ixralia.core.backup.continuous.progress.ClonePauseRegistry.Decision;
import net.ixralia.core.backup.continuous.progress.ClonePauseRegistry.PauseAction;
import net.ixralia.core.backup.continuous.progress.ClonePauseRegistry.PausedRecord;

import org.junit.Before;
import org.junit.Test;

public class CloneProgressTest {

	private final CloneProgressRegistry registry = CloneProgressRegistry.get();
	private final ClonePauseRegistry pauses = ClonePauseRegistry.get();

	@Before
	public void start() {
		registry.cloneStarted("inst", "full");
	}

	@Test
	public void snapshotOfARunningClone() throws Exception {
		registry.declarePhase("root", "Root", null, 0, null, true);
		registry.declarePhase("a", "A", "root", 100, null, false);
		// Only b is tied to a stream topic; root is the parent of a and b, and c stands alone at
		// top level.
		registry.declarePhase("b", "B", "root", 10, "topic-b", false);
		registry.declarePhase("c", "C", null, 0, null, false);
		registry.phaseRunning("a");
		registry.phaseStep("a", "copying");
		registry.phaseEnded("a", true);
		registry.phaseRunning("b");
		// Replaces b's declared weight of 10 with 300, as checked further down.
		registry.phaseWeight("b", 300);
		AtomicLong processed = new AtomicLong(40);
		// The supplier is read at each snapshot, so changing processed between snapshots changes
		// partition 0's applied count.
		registry.registerStream("topic-b", 2, () -> List.of(
				new PartitionSnapshot(0, PartitionPhase.CATCHING_UP, 100, 50, processed.get(), 600, 1000, 5),
				new PartitionSnapshot(1, PartitionPhase.STALLED, 100, 50, 10, 400, 3000, 7)));
		registry.registerStream("topic-a", 1,
				() -> List.of(new PartitionSnapshot(0, PartitionPhase.LIVE, 10, 10, 10, 0, 0, 0)));
		registry.indexBuildStarted();
		registry.repairThreads(4);

		// On the first snapshot the rate is 0 because there is no earlier sample to compare with;
		// streams are sorted by topic, so index 1 is topic-b.
		assertEquals(0.0, registry.snapshot().streams().get(1).rate(), 0.0);
		Thread.sleep(600);
		// Applied goes from 40 to 340 in about 0.6 s, roughly 500 records/s; a longer sleep lowers
		// the rate, which is why the bound below is a range.
		processed.set(340);
		CloneProgress progress = registry.snapshot();
		registry.indexBuildEnded();

		assertEquals(List.of("root", "a", "b", "c"), progress.phases().stream().map(PhaseProgress::id).toList());
		PhaseProgress a = progress.phases().get(1);
		assertEquals(PhaseState.DONE, a.state());
		assertEquals("copying", a.step());
		assertTrue(a.endedAt() >= a.startedAt() && a.startedAt() > 0);
		assertEquals(300, progress.phases().get(2).weight());
		assertEquals(new Parallelism(1, 2, 3, 1, 4), progress.parallelism());

		assertEquals(List.of("topic-a", "topic-b"), progress.streams().stream().map(StreamProgress::topic).toList());
		StreamProgress b = progress.streams().get(1);
		// Partition columns are summed or maximised: 100+100=200, 50+50=100, 340+10=350,
		// 600+400=1000, max(1000,3000)=3000, max(5,7)=7.
		assertEquals(List.of(200L, 100L, 350L, 1000L, 3000L, 7L),
				List.of(b.estimatedTotal(), b.consumed(), b.appliedTotal(), b.lagMessages(), b.lagMaxMs(),
						b.lastRecordTimestamp()));
		assertEquals(Map.of(PartitionPhase.CATCHING_UP, 1, PartitionPhase.STALLED, 1), b.phaseCounts());
		assertEquals(List.of(1), b.stalled());
		assertTrue(b.rate() > 300 && b.rate() <= 500);
		// The ETA is the lag of 1000 messages divided by the rate, truncated to whole seconds.
		assertEquals((long) (1000 / b.rate()), b.etaSeconds());
		assertTrue(b.averageRate() > 0);
		assertFalse(b.finished());
		// topic-a is finished because its only partition is LIVE with zero lag.
		assertTrue(progress.streams().get(0).finished());

		// leaves: a DONE 100, b RUNNING 300 at half its stream, c PENDING counted as 1
		assertEquals(250.0 / 401, progress.completion(), 1e-9);
		// Only a and b sit under root, so c drops out and root stands at 250 of 400.
		assertEquals((100 + 150) / 400.0, progress.completionOf(progress.phases().get(0)), 1e-9);
		// The clone's ETA equals b's because topic-a is already finished.
		assertEquals(b.etaSeconds(), progress.etaSeconds());
		assertTrue(progress.elapsedMs() >= 600);
		assertEquals(CloneState.RUNNING, progress.state());
	}

	private static RuntimeException failure(String message) {
		return new IllegalStateException("wrapped", new IOException(message));
	}

	@Test
	public void errorsAreGroupedByFingerprint() {
		// Both failures come from the same helper and differ in partition, offset, key and
		// message, yet they share a fingerprint, so the message is not part of it.
		CloneErrorReport first = registry.errorOccurred("t", 0, 10, "mail", "k1", failure("disk"));
		CloneErrorReport again = registry.errorOccurred("t", 2, 20, "mail", "k2", failure("other"));
		assertEquals(first.fingerprint(), again.fingerprint());
		assertEquals(12, first.fingerprint().length());
		assertEquals(2, again.count());
		// The returned report takes partition and offset from the latest occurrence, but key and
		// cause from the first; the cause is the innermost exception's simple name and message.
		assertEquals(List.of(2, 20L, "k1", "IOException: disk"),
				List.of(again.partition(), again.offset(), again.key(), again.cause()));
		// The location names the frame that created the exception, here the failure helper.
		assertTrue(again.location(), again.location().startsWith(getClass().getName() + ".failure:"));

		CloneErrorReport other = registry.errorOccurred("t", 0, 30, "mail", "k3", new IllegalArgumentException());
		assertNotEquals(first.fingerprint(), other.fingerprint());
		// A cause with no message is just the simple class name.
		assertEquals("IllegalArgumentException", CloneErrorReport.causeOf(new IllegalArgumentException()));
		// The later-created group comes first in the snapshot.
		assertEquals(List.of(other.fingerprint(), first.fingerprint()),
				registry.snapshot().errors().stream().map(CloneErrorReport::fingerprint).toList());
	}

	@Test
	public void snapshotJsonRoundTrip() throws Exception {
		registry.declarePhase("a", "A", null, 5, "topic", true);
		registry.phaseRunning("a");
		registry.registerStream("topic", 1,
				() -> List.of(new PartitionSnapshot(3, PartitionPhase.STALLED, 9, 4, 4, 5, 20, 100)));
		registry.streamDomain("topic", "domain.tld");
		registry.errorOccurred("topic", 3, 4, "contact", "key", failure("bad"));
		// The snapshot is filled with a phase, a stream with a domain, an error, a pause, a log
		// line and an ended state, so the JSON form must carry each of them.
		pauses.pause("topic", 3, 4, 100, "key".getBytes(), null, "contact", "fp", "cause", "here", 7);
		registry.logTail().append("line");
		registry.cloneEnded(false, "stopped");
		CloneProgress progress = registry.snapshot();
		// Encoding to text and parsing again catches values that live in a JsonObject but do not
		// survive JSON text.
		assertEquals(progress, CloneProgress.fromJson(new JsonObject(progress.toJson().encode())));
		// Missing fields are read as zero.
		assertEquals(Parallelism.fromJson(new JsonObject()), new Parallelism(0, 0, 0, 0, 0));
	}

	@Test
	public void pausesWaitForTheOperator() throws Exception {
		byte[] payload = "{\"v\":1}".getBytes(StandardCharsets.UTF_8);
		PausedRecord record = pauses.pause("topic", 1, 42, 1000, "key".getBytes(), payload, "mail", "fp1", "cause",
				"where", 3);
		// One open pause is enough to turn the clone state to PAUSED.
		assertEquals(CloneState.PAUSED, registry.snapshot().state());
		assertEquals(record.id(), registry.snapshot().pauses().getFirst().id());
		// The payload is written to a file so that the operator can edit it there.
		assertArrayEquals(payload, Files.readAllBytes(record.payloadPath()));
		assertEquals(Optional.of(record), pauses.pausedOn("topic", 1));

		Files.writeString(record.payloadPath(), "{\"v\":2}");
		// editedPayload reads the file again, so the operator's change is what comes back.
		assertEquals("{\"v\":2}", new String(pauses.editedPayload(record), StandardCharsets.UTF_8));
		// A decision for an unknown id is ignored: nothing can be taken and the clone stays
		// paused.
		pauses.decide("unknown", PauseAction.ABORT, null);
		assertEquals(Optional.empty(), pauses.takeDecision("topic", 1));
		assertEquals(CloneState.PAUSED, registry.snapshot().state());

		pauses.decide(record.id(), PauseAction.SKIP_ALL, null);
		// SKIP_ALL records the fingerprint as always skipped.
		assertTrue(pauses.alwaysSkipped("fp1"));
		Decision decision = pauses.takeDecision("topic", 1).orElseThrow();
		assertEquals(PauseAction.SKIP_ALL, decision.action());
		// takeDecision hands a decision out only once; the second call is empty, and with the
		// pause decided the state returns to RUNNING.
		assertEquals(Optional.empty(), pauses.takeDecision("topic", 1));
		assertEquals(CloneState.RUNNING, registry.snapshot().state());

		pauses.release(record);
		// release deletes the payload file.
		assertFalse(Files.exists(record.payloadPath()));
		// The other actions reach takeDecision unchanged but, as the check below shows, do not
		// mark fp2 as always skipped.
		for (PauseAction action : List.of(PauseAction.SKIP, PauseAction.RETRY, PauseAction.EDIT, PauseAction.ABORT)) {
			PausedRecord next = pauses.pause("topic", 2, 43, 1000, null, payload, "mail", "fp2", "c", "w", 0);
			pauses.decide(next.id(), action, "edit".getBytes());
			assertEquals(action, pauses.takeDecision("topic", 2).orElseThrow().action());
			pauses.release(next);
		}
		assertFalse(pauses.alwaysSkipped("fp2"));
	}

	@Test
	public void logTailAndOperatorPresence() throws Exception {
		CloneLogTail tail = new CloneLogTail();
		for (int i = 0; i < 6; i++) {
			tail.append("line " + i);
		}
		tail.append(" ");
		tail.append("x".repeat(200));
		assertEquals(List.of("line 2", "line 3", "line 4", "line 5", "x".repeat(180)), tail.lines());

		// A 100 ms window: lastSeenMsAgo is -1 before any heartbeat, and 150 ms after one the
		// operator no longer counts as attached.
		CloneOperatorPresence presence = new CloneOperatorPresence(100);
		assertFalse(presence.attached());
		assertEquals(-1, presence.lastSeenMsAgo());
		presence.heartbeat();
		assertTrue(presence.attached());
		Thread.sleep(150);
		assertFalse(presence.attached());
	}

}
