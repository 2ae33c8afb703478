package com.dalmeria.studio;

import java.util.HashMap;

/**
 * Cache
 * Stores objects into a memory cache with optional time to live (TTL) value.
 */
public class Cache {

	private static Cache instance = null;
	private final HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry> ();

	/**
	 * Private class: Cache Entry
	 * Used to manage cache entries (serve as points of cache control).
	 */
	private class CacheEntry {

		/**
		 * Marks when tis cache entry was created.
		 */
		private final long mCreated;

		/**
		 * Stores an object.
		 */
		private final Object mObject;

		/**
		 * Marks when cache entry will expire (if ever).
		 */
		private final Long mExpires;

		/**
		 * Constructor
		 * @param Object object Cache object to be stored.
		 * @param Long timeToLive Time to live (TTL) in seconds, if provided the entry expires after it.
		 */
		public CacheEntry(Object object, Long timeToLive) {
			mObject = object;
			mCreated = System.currentTimeMillis();
			mExpires = timeToLive != null ? mCreated + timeToLive * 1000 : null;
		}

		/**
		 * Gets the cache object (null if expired).
		 * @return Object
		 */
		public Object get() {
			return mExpires == null || System.currentTimeMillis() <= mExpires ? mObject : null;
		}
	}

	/**
	 * Return a reference to the single instance, creating it when needed.
	 * @return Cache
	 */
	public static Cache getInstance() {
		if (instance == null) {
			instance = new Cache();
		}
		return instance;
	}

	/**
	 * Stores and object in memory cache for a specified time.
	 * @param String key
	 * @param Object object
	 * @param Long timeToLive
	 */
	public static void put(String key, Object object, Long timeToLive) {
		Cache inst = getInstance();
		inst.cache.put(key, inst.new CacheEntry(object, timeToLive));
	}

	/**
	 * Gets stored value.
	 * @param key
	 * @return Object stored or null
	 */
	public static Object get(String key) {
		Object obj = null;
		try {
			obj = getInstance().cache.get(key).get();
		} catch (Exception e) {
			// Missing key: return null
		}
		return obj;
	}

	/**
	 * Deletes a cached object (if exists).
	 * @param String key
	 */
	public static void del(String key) {
		getInstance().cache.remove(key);
	}
}
