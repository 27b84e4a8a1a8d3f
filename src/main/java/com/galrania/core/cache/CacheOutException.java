package com.galrania.core.cache;

/**
 * Thrown when the cache has no room for an entry.
 */
public class CacheOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public CacheOutException(String message) {
		super(message);
	}
}
