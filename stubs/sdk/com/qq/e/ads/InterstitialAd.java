// A stand-in for the GDT ad SDK's InterstitialAd, written for this project: a plain placeholder
// dialog (the word 广告 and a close button); closing it reports onBack.
package com.qq.e.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialAd {
	private InterstitialAdListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public InterstitialAd(Activity activity, String appId, String posId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdReceive();
				}
			}
		});
	}

	public void show(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.rgb(0xcc, 0x66, 0x33));
		TextView text = new TextView(activity);
		text.setText("广告");
		text.setTextColor(Color.WHITE);
		text.setTextSize(32);
		text.setGravity(Gravity.CENTER);
		text.setPadding(48, 96, 48, 96);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClicked();
				}
			}
		});
		Button close = new Button(activity);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(text);
		layout.addView(close);
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onBack();
				}
			}
		});
		dialog.show();
		if (listener != null) {
			listener.onExposure();
		}
	}

	// Drops a load still pending; a dialog already shown stays until it is closed.
	public void destory() {
		handler.removeCallbacksAndMessages(null);
	}
}
