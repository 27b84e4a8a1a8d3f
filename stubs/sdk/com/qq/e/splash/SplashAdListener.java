// A stand-in for the GDT ad SDK's SplashAdListener, written for this project.
package com.qq.e.splash;

public interface SplashAdListener {

	void onAdPresent();

	void onAdFailed(int errCode);

	void onAdDismissed();
}
