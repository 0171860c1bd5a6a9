package net.ixralia.keydb.common;

/**
 * The keydb host, read from the {@code keydb.host} system property.
 */
public class KeydbBootstrapNetAddress implements IKeydbBootstrap {

	public static String getKeydbIP() {
		return System.getProperty("keydb.host", "localhost");
	}

	@Override
	public String keydbHost() {
		return getKeydbIP();
	}

}
