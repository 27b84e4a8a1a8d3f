/*
 * Keeps app-wide state in one lazily created instance that is registered with ResourceManager:
 * channels, flip ad, elite content, user, home ads, flags, load URL, phone and app version.
 * Setters store the caller's objects by reference, not copies. releaseResource empties and drops
 * the channel list and elite content, drops the flip ad and resets the feedback text. It leaves
 * the user, flags, home ads, URL, phone and version in place. clear does nothing.
 */
package com.prisario.domain;

import android.view.View;

import com.prisario.bean.Channel;
import com.prisario.bean.FlipAd;
import com.prisario.bean.FlipImage;
import com.prisario.bean.HomeAd;
import com.prisario.bean.User;
import com.galrania.core.Resource;
import com.galrania.core.ResourceManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class DataCenter implements Resource {
	private static volatile DataCenter instance;
	private String currentAppVersion = null;
	private List<Channel> channelList = null;
	private FlipAd flipAd = null;
	private List<FlipImage> eliteContent = null;
	/**
	 * A weak reference, so holding the View here does not keep it alive. Once it is collected, the
	 * getter returns null.
	 */
	private WeakReference<View> slidingIgnoredView;
	private User user = null;
	/**
	 * Starts as an empty string and is reset to one, never to null, by releaseResource.
	 */
	private String feedBackHolderContent = "";
	private boolean isHomeAd = false;
	private boolean isGDT = false;
	private boolean isBackPlay = false;
	private boolean isPortal = false;
	private boolean isDoBrows = false;
	private List<HomeAd> homeAds;
	private String loadUrl;
	private String phone = "";

	private DataCenter() {
	}

	/**
	 * The volatile field lets the unsynchronized fast path see a fully built instance, and the
	 * lock makes sure only one is created and registered.
	 */
	public static DataCenter getInstance() {
		if (instance != null) {
			return instance;
		}

		synchronized (DataCenter.class) {
			if (instance == null) {
				instance = new DataCenter();
				ResourceManager.getInstance().addResource(instance);
			}
		}

		return instance;
	}

	public String getCurrentAppVersion() {
		return this.currentAppVersion;
	}

	public void setCurrentAppVersion(String currentAppVersion) {
		this.currentAppVersion = currentAppVersion;
	}

	public List<Channel> getChannelList() {
		return this.channelList;
	}

	public void setChannelList(List<Channel> channelList) {
		this.channelList = channelList;
	}

	public FlipAd getFlipAd() {
		return this.flipAd;
	}

	public void setFlipAd(FlipAd flipAd) {
		this.flipAd = flipAd;
	}

	public List<FlipImage> getEliteContent() {
		return this.eliteContent;
	}

	public void setEliteContent(List<FlipImage> eliteContents) {
		this.eliteContent = eliteContents;
	}

	public View getSlidingIgnoredView() {
		return this.slidingIgnoredView == null ? null : this.slidingIgnoredView
				.get();
	}

	public void setSlidingIgnoredView(View slidingIgnoredView) {
		// A null argument is wrapped as well, and the getter then returns null.
		this.slidingIgnoredView = new WeakReference<>(slidingIgnoredView);
	}

	public void setFeedBackHolderContent(String feedBackHolderContent) {
		this.feedBackHolderContent = feedBackHolderContent;
	}

	public String getFeedBackHolderContent() {
		return this.feedBackHolderContent;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return this.user;
	}

	/**
	 * True only when channels, flip ad and elite content are all loaded. After releaseResource
	 * nulls them, it returns false until all three are set again.
	 */
	public boolean isBackgroundRunning() {
		return (this.channelList != null) && (this.flipAd != null)
				&& (this.eliteContent != null);
	}

	@Override
	public void clear() {
	}

	@Override
	public void releaseResource() {
		if (this.channelList != null) {
			// clear empties the list object itself, so a caller still holding the list passed to a
			// setter sees it empty too.
			this.channelList.clear();
			this.channelList = null;
		}
		if (this.eliteContent != null) {
			this.eliteContent.clear();
			this.eliteContent = null;
		}

		this.flipAd = null;
		this.feedBackHolderContent = "";
	}

	public List<HomeAd> getHomeAds() {
		return this.homeAds;
	}

	public void setHomeAds(List<HomeAd> homeAds) {
		this.homeAds = homeAds;
	}

	public boolean isHomeAd() {
		return this.isHomeAd;
	}

	public void setHomeAd(boolean isHomeAd) {
		this.isHomeAd = isHomeAd;
	}

	public boolean isGDT() {
		return this.isGDT;
	}

	public void setGDT(boolean isGDT) {
		this.isGDT = isGDT;
	}

	public String getPhone() {
		return this.phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isBackPlay() {
		return this.isBackPlay;
	}

	public void setBackPlay(boolean isBackPlay) {
		this.isBackPlay = isBackPlay;
	}

	public boolean isPortal() {
		return this.isPortal;
	}

	public void setPortal(boolean isPortal) {
		this.isPortal = isPortal;
	}

	public boolean isDoBrows() {
		return this.isDoBrows;
	}

	public void setDoBrows(boolean isDoBrows) {
		this.isDoBrows = isDoBrows;
	}

	public String getLoadUrl() {
		return this.loadUrl;
	}

	public void setLoadUrl(String loadUrl) {
		this.loadUrl = loadUrl;
	}
}
