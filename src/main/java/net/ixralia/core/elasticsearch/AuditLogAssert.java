/*
 * Polls an audit log service until a query returns an expected number of entries, and builds the
 * queries used for that check.
 */
package net.ixralia.core.elasticsearch;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.ixralia.core.auditlogs.AuditLogEntry;
import net.ixralia.core.auditlogs.AuditLogQuery;
import net.ixralia.core.auditlogs.api.ILogRequestService;

import org.awaitility.Awaitility;

public class AuditLogAssert {
	private final ILogRequestService service;

	private AuditLogAssert(ILogRequestService service) {
		this.service = service;
	}

	public static AuditLogAssert of(ILogRequestService service) {
		return new AuditLogAssert(service);
	}

	/**
	 * Re-runs the query until the result size equals expectedCount, keeping the latest result in
	 * an AtomicReference because the lambda cannot assign a local variable; if the count is not
	 * reached within 10 seconds, Awaitility throws instead of returning.
	 */
	public List<AuditLogEntry> assertCount(AuditLogQuery query, int expectedCount) {
		AtomicReference<List<AuditLogEntry>> logEntries = new AtomicReference<List<AuditLogEntry>>();
		Awaitility.await().atMost(10, TimeUnit.SECONDS).until(() -> {
			List<AuditLogEntry> entries = service.queryAuditLog(query);
			logEntries.set(entries);
			return entries.size() == expectedCount;
		});
		return logEntries.get();
	}

	public static AuditLogQuery query(String domainUid, String[] logtypes, String action) {
		AuditLogQuery query = new AuditLogQuery();
		query.domainUid = domainUid;
		query.logtypes = logtypes;
		query.action = action;
		query.size = 100;
		return query;
	}

	public static AuditLogQuery query(String domainUid, String[] logtypes, String action, String containerUid) {
		// Delegates to the three-argument builder so the fixed size of 100 stays shared, then adds
		// only the container filter.
		AuditLogQuery query = AuditLogAssert.query(domainUid, logtypes, action);
		query.containerUid = containerUid;
		return query;
	}

}
