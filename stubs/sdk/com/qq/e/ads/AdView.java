// A stand-in for the GDT ad SDK's banner AdView, written for this project: a plain placeholder
// banner (the word 广告 on a solid colour) that reports through its AdListener.
package com.qq.e.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private AdListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public AdView(Activity activity, AdSize size, String appId, String posId) {
		super(activity);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); // a banner spans the width
		setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		TextView text = new TextView(activity);
		text.setText("广告");
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, 16, 0, 16);
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAdClicked();
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void fetchAd(AdRequest request) {
		if (request.isShowCloseBtn()) {
			TextView close = new TextView(getContext());
			close.setText("×");
			close.setTextColor(Color.WHITE);
			close.setPadding(16, 16, 16, 16);
			addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setVisibility(View.GONE);
					if (listener != null) {
						listener.onBannerClosed();
					}
				}
			});
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdReceiv();
					listener.onAdExposure();
				}
			}
		});
	}
}
