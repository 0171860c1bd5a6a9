/*
 * Declares one call that takes an AuditLogQuery and returns audit log entries as a list.
 */
package net.ixralia.core.auditlogs.api;

import java.util.List;

import net.ixralia.core.auditlogs.AuditLogEntry;
import net.ixralia.core.auditlogs.AuditLogQuery;

public interface ILogRequestService {

	public List<AuditLogEntry> queryAuditLog(AuditLogQuery query);

}
