/*
 * Mutable bean for one location result handed to LocationListener. The text parts (address, city,
 * district, province, street, streetNumber) have setters only, while latitude, longitude and time
 * can be read back. Unset numbers stay at 0, so a fix at 0,0 looks the same as one that was never
 * set.
 */
package com.galrania.core.services.location;

/**
 * A location fix with its address and the time it was taken (ms).
 */
public class Address {
	private String address;
	private String city;
	private String district;
	private double latitude;
	private double longitude;
	private String province;
	private String street;
	private String streetNumber;
	private long time;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
