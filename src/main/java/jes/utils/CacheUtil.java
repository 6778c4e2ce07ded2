package jes.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jes.tools.ObjectBuilder;

/**
 * 进程内缓存，按缓存名分区
 */
public class CacheUtil {

	private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<String, Map<String, Object>>();

	public static void registerCache(String cacheName, String description) {
		CACHES.putIfAbsent(cacheName, new ConcurrentHashMap<String, Object>());
	}

	/** 未命中时以builder构建并缓存，构建结果为null时不缓存 */
	public static Object getCacheValue(String cacheName, String key, ObjectBuilder builder) {
		Map<String, Object> cache = CACHES.computeIfAbsent(cacheName, k -> new ConcurrentHashMap<String, Object>());
		Object value = cache.get(key);
		if (value == null) {
			value = builder.getObject();
			if (value != null) {
				cache.put(key, value);
			}
		}
		return value;
	}
}
