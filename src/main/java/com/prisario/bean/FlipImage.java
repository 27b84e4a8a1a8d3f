/*
 * Bean for one flip-page item. Besides plain accessors, it derives a device-adjusted link through
 * DeviceHelper and classifies its type string through EnumFlipItemType, so the raw type has no
 * getter.
 */
package com.prisario.bean;

import com.prisario.domain.EnumFlipItemType;
import com.prisario.util.DeviceHelper;

/**
 * 精英内容（翻页项）
 */
public class FlipImage {
	private String name; // 标题
	private String imgUrl; // 图片
	private String linker; // 链接
	private String type; // 类型

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getLinker() {
		return linker;
	}

	public void setLinker(String linker) {
		this.linker = linker;
	}

	//不同分辨率下的替换url
	public String getAdaptiveLinker() {
		return DeviceHelper.getAdaptiveUrl(linker);
	}

	public boolean isNews() {
		return EnumFlipItemType.isNews(type);
	}

	public boolean isVideo() {
		return EnumFlipItemType.isVideo(type);
	}
}
