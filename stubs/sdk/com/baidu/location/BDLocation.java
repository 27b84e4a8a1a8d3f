// A stand-in for the Baidu location SDK's BDLocation, written for this project: one fix taken
// from an android.location.Location; the address fields come from its extras when present.
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

public class BDLocation {
	private double latitude;
	private double longitude;
	private String addrStr;
	private String province;
	private String city;
	private String district;
	private String street;
	private String streetNumber;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		Bundle extras = location.getExtras();
		if (extras != null) {
			addrStr = extras.getString("addrStr");
			province = extras.getString("province");
			city = extras.getString("city");
			district = extras.getString("district");
			street = extras.getString("street");
			streetNumber = extras.getString("streetNumber");
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}
}
