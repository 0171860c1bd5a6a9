/*
 * Returns the IP of the NODE service container as the host string for tests.
 */
package net.ixralia.core.node;

import net.ixralia.testcontainers.service.BmContainers;
import net.ixralia.testcontainers.service.BmService;

public class NodeTestHelper {
	public static String getHost() {
		// Ensures the container is started before its IP is read.
		BmContainers.ensureStarted(BmService.NODE);
		return BmContainers.getIp(BmService.NODE);
	}
}
