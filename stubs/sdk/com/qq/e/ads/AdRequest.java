// A stand-in for the GDT ad SDK's AdRequest, written for this project: the banner settings
// (only the close button one is kept; AdView reads it).
package com.qq.e.ads;

public class AdRequest {
	private boolean showCloseBtn;

	public void setRefresh(int refresh) {
	}

	public void setShowCloseBtn(boolean showCloseBtn) {
		this.showCloseBtn = showCloseBtn;
	}

	boolean isShowCloseBtn() {
		return showCloseBtn;
	}
}
