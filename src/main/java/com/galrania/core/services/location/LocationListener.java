/*
 * Callback that receives one Address each time a location result is handled.
 */
package com.galrania.core.services.location;

public interface LocationListener {
	public void handlerLocation(Address address);
}
