/*
 * Loads key and value pairs from a file or stream into one Properties object and looks values up
 * by key, giving null for a missing key. A second load adds and overwrites keys without clearing
 * earlier ones.
 */
package com.vmware.stellar.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file and hands out its values.
 */
public class Settings {
	private final Properties moProperties = new Properties();

	public void readFrom(File file) throws IOException {
		try (InputStream stream = new FileInputStream(file)) {
			readFrom(stream);
		}
	}

	public void readFrom(InputStream stream) throws IOException {
		moProperties.load(stream);
	}

	public String getStringProperty(String key) {
		return moProperties.getProperty(key);
	}

	public Properties asProperties() {
		return moProperties;
	}
}
