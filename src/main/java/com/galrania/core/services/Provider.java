/*
 * Start and stop lifecycle contract with no arguments and no return values.
 */
package com.galrania.core.services;

/**
 * A service that can be started and stopped.
 */
public interface Provider {
	public void start();

	public void stop();
}
