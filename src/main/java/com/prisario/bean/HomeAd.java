package com.prisario.bean;

public class HomeAd {
	private String adId;
	private String path;
	private String playTime;
	private String type;
	private String isClick;
	private String linker;
	public String getIsClick() {
		return isClick;
	}
	public void setIsClick(String isClick) {
		this.isClick = isClick;
	}
	public String getLinker() {
		return linker;
	}
	public void setLinker(String linker) {
		this.linker = linker;
	}
	/**
	 * @return the playTime
	 */
	public String getPlayTime() {
		return playTime;
	}
	/**
	 * Returns playTime unconverted, e.g. "8" gives 8, unlike FlipAd which scales to milliseconds.
	 * Null or non-numeric text falls back to df instead of throwing.
	 */
	public int getPlayTimeInt(int df) {
		try{
			return Integer.valueOf(playTime);
		}catch(Exception e) {
			return df;
		}
	}
	/**
	 * @return the adId
	 */
	public String getAdId() {
		return adId;
	}
	/**
	 * @param adId the adId to set
	 */
	public void setAdId(String adId) {
		this.adId = adId;
	}
	/**
	 * @param playTime the playTime to set
	 */
	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	
}
