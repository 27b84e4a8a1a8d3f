/*
 * Shows a date picker in a dialog with a title and confirm/cancel buttons, converting between the
 * picker and year-month-day strings. Construction inflates the layout, finds the views, sets the
 * picker to the date found by parsing a null string, which falls back to today, and posts a
 * runnable that applies side padding and translucency later on the main loop. Padding and alpha
 * setters store a value and repost that runnable, while texts and cancel visibility change at
 * once. Both buttons clear the picker's focus, dismiss, then call the listener, which can read the
 * chosen date with getDate.
 */
package com.prisario.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.prisario.R;
import com.galrania.core.VersionSelecter;
import com.galrania.core.util.ImageUtil;

import java.util.Calendar;

public class CustomDatePickerDialog extends Dialog {
	
	private static final int MARGIN_LEFT_RIGHT = 30;
	
	private View mContentView;
	private TextView mTitleTv;
	private DatePicker mDatePicker;
	private TextView mSureTv;
	private TextView mCancelTv;
	private OnClickListener mOnClickListener;
	/**
	 * Replaced in the constructor by the dp-to-pixel value of the constant.
	 */
	private int mMarginLeftAndRight = MARGIN_LEFT_RIGHT;
	private boolean showCancel = true;
	private float mDialogAlpha = .9f;
	
	public interface OnClickListener {
		void onSureClick(CustomDatePickerDialog dialog, View v);
		void onCancelClick(CustomDatePickerDialog dialog, View v);
	}
	
	public CustomDatePickerDialog(Context context) {
		super(context, R.style.Theme_Dialog);
		// The constant 30 is in dp and goes through ImageUtil.dip2px. setMarginLeftAndRight stores
		// its argument unconverted.
		mMarginLeftAndRight = ImageUtil.dip2px(context, MARGIN_LEFT_RIGHT);
		mContentView = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
		setContentView(mContentView, 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT));
		
		findView();
		mHandler.post(mRunnable);
	}
	
	/**
	 * Uses the Looper of the thread that builds the dialog, so construction needs a thread with
	 * one.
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
		if (VersionSelecter.hasAPI11()) {
			mContentView.setAlpha(mDialogAlpha);
		} else {
			// Before API 11 only the background drawable can be faded, as (int)(alpha * 255), e.g.
			// 0.9 gives 229.
			setAlpha();

		}
	}
	@SuppressWarnings("deprecation")
	private void setAlpha(){
		try {
			// A missing background makes this throw; the exception is printed and the dialog stays
			// opaque.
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
		// With no listener ever set, neither button gets a click handler and neither dismisses the
		// dialog.
		if (mOnClickListener != null) {
			initOnClickListener();
		}
	}
	
	private void initOnClickListener(){
		
		mSureTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focus is cleared first so a value still being edited in the picker's fields is
				// taken in before the callback reads the date.
				mDatePicker.clearFocus();
				CustomDatePickerDialog.this.dismiss();
				if (mOnClickListener != null) {
					mOnClickListener.onSureClick(CustomDatePickerDialog.this, v);
				}
			}
		});
		
		mCancelTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDatePicker.clearFocus();
				CustomDatePickerDialog.this.dismiss();
				if (mOnClickListener != null) {
					mOnClickListener.onCancelClick(CustomDatePickerDialog.this, v);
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
	
	/**
	 * Expects year-month-day separated by hyphens with a 1-based month; today's values are kept
	 * for any part that fails.
	 */
	public void setDate(String time) {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		try {
			// A null time makes split throw, which is caught, so the picker gets today's date;
			// findView relies on this.
			String year_month_day[] = time.split("-");
			mYear = Integer.valueOf(year_month_day[0]);
			mMonth = Integer.valueOf(year_month_day[1]) - 1;
			// Turns a month of "0" into January instead of -1; the day is passed on unchecked.
			if(mMonth<0) mMonth=0;
			mDay = Integer.valueOf(year_month_day[2]);
		} catch (Exception e) {
			// Parts parsed before a failure stay set, e.g. a string with only year and month keeps
			// those two and today's day.
			e.printStackTrace();
		}
		setDate(mYear, mMonth, mDay);
	}
	public void setDate(int year, int month, int day) {
		// Month is 0-based here, as DatePicker expects.
		mDatePicker.updateDate(year, month, day);
	}
	/**
	 * The style argument does not change the output; the result is always year-month-day with
	 * two-digit month and day.
	 */
	public String getDate(String style) {
		return new StringBuilder()
			.append(mDatePicker.getYear())
			.append("-")
			.append(((mDatePicker.getMonth()) < 9) ? "0" : "")
			.append(mDatePicker.getMonth() + 1)
			.append("-")
			.append(((mDatePicker.getDayOfMonth()) < 10) ? "0" : "")
			.append(mDatePicker.getDayOfMonth()).toString();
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
	
	public void setShowCancel(boolean showCancel){
		this.showCancel = showCancel;
		// Takes effect at once, without the posted refresh.
		mCancelTv.setVisibility(showCancel ? View.VISIBLE : View.GONE);
	}
	
	public void setDialogAlpha(float alpha){
		mDialogAlpha = alpha;
		mHandler.post(mRunnable);
	}
	
	public float getDialogAlpha(){
		return mDialogAlpha;
	}
	
	public boolean isShowCancel(){
		return showCancel;
	}
	
	private void findView(){
		mTitleTv = (TextView)mContentView.findViewById(R.id.title_tv);
		mDatePicker = (DatePicker)mContentView.findViewById(R.id.date_dp);
		mSureTv = (TextView)mContentView.findViewById(R.id.sure_tv);
		mCancelTv = (TextView)mContentView.findViewById(R.id.cancel_tv);
		mCancelTv.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		// Needs the picker found above, since setDate updates it.
		setDate(null);
	}
	
}
