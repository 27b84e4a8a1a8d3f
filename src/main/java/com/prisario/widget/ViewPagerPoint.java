/*
 * Horizontal row of dot indicators. Changing the count, size or spacing rebuilds every dot and
 * then reapplies the current index, while setPoint only repaints backgrounds. Sizes and spacing
 * are kept in dp and converted with ImageUtil.dip2px at rebuild time.
 */
package com.prisario.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.galrania.core.util.ImageUtil;

/**
 * 广告翻页的位置圆点，选中的一个为白色，其余为半透明灰色
 */
public class ViewPagerPoint extends LinearLayout {

	private static final int COLOR_SELECTED = Color.WHITE;
	private static final int COLOR_NORMAL = 0x80808080;

	private int mPointCount;
	private int mPointWidth = 6; // dp
	private int mPointHeight = 6; // dp
	/**
	 * These values become each dot's layout margins, not the view's own padding.
	 */
	private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom; // dp
	private int mCurrent;

	public ViewPagerPoint(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setPointCount(int count) {
		mPointCount = count;
		refreshPoints();
	}

	public void setPointPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
		refreshPoints();
	}

	public void setPointSize(int width, int height) {
		mPointWidth = width;
		mPointHeight = height;
		refreshPoints();
	}

	public void setPoint(int index) {
		mCurrent = index;
		for (int i = 0; i < getChildCount(); i++) {
			// Each dot gets a new drawable on every call; an index outside 0..count-1 leaves every
			// dot unselected.
			getChildAt(i).setBackgroundDrawable(createPoint(i == mCurrent));
		}
	}

	private void refreshPoints() {
		// Old dots are removed first, so repeated setter calls never stack extra children.
		removeAllViews();
		Context context = getContext();
		for (int i = 0; i < mPointCount; i++) {
			View point = new View(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ImageUtil.dip2px(context, mPointWidth), ImageUtil.dip2px(context, mPointHeight));
			params.setMargins(ImageUtil.dip2px(context, mPaddingLeft), ImageUtil.dip2px(context, mPaddingTop),
					ImageUtil.dip2px(context, mPaddingRight), ImageUtil.dip2px(context, mPaddingBottom));
			point.setLayoutParams(params);
			addView(point);
		}
		// Keeps the selection across a rebuild, e.g. index 2 stays white after setPointSize.
		setPoint(mCurrent);
	}

	private GradientDrawable createPoint(boolean selected) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
		return drawable;
	}
}
