/*
 * Dialog with the Theme_Dialog style and the dialog_loading layout. The text view is looked up in
 * the constructor, so setText works before or after show().
 */
package com.prisario.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.prisario.R;

/**
 * 加载对话框：一个进度圈和一行文字
 */
public class LoadingDialog extends Dialog {

	private TextView mTextTv;

	public LoadingDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_loading);
		mTextTv = (TextView) findViewById(R.id.text);
	}

	public void setText(String text) {
		mTextTv.setText(text);
	}
}
