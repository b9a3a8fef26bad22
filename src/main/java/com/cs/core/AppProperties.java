/*
 * Loads app.properties from the class path on the first getString, under the class lock so only
 * one thread loads it. If the resource is missing, the set stays empty and every key returns its
 * default; a read failure throws IllegalStateException.
 */
package com.cs.core;

import java.io.InputStream;
import java.util.Properties;

/**
 * The application's properties: app.properties on the class path, shipped inside the jar.
 */
public class AppProperties {

	private static Properties properties = null;

	public static synchronized String getString(String key, String defaultValue) {
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream in = AppProperties.class.getResourceAsStream("/app.properties");
				if (in != null) {
					properties.load(in);
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot read app.properties", e);
			}
		}
		return properties.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		// Trims the value; only "true", in any letter case, gives true.
		return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)).trim());
	}
}
