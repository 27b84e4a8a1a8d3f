// A stand-in for the Baidu location SDK's LocationClient, written for this project: a plain
// device client whose fixes come from Android's LocationManager (GPS and network providers).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private LocationManager manager;
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	private LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void setForBaiduMap(boolean forBaiduMap) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		List<String> present = manager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (!present.contains(provider)) {
				continue;
			}
			manager.requestLocationUpdates(provider, option.getScanSpan(), 0f, updates, Looper.getMainLooper());
		}
		requestLocation();
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
		manager.removeUpdates(updates);
	}

	public boolean isStarted() {
		return started;
	}

	// Delivers the newest last known fix of the providers, if there is one.
	public void requestLocation() {
		Location last = null;
		List<String> present = manager.getAllProviders();
		for (String provider : PROVIDERS) {
			if (!present.contains(provider)) {
				continue;
			}
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime())) {
				last = l;
			}
		}
		if (last != null) {
			final Location fix = last;
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(fix);
				}
			});
		}
	}

	private void deliver(Location location) {
		BDLocation bd = new BDLocation(location);
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(bd);
		}
	}
}
