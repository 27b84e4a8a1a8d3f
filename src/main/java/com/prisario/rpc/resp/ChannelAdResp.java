/*
 * Holds a channel ad response whose flags and play time arrive as strings, with helpers that turn
 * them into a boolean and an int.
 */
package com.prisario.rpc.resp;

import com.prisario.bean.ImageLinker;

import java.util.List;

/**
 * 频道广告
 */
public class ChannelAdResp {

	private String playKind;
	private String playTime; // 播放时间 秒
	private List<ImageLinker> adList; // 广告集
	private String allowedPlay; // 是否允许播放
	private String allowedClosed; // 是否允许关闭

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

	public String getAllowedPlay() {
		return allowedPlay;
	}

	public void setAllowedPlay(String allowedPlay) {
		this.allowedPlay = allowedPlay;
	}

	public String getAllowedClosed() {
		return allowedClosed;
	}

	public void setAllowedClosed(String allowedClosed) {
		this.allowedClosed = allowedClosed;
	}

	/**
	 * Only the text "true", in any letter case, allows play; null or any other value gives false,
	 * and isAllowedClosed follows the same rule.
	 */
	public boolean isAllowedPlay() {
		/**
		 * true 表示 可以播放
		 */
		return "true".equalsIgnoreCase(allowedPlay);
	}

	public boolean isAllowedClosed() {
		return "true".equalsIgnoreCase(allowedClosed);
	}

	/**
	 * Parses playTime as a decimal int, e.g. "15" gives 15; null or non-numeric text throws
	 * NumberFormatException.
	 */
	public int getPlayTimeInt() {
		return Integer.valueOf(playTime);
	}

}
