/*
 * Checked exception that MemCacheImpl.writeCache throws when one bitmap is larger than the whole
 * cache.
 */
package com.galrania.core.cache;

/**
 * Thrown when the cache has no room for an entry.
 */
public class CacheOutException extends Exception {
	public CacheOutException(String message) {
		super(message);
	}
}
