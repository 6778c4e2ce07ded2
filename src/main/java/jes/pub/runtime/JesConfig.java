/*
 * Reads configuration from two sources. Startup settings are loaded once from the jes.properties
 * classpath resource, and a same-named JVM system property overrides them. Runtime values are
 * queried from jes_config on every call through JdbcSupportDAO's static template.
 */
package jes.pub.runtime;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import jes.subsystem.s.JdbcSupportDAO;

/**
 * 系统参数：jes_config 表中的配置，及 jes.properties 中的启动设置（-D 系统属性优先）
 */
public class JesConfig {

	private static final Properties SETTINGS = new Properties();

	static {
		try (InputStream in = JesConfig.class.getResourceAsStream("/jes.properties")) {
			if (in != null) {
				// The file is read as UTF-8 rather than the ISO-8859-1 that Properties uses for
				// streams. A missing file leaves the settings empty.
				SETTINGS.load(new java.io.InputStreamReader(in, "UTF-8"));
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 启动设置 */
	public static String getSetting(String key, String defaultValue) {
		return System.getProperty(key, SETTINGS.getProperty(key, defaultValue));
	}

	public static String getConfigValue(String key) {
		List<String> values = JdbcSupportDAO.getJdbcTemplate()
				.queryForList("select CONFIG_VALUE from jes_config where CONFIG_KEY=?", String.class, key);
		return values.isEmpty() ? null : values.get(0);
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = getConfigValue(key);
		return value == null ? defaultValue : value;
	}

	public static long getConfigValue(String key, long defaultValue) {
		String value = getConfigValue(key);
		// A missing or blank value gives the default. Any other text must parse as a long, or
		// NumberFormatException is thrown.
		return value == null || value.trim().isEmpty() ? defaultValue : Long.parseLong(value.trim());
	}
}
