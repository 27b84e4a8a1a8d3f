/*
 * Holds one flip response: an ad image set and the list of flip images, filled and read through
 * plain getters and setters.
 */
package com.prisario.rpc.resp;

import com.prisario.bean.FlipAd;
import com.prisario.bean.FlipImage;

import java.util.List;

public class GetEliteResp {

	private FlipAd ads; // 广告图片集
	private List<FlipImage> playCotent; // 翻牌图片集

	public FlipAd getAds() {
		return ads;
	}

	public void setAds(FlipAd ads) {
		this.ads = ads;
	}

	public List<FlipImage> getPlayCotent() {
		return playCotent;
	}

	public void setPlayCotent(List<FlipImage> playCotent) {
		this.playCotent = playCotent;
	}

}
