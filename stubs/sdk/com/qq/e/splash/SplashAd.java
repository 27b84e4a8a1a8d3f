// A stand-in for the GDT ad SDK's SplashAd, written for this project: puts a plain placeholder
// (the word 广告 on a solid colour) into the container, reports onAdPresent, and five seconds
// later removes it and reports onAdDismissed.
package com.qq.e.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAd {
	private static final long SHOW_TIME = 5000;

	public SplashAd(Activity activity, final ViewGroup container, String appId, String posId,
			final SplashAdListener listener) {
		final TextView placeholder = new TextView(activity);
		placeholder.setText("广告");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setTextSize(40);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.rgb(0x22, 0x88, 0x55));
		container.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdPresent();
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				container.removeView(placeholder);
				listener.onAdDismissed();
			}
		}, SHOW_TIME);
	}
}
