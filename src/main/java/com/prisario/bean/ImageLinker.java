/*
 * Ad image bean; only imgUrl has a setter, while adId and linker can only be read here.
 */
package com.prisario.bean;

/**
 * 带链接的广告图片
 */
public class ImageLinker {
	private String adId; // 广告ID
	private String linker; // 链接
	private String imgUrl; // 图片

	public String getAdId() {
		return adId;
	}

	public String getLinker() {
		return linker;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
