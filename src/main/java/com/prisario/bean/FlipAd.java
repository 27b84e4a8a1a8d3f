/*
 * Holds one page of flip ads: a play style, a play time kept as text, and the list of ImageLinker
 * ads. getPlayTimeInt turns the play time into a number multiplied by 1000.
 */
package com.prisario.bean;

import android.text.TextUtils;

import java.util.List;

/**
 * 翻页广告
 */
public class FlipAd {
	private String playKind; // 对这一页广告的风格
	private String playTime; // 该项广告持续播放的时间
	private List<ImageLinker> adList; // 广告集合
	public String getPlayKind() {
		return playKind;
	}
	public void setPlayKind(String playKind) {
		this.playKind = playKind;
	}
	public String getPlayTime() {
		return playTime;
	}
	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}
	public List<ImageLinker> getAdList() {
		return adList;
	}
	public void setAdList(List<ImageLinker> adList) {
		this.adList = adList;
	}

	public int getPlayTimeInt() {
		// Null or empty gives 0, and "5" gives 5000; a non-numeric value throws
		// NumberFormatException from Integer.valueOf.
		return TextUtils.isEmpty(playTime) ? 0 : Integer.valueOf(playTime) * 1000;
	}
}
