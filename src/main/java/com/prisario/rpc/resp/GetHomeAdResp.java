/*
 * Holds a home ad's time and address as raw strings, with the snake_case names kept in its
 * accessors.
 */
package com.prisario.rpc.resp;

public class GetHomeAdResp {

	private String ad_time;
	private String ad_address;

	public String getAd_address() {
		return ad_address;
	}

	public void setAd_address(String ad_address) {
		this.ad_address = ad_address;
	}

	public String getAd_time() {
		return ad_time;
	}

	public void setAd_time(String ad_time) {
		this.ad_time = ad_time;
	}

}
