// A stand-in for the GDT ad SDK's AdRequest, written for this project: the banner settings.
package com.qq.e.ads;

public class AdRequest {
	private int refresh;
	private boolean showCloseBtn;

	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}

	public void setShowCloseBtn(boolean showCloseBtn) {
		this.showCloseBtn = showCloseBtn;
	}

	boolean isShowCloseBtn() {
		return showCloseBtn;
	}
}
