// A stand-in for the GDT ad SDK's banner AdListener, written for this project.
package com.qq.e.ads;

public interface AdListener {

	void onNoAd();

	void onNoAd(int errCode);

	void onBannerClosed();

	void onAdReceiv();

	void onAdExposure();

	void onAdClicked();
}
