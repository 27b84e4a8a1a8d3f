/*
 * Process-wide singleton that stores the Application so code without a Context can reach one, such
 * as SimpleBaseCommand's no-argument constructor and HttpTemplate.download. setApplication must
 * run before those callers, or getApplication returns null.
 */
package com.galrania.core;

import android.app.Application;

/**
 * Holds the Application for code that has no Context of its own.
 */
public class ApplicationContext {
	private static ApplicationContext instance;
	private Application application;

	private ApplicationContext() {
	}

	public static ApplicationContext getInstance() {
		if (instance != null)
			return instance;
		synchronized (ApplicationContext.class) {
			if (instance == null) {
				instance = new ApplicationContext();
			}
		}
		return instance;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}
}
