/*
 * Base Activity that adds slide transitions. startActivity plays the entering pair and finish
 * plays the leaving pair, each right after the super call, which is where
 * overridePendingTransition takes effect.
 */
package com.prisario.activity;

import android.app.Activity;
import android.content.Intent;

import com.prisario.R;

/**
 * 带切换动画的 Activity：打开新界面时从右侧滑入，关闭时向右侧滑出
 */
public class AnimationActivity extends Activity {

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}

	// 新开任务栈并清掉旧的
	protected void clearTask(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}
}
