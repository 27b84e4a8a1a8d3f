/*
 * Extends WebView to load pages behind a connectivity check, covering itself with a loading view
 * or a network-error view while it waits. load resets the first-URL state, clears history, shows
 * the loading overlay and goes through loadUrl, which checks the network and only then hands the
 * URL to the base WebView. While an overlay is shown, isTouchable is false and every touch is
 * swallowed. canGoBack reports false once the current page matches the first URL, so back
 * navigation stops at the page the session started from.
 */
package com.prisario.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.prisario.R;
import com.prisario.rpc.CheckNoNetCmd;
import com.prisario.rpc.ClickUrlCmd;
import com.galrania.core.util.DeviceUtil;
import com.galrania.core.util.LogUtil;

public class CustomWebView extends WebView {
	/**
	 * Set by load so clearAllHistory clears history once and then ignores further calls until the
	 * next load.
	 */
	private boolean shouldClearHistory = false;
	/**
	 * Lets setFirstUrl accept only one value per load call.
	 */
	private boolean isSetFirstUrl = false;
	private String mFirstUrl = "";
	private boolean isTouchable = true;
	private View mLoadingView;
	private View mLoadedErrorView;
	private ViewGroup.LayoutParams mParams;

	public CustomWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomWebView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Inflated without a parent so they can be added and removed as children repeatedly.
		mLoadingView = LayoutInflater.from(getContext()).inflate(R.layout.web_loading, null);
		mLoadedErrorView = LayoutInflater.from(getContext()).inflate(R.layout.web_loaded_error, null);
		mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT) ;
	}

	public void clearWebView(){
		try {
			removeAllViews();
			super.clearView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void load(String url) {
		isSetFirstUrl = false;
		mFirstUrl = url;
		// Stops the previous page and clears its history before the new one starts.
		stopLoading();
		clearHistory();
		shouldClearHistory = true;
		setVisibility(View.VISIBLE);
		showLoadingView();
		loadUrl(url);
		requestFocus();
	}

	@Override
	public void loadUrl(final String url) {
		// The check loads the page itself: at once for the portal host, after the connectivity
		// probe answers for other pages, and not at all (error view) without network.
		checkHasNet(url);
		// Runs on every loadUrl call, whether or not the page ends up loading.
		new ClickUrlCmd(url, getContext()).execute();
	}

	private void checkHasNet(final String url) {
		// With no network the page is never requested; only the toast and error overlay appear.
		if (!DeviceUtil.isNetworkAvailable(getContext())){
			showNoNetView();
		} else if (!url.contains("www.portal.example")){
				// external pages are loaded only after the connectivity check reports 0
				new CheckNoNetCmd(new Handler(){
		    		public void handleMessage(Message msg) {
		    			if (msg.what == 0) {
		    				loadNetUrl(url);
		    			}else {
							showNoNetView();
		    			}
		    		};
		    	}).execute();
		} else {
			loadNetUrl(url);
		}
	}

	private void showNoNetView() {
		removeLoadingView();
		stopLoading();
		Toast.makeText(getContext(), "当前网络不佳，"
				+ "请检查您的网络配置", Toast.LENGTH_SHORT).show();
		showLoadedErrorView();
	}

	private void loadNetUrl(String url) {
		// Goes straight to the base WebView; calling this class's loadUrl here would run the check
		// again.
		super.loadUrl(url);
	}

	public void showLoadingView(){
		isTouchable = false;
		// Removes every child, including an error overlay, so only one overlay shows.
		clearWebView();
		try {
			addView(mLoadingView, mParams);
			mLoadingView.bringToFront();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeLoadingView(){
		isTouchable = true;
		try {
			removeView(mLoadingView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showLoadedErrorView(){
		isTouchable = false;
		clearWebView();
		try {
			addView(mLoadedErrorView, mParams);
			mLoadedErrorView.bringToFront();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeLoadedErrorView(){
		isTouchable = true;
		try {
			removeView(mLoadedErrorView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean canGoBack() {
		try {
			String thisUrl = getOriginalUrl();
			LogUtil.d("CustomWebView.canGoBack()", "mFirstUrl:" + mFirstUrl
					+ "; thisUrl:" + thisUrl);
			// Strips one trailing slash from each URL and then compares them ignoring case, e.g.
			// "a/b/" and "A/B" match. The trim is stored back into mFirstUrl.
			if (!TextUtils.isEmpty(mFirstUrl) && mFirstUrl.endsWith("/")) {
				mFirstUrl = mFirstUrl.substring(0,
						mFirstUrl.lastIndexOf("/"));
			}
			if (!TextUtils.isEmpty(thisUrl) && thisUrl.endsWith("/")) {
				thisUrl = thisUrl
						.substring(0, thisUrl.lastIndexOf("/"));
			}
			if (!TextUtils.isEmpty(mFirstUrl)
					&& mFirstUrl.equalsIgnoreCase(thisUrl)) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached if the comparison throws.
		return super.canGoBack();
	}

	public void clearAllHistory() {
		if (shouldClearHistory) {
			clearHistory();
			shouldClearHistory = false;
		}
	}

	public void setFirstUrl(String mFirstUrl) {
		if (!isSetFirstUrl) {
			this.mFirstUrl = mFirstUrl;
			LogUtil.d("CustomWebView.setFirstUrl()", "mFirstUrl:" + mFirstUrl);
			isSetFirstUrl = true;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true marks the event handled, so the page and overlays receive no touches
		// while loading or showing the error.
		if (!isTouchable) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

}
