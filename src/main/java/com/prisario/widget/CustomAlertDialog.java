/*
 * Builds a confirm/cancel alert dialog from an inflated layout with a title, message and two text
 * buttons, and lets callers change its texts, side padding, message gravity, translucency and
 * listener. The constructor inflates the layout, looks up the child views, then posts a shared
 * runnable that applies padding, alpha and gravity on a later pass of the message loop. Each
 * setter for those three values stores the new value and posts the same runnable again, so the
 * last stored values win. Text setters and setShowCancel act on the views at once. Either button
 * dismisses the dialog before calling back.
 */
package com.prisario.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisario.R;
import com.galrania.core.VersionSelecter;
import com.galrania.core.util.ImageUtil;

public class CustomAlertDialog extends Dialog {
	
	private static final int MARGIN_LEFT_RIGHT = 30;
	
	private View mContentView;
	private TextView mTitleTv;
	private TextView mMessageTv;
	private TextView mSureTv;
	private TextView mCancelTv;
	private OnClickListener mOnClickListener;
	/**
	 * Holds pixels once the constructor has run; the initializer value is overwritten there by the
	 * converted dp value.
	 */
	private int mMarginLeftAndRight = MARGIN_LEFT_RIGHT;
	private boolean showCancel = true;
	private int mMessageGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	/**
	 * Range 0 to 1; on the pre-API-11 path it is scaled to 0 to 255.
	 */
	private float mDialogAlpha = .9f;
	
	public interface OnClickListener {
		void onSureClick(CustomAlertDialog dialog, View v);
		void onCancelClick(CustomAlertDialog dialog, View v);
	}
	
	public CustomAlertDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		// The constant 30 is in dp and goes through ImageUtil.dip2px here. Values given to
		// setMarginLeftAndRight are used as given, with no conversion.
		mMarginLeftAndRight = ImageUtil.dip2px(context, MARGIN_LEFT_RIGHT);
		// Inflated without a parent, so the MATCH_PARENT/WRAP_CONTENT params passed to
		// setContentView give its size.
		mContentView = getLayoutInflater().inflate(R.layout.dialog_alert, null);
		setContentView(mContentView, 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
		
		findView();
		// Deferred rather than called directly; mHandler and mRunnable are field initializers,
		// which Java runs before this constructor body, so they are already set.
		mHandler.post(mRunnable);
	}
	
	/**
	 * Created on the constructing thread and bound to that thread's Looper, so the dialog must be
	 * built on a thread that has one.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			refreshView();
		}
	};
	private void refreshView(){
		mContentView.setPadding(mMarginLeftAndRight, 0, mMarginLeftAndRight, 0);
		// View.setAlpha fades the whole content; older platforms only get the background drawable
		// faded.
		if (VersionSelecter.hasAPI11()) {
			mContentView.setAlpha(mDialogAlpha);
		} else {
			setAlpha();
		}
		mMessageTv.setGravity(mMessageGravity);
	}
	
	@SuppressWarnings("deprecation")
	private void setAlpha(){
		try {
			// Example: 0.9f * 255 is about 229.5 and the cast truncates to 229. A layout with no
			// background gives null here, which is caught and only printed.
			mContentView.getBackground().setAlpha((int)(mDialogAlpha * 255));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setMarginLeftAndRight(int marginLeftAndRight){
		this.mMarginLeftAndRight = marginLeftAndRight;
		mHandler.post(mRunnable);
	}
	public int getMarginLeftAndRight(){
		return mMarginLeftAndRight;
	}
	
	public void setOnClickListener(OnClickListener onClickListener){
		this.mOnClickListener = onClickListener;
		// Until a non-null listener arrives, the buttons have no click handlers and do not even
		// dismiss; passing null later leaves the old handlers, which still dismiss but skip the
		// callback.
		if (mOnClickListener != null) {
			initOnClickListener();
		}
	}
	
	private void initOnClickListener(){
		
		mSureTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissed before the callback, so a listener that reshows the dialog is not
				// undone.
				CustomAlertDialog.this.dismiss();
				if (mOnClickListener != null) {
					mOnClickListener.onSureClick(CustomAlertDialog.this, v);
				}
			}
		});
		
		mCancelTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomAlertDialog.this.dismiss();
				if (mOnClickListener != null) {
					mOnClickListener.onCancelClick(CustomAlertDialog.this, v);
				}
			}
		});
	}
	
	public OnClickListener getOnClickListener(){
		return mOnClickListener;
	}
	
	public void setTitleText(String title){
		mTitleTv.setText(title);
	}
	public String getTitleText(){
		return mTitleTv.getText().toString();
	}
	
	public void setMessageText(String message){
		mMessageTv.setText(message);
	}
	public String getMessageText(){
		return mMessageTv.getText().toString();
	}
	
	public void setSureText(String sureText){
		mSureTv.setText(sureText);
	}
	public String getSureText(){
		return mSureTv.getText().toString();
	}
	
	public void setCancelText(String cancelText){
		mCancelTv.setText(cancelText);
	}
	public String getCancelText(){
		return mCancelTv.getText().toString();
	}
	
	public void setMessageGravity(int gravity){
		mMessageGravity = gravity;
		mHandler.post(mRunnable);
	}
	public int getMessageGravity(){
		return mMessageGravity;
	}
	
	public void setDialogAlpha(float alpha){
		mDialogAlpha = alpha;
		mHandler.post(mRunnable);
	}
	public float getDialogAlpha(){
		return mDialogAlpha;
	}
	
	public void setShowCancel(boolean showCancel){
		this.showCancel = showCancel;
		// Applied immediately, unlike gravity, alpha and margin, which wait for the posted
		// refresh.
		mCancelTv.setVisibility(showCancel ? View.VISIBLE : View.GONE);
	}
	
	public boolean isShowCancel(){
		return showCancel;
	}
	
	private void findView(){
		mTitleTv = (TextView)mContentView.findViewById(R.id.title_tv);
		mMessageTv = (TextView)mContentView.findViewById(R.id.message_tv);
		mSureTv = (TextView)mContentView.findViewById(R.id.sure_tv);
		mCancelTv = (TextView)mContentView.findViewById(R.id.cancel_tv);
		// Runs while showCancel is still its default true, so the cancel button starts visible.
		mCancelTv.setVisibility(showCancel ? View.VISIBLE : View.GONE);
	}
	
}
