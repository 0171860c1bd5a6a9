/*
 * Checks two parts of AuditLogAssert. The first is the query builder with its defaults. The second
 * is assertCount, which keeps running a supplied query function until it returns the expected
 * number of entries. When that never happens, it throws Awaitility's ConditionTimeoutException.
 */
package net.ixralia.core.elasticsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.ixralia.core.auditlogs.AuditLogEntry;
import net.ixralia.core.auditlogs.AuditLogQuery;

import org.awaitility.core.ConditionTimeoutException;
import org.junit.Test;

public class AuditLogAssertTest {

	@Test
	public void queries() {
		AuditLogQuery query = AuditLogAssert.query("dom", new String[] { "mail" }, "created");
		// Without a container argument, the query has size 100 and containerUid stays null. The
		// four-argument overload sets containerUid and keeps the same size.
		assertEquals(List.of("dom", "created", 100), List.of(query.domainUid, query.action, query.size));
		assertArrayEquals(new String[] { "mail" }, query.logtypes);
		assertNull(query.containerUid);
		AuditLogQuery inContainer = AuditLogAssert.query("dom", new String[] { "mail" }, "created", "box");
		assertEquals(List.of("box", 100), List.of(inContainer.containerUid, inContainer.size));
	}

	@Test
	public void waitsForTheExpectedCount() {
		long start = System.currentTimeMillis();
		AuditLogQuery query = AuditLogAssert.query("dom", new String[] { "mail" }, "created");
		List<AuditLogQuery> seen = new ArrayList<>();
		AuditLogAssert audit = AuditLogAssert.of(q -> {
			seen.add(q);
			List<AuditLogEntry> entries = new ArrayList<>();
			// one entry more every 300 ms
			for (long i = 0; i < (System.currentTimeMillis() - start) / 300; i++) {
				entries.add(new AuditLogEntry());
			}
			return entries;
		});
		assertEquals(3, audit.assertCount(query, 3).size());
		// The function was called with the very query object given to assertCount.
		assertSame(query, seen.getFirst());
		// A source that always returns an empty list can never reach 1, so the wait runs out and
		// times out.
		assertThrows(ConditionTimeoutException.class, () -> AuditLogAssert.of(q -> List.of()).assertCount(query, 1));
	}
}
