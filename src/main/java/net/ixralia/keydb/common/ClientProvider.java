/*
 * Creates Lettuce Redis clients that share one lazily built set of client resources, and gives
 * each connection URI a command timeout read once at class load.
 */
package net.ixralia.keydb.common;

import com.google.common.base.Suppliers;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;

import java.time.Duration;
import java.util.function.Supplier;

public class ClientProvider {

	public static String NOTIFY_KEYSPACE_EVENTCONFIG = "KE$x";

	private static final Supplier<ClientResources> nettyRes;
	private static final Duration COMMAND_TIMEOUT;
	private static final Supplier<RedisURI> redisUri;

	static {
		System.setProperty("io.lettuce.core.iouring", "false");
		// Built on first use and shared by every client created here.
		nettyRes = Suppliers.memoize(DefaultClientResources::create);
		// Read once from the keydb.command.timeout.seconds system property, defaulting to 10
		// seconds.
		COMMAND_TIMEOUT = Duration.ofSeconds(Integer.getInteger("keydb.command.timeout.seconds", 10));
		// Resolved on the first no-argument newClient call and reused afterwards.
		redisUri = Suppliers.memoize(() -> toUri(KeydbBootstrapNetAddress.getKeydbIP()));
	}

	private ClientProvider() {
		// static usage
	}

	public static RedisClient newClient() {
		return RedisClient.create(nettyRes.get(), redisUri.get());
	}

	public static RedisClient newClient(String address) {
		return RedisClient.create(nettyRes.get(), toUri(address));
	}

	private static RedisURI toUri(String address) {
		RedisURI uri = address.contains("://") //
				? RedisURI.create(address)
				: RedisURI.create("redis://" + address + ":" + RedisURI.DEFAULT_REDIS_PORT);
		uri.setTimeout(COMMAND_TIMEOUT);
		return uri;
	}

}
