/*
 * Holds query criteria as public fields; size is a primitive int, so it defaults to zero.
 */
package net.ixralia.core.auditlogs;

public class AuditLogQuery {

	public String domainUid;
	public String[] logtypes;
	public String action;
	public int size;
	public String containerUid;

}
