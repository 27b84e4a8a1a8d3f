/*
 * Declares two drop operations, clear and releaseResource, for objects registered with
 * ResourceManager.
 */
package com.galrania.core;

/**
 * Something that holds data or threads which can be dropped.
 */
public interface Resource {
	public void clear();

	public void releaseResource();
}
