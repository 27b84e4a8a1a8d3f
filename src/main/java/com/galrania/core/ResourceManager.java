/*
 * Lazily created singleton that collects Resource objects in a list. The fast path skips the lock
 * once the instance exists. addResource is synchronized so concurrent registrations do not corrupt
 * the ArrayList, and nothing here ever removes an entry.
 */
package com.galrania.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered resources.
 */
public class ResourceManager {
	private static ResourceManager instance;
	private List<Resource> resources = new ArrayList<Resource>();

	private ResourceManager() {
	}

	public static ResourceManager getInstance() {
		if (instance != null)
			return instance;
		synchronized (ResourceManager.class) {
			if (instance == null) {
				instance = new ResourceManager();
			}
		}
		return instance;
	}

	public synchronized void addResource(Resource resource) {
		resources.add(resource);
	}
}
