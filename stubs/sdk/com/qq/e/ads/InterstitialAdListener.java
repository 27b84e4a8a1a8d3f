// A stand-in for the GDT ad SDK's InterstitialAdListener, written for this project.
package com.qq.e.ads;

public interface InterstitialAdListener {

	void onAdReceive();

	void onBack();

	void onExposure();

	void onClicked();

	void onFail();

	void onFail(int errCode);
}
