/*
 * An empty class with no fields, returned in lists by ILogRequestService.
 */
package net.ixralia.core.auditlogs;

public class AuditLogEntry {
}
