/*
 * Wraps the Baidu location client as a singleton Provider that delivers location fixes to the
 * listeners given to it. start() builds and starts the client only if listeners were set
 * beforehand; otherwise it logs and returns. Each fix becomes an Address that is stored in a
 * two-slot static history. The fix is forwarded to every listener when there is no earlier fix, or
 * when it lies at least 1 km from the newest stored one. requestLocation asks an already started
 * client for an extra fix.
 */
package com.galrania.core.services.location;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galrania.core.ApplicationContext;
import com.galrania.core.services.Provider;

import java.util.Date;

public class BaduLocationProvider implements Provider {
	private static BaduLocationProvider instance;
	private LocationListener[] listeners;
	private LocationClient mLocationClient;
	private static double EARTH_RADIUS = 6378.137;
	private static Address addrs[];

	private BaduLocationProvider() {

	}

	/**
	 * The address history is allocated together with the instance, and the constructor is private,
	 * so insertAddress and getLastAddress can rely on addrs existing.
	 */
	public static BaduLocationProvider getInstance() {
		if (instance != null)
			return instance;
		synchronized (BaduLocationProvider.class) {
			if (instance == null) {
				instance = new BaduLocationProvider();
				addrs = new Address[2];
			}
		}
		return instance;
	}

	/**
	 * Replaces the whole listener array rather than adding to it, so it must be called before
	 * start().
	 */
	public void addLocationListener(LocationListener[] listeners) {
		this.listeners = listeners;
	}

	@Override
	public void start() {
		if (listeners == null) {
			Log.d("BadiLocationProvider", "No Listener found,not to do");
			return;
		}
		mLocationClient = new LocationClient(ApplicationContext
				.getInstance().getApplication().getApplicationContext());
		mLocationClient.setLocOption(getLocationOption());
		mLocationClient.setForBaiduMap(false);
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation poi) {

			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				// The previous fix is read before insertAddress stores the new one. Otherwise the
				// new fix would be compared with itself, giving a distance of 0 and never
				// notifying.
				Address oldAddr = getLastAddress();
				Address address = new Address();
				address.setAddress(location.getAddrStr());
				address.setCity(location.getCity());
				address.setDistrict(location.getDistrict());
				address.setLatitude(location.getLatitude());
				address.setLongitude(location.getLongitude());
				address.setProvince(location.getProvince());
				address.setStreet(location.getStreet());
				address.setStreetNumber(location.getStreetNumber());
				address.setTime(new Date().getTime());
				insertAddress(address);
				// only notify when the position moved 1 km or more from the last one (getDistance is in km)
				if (oldAddr != null) {
					if (getDistance(address, oldAddr) < 1) {
						return;
					}
				}
				for (LocationListener listener : listeners) {
					listener.handlerLocation(address);
				}

			}
		});
		mLocationClient.start();
	}

	protected void requestLocation() {
		if (mLocationClient != null) {
			mLocationClient.requestLocation();
		}
	}

	/**
	 * Builds the location options: GPS on, bd09ll coordinates, address
	 * info and a scan every ten minutes.
	 */
	private LocationClientOption getLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setScanSpan(1000 * 60 * 10);
		option.setPriority(1);// 设置定位优先级
		option.setPoiNumber(10);
		option.disableCache(true);
		return option;
	}

	@Override
	public void stop() {
		if (mLocationClient != null && mLocationClient.isStarted())
			if (mLocationClient != null)
				mLocationClient.stop();
	}

	/**
	 * Converts degrees to radians, e.g. 180 gives Math.PI.
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 计算两个地址之间的距离
	 * 
	 * @return 返回的距离，单位km，保留四位小数
	 * */
	public static double getDistance(Address addr1, Address addr2) {
		double radLat1 = rad(addr1.getLatitude());
		double radLat2 = rad(addr2.getLatitude());
		double latDiff = rad(addr1.getLatitude()) - rad(addr2.getLatitude());
		double lngDiff = rad(addr1.getLongitude()) - rad(addr2.getLongitude());
		// Haversine central angle in radians between the two points; multiplying by EARTH_RADIUS
		// turns it into kilometres.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDiff / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(lngDiff / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounding example: 1.23456 km becomes 12345.6, rounds to 12346, and is returned as
		// 1.2346.
		return Math.round(s * 10000) / 10000.0;
	}

	private void insertAddress(Address addr) {
		if (addrs.length > 0) {
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i] == null) {
					addrs[i] = addr;
					return;
				}
			}
			// Once every slot is filled the oldest fix gives way, so the latest ones are kept.
			int oldest = 0;
			// Finds the slot with the smallest time; on equal times the lowest index wins.
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i].getTime() < addrs[oldest].getTime()) {
					oldest = i;
				}
			}
			addrs[oldest] = addr;
		}
	}
	
	/**
	 * Slots fill from index 0 in order, so the slot before the first empty one holds the newest
	 * fix. When all slots are full, the newest is the one with the largest time.
	 */
	private Address getLastAddress(){
		Address last = null;
		if (addrs.length > 0 && addrs[0]!=null) {
			for (int i = 0; i < addrs.length; i++) {
				if (addrs[i] == null) {
					last = addrs[i-1];
					return last;
				}
			}
			last = addrs[0];
			for (int i = 0; i < addrs.length; i++) {
				if (last.getTime()<addrs[i].getTime()) {
					last = addrs[i];
				}
			}
			return last;
		}
		return null;
	}
}
