package net.ixralia.core.backup.store.kafka.config;

import com.google.common.base.Suppliers;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.function.Supplier;

/**
 * Settings of the Kafka store, read from {@code kafka-store.conf} on the class path.
 */
public class KafkaStoreConfig {

	private static final Supplier<Config> CONFIG = Suppliers
			.memoize(() -> ConfigFactory.parseResources(KafkaStoreConfig.class.getClassLoader(), "kafka-store.conf")
					.resolve());

	private KafkaStoreConfig() {
	}

	public static Config get() {
		return CONFIG.get();
	}

}
