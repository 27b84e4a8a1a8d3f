package com.prisario.bean;

import android.text.TextUtils;

import com.prisario.domain.EnumChannelType;
import com.prisario.util.DeviceHelper;

/**
 * A null or empty control counts as web, and so does one equal to WEB by EnumChannelType.eq. Any
 * other value is not web.
 */
public class Channel {
	private String channelImg;
	private String channelTitle;
	private String channeUrl;
	private String control;
	
	/**
	 * @return the channelImg
	 */
	public String getChannelImg() {
		return channelImg;
	}

	/**
	 * @param channelImg the channelImg to set
	 */
	public void setChannelImg(String channelImg) {
		this.channelImg = channelImg;
	}

	/**
	 * @return the channelTitle
	 */
	public String getChannelTitle() {
		return channelTitle;
	}

	/**
	 * @param channelTitle the channelTitle to set
	 */
	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	/**
	 * @return the channeUrl
	 */
	public String getChanneUrl() {
		return channeUrl;
	}

	/**
	 * @param channeUrl the channeUrl to set
	 */
	public void setChanneUrl(String channeUrl) {
		this.channeUrl = channeUrl;
	}

	/**
	 * @return the control
	 */
	public String getControl() {
		return control;
	}

	/**
	 * @param control the control to set
	 */
	public void setControl(String control) {
		this.control = control;
	}

	public boolean isWeb() {
		return TextUtils.isEmpty(control) || EnumChannelType.WEB.eq(control);
	}

	//不同分辨率下的替换url
	public String getChannelAdaptiveUrl() {
		// Passes the stored channeUrl through DeviceHelper.getAdaptiveUrl on every call; the field
		// itself is never replaced.
		return DeviceHelper.getAdaptiveUrl(channeUrl);
	}
	
}
