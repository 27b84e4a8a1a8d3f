/*
 * Slides a content container horizontally to reveal a menu container that lies behind it in the
 * same frame. mOffset is the one piece of slide state: setOffset moves the content to it and shows
 * the menu container only while it is positive or the menu is marked open, onLayout reapplies it
 * after every layout pass, and drawChild and dispatchDraw read it for the canvas transformer and
 * the shadow. Each gesture passes through touchDown, which decides once whether it may drag.
 * onInterceptTouchEvent takes horizontal drags away from children, and onTouchEvent follows the
 * finger and then settles on open or closed at the up. attachToActivity has to run first so that
 * the window content sits inside the content container.
 */
package com.prisario.widget.slid;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A left menu behind the content. The content (the view above) moves right to show the menu,
 * by a horizontal drag or by showMenu(); showContent() moves it back.
 */
public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private FrameLayout mBehind;
	private FrameLayout mAbove;
	private View mMenu;
	/**
	 * In margin mode a closed menu can be dragged only by touches that start within mTouchMargin
	 * of the left edge; fullscreen mode allows the whole width.
	 */
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	/**
	 * Pixels of this view's width that the menu leaves uncovered; getMenuWidth derives the menu
	 * width from it.
	 */
	private int mBehindOffset = 0;
	private Drawable mShadowDrawable;
	private int mShadowWidth = 0;
	// 内容视图当前右移的距离
	private int mOffset = 0;
	private boolean mMenuShowing = false;
	/**
	 * Touches inside these views never start a drag while the menu is closed; the same view is
	 * never added twice.
	 */
	private List<View> mIgnoredViews = new ArrayList<View>();
	private OnOpenedListener mOpenedListener;
	private CanvasTransformer mTransformer;

	private int mTouchSlop;
	private int mTouchMargin;
	private float mDownX;
	private float mDownY;
	/**
	 * Offset at the down, so a drag moves the content relative to where it already was.
	 */
	private int mDownOffset;
	private boolean mDragging = false;
	/**
	 * Decided at the down and held for the whole gesture.
	 */
	private boolean mIgnoreTouch = false;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 48 density-independent pixels, for example 96 pixels at density 2.
		mTouchMargin = (int) (48 * getResources().getDisplayMetrics().density);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The menu container starts hidden; setOffset makes it visible once the content moves.
		mBehind.setVisibility(View.INVISIBLE);
		setWillNotDraw(false);
	}

	/**
	 * 只有左侧菜单
	 */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * 菜单宽度 = 本视图宽度 - offset
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		// The right margin narrows the menu container, so the menu fills the width minus the
		// offset.
		params.rightMargin = offset;
		mBehind.setLayoutParams(params);
	}

	/**
	 * Moves the decor view's child into this view (as the view above) and puts this view in its
	 * place. 只有整窗滑动（slideStyle 0）。
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// The decor view's first child, the window's content, is taken out of the decor.
		ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
		View content = parent.getChildAt(0);
		parent.removeView(content);
		if (content.getBackground() == null) {
			// 菜单在内容下面，内容需要不透明的背景
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			// The theme's windowBackground is used; the resource id is 0 when the theme does not
			// set it.
			content.setBackgroundResource(a.getResourceId(0, 0));
			a.recycle();
		}
		// This view goes in at index 0, the content's old slot, and the content then becomes the
		// child of the content container, so the whole window slides.
		parent.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		// Inflated against mBehind for its layout params, and attached explicitly on the next
		// line.
		mMenu = LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, false);
		mBehind.addView(mMenu);
	}

	public View getMenu() {
		return mMenu;
	}

	public void showMenu() {
		boolean wasShowing = mMenuShowing;
		mMenuShowing = true;
		// Uses the current width, which is 0 before the first layout; onLayout later moves the
		// content to the full menu width because mMenuShowing is already set.
		setOffset(getMenuWidth());
		// The listener fires only on the change from closed to open, not when showMenu repeats or
		// when a drag settles on an already open menu.
		if (!wasShowing && mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	public void showContent() {
		mMenuShowing = false;
		setOffset(0);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * 没有右侧菜单
	 */
	public void showSecondaryMenu() {
	}

	public boolean isSecondaryMenuShowing() {
		return false;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
	}

	public void addIgnoredView(View v) {
		if (!mIgnoredViews.contains(v)) {
			mIgnoredViews.add(v);
		}
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	private int getMenuWidth() {
		// Example: a width of 1080 and an offset of 200 give a menu of 880; an offset larger than
		// the width gives 0 rather than a negative width.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void setOffset(int offset) {
		mOffset = offset;
		// Stays visible while mMenuShowing is set even at offset 0, which happens when showMenu
		// runs before layout.
		mBehind.setVisibility(offset > 0 || mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		// offsetLeftAndRight moves by a delta, so subtracting the current left turns the absolute
		// offset into a move; for example, left 300 and offset 500 move the content by 200.
		mAbove.offsetLeftAndRight(offset - mAbove.getLeft());
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 菜单宽度在布局后才确定
		if (!mDragging) {
			mOffset = mMenuShowing ? getMenuWidth() : 0;
		}
		// Layout puts the content back at left 0, so the offset is reapplied after every pass.
		mAbove.offsetLeftAndRight(mOffset - mAbove.getLeft());
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		int[] me = new int[2];
		int[] it = new int[2];
		getLocationInWindow(me);
		for (View v : mIgnoredViews) {
			if (!v.isShown()) {
				continue;
			}
			v.getLocationInWindow(it);
			// Converts the touch from this view's coordinates into the ignored view's coordinates,
			// using the difference between their window positions.
			float x = ev.getX() + me[0] - it[0];
			float y = ev.getY() + me[1] - it[1];
			if (x >= 0 && x < v.getWidth() && y >= 0 && y < v.getHeight()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a touch starting here must not drag the menu. With the menu open every touch may
	 * close it; closed, it depends on the touch mode and the ignored views.
	 */
	private boolean isIgnoredTouch(MotionEvent ev) {
		if (mMenuShowing) {
			return false;
		}
		if (isInIgnoredView(ev)) {
			return true;
		}
		if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
			return false;
		}
		if (mTouchModeAbove == TOUCHMODE_MARGIN) {
			return ev.getX() >= mTouchMargin;
		}
		// Any other touch mode value blocks dragging a closed menu.
		return true;
	}

	private void touchDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownOffset = mOffset;
		mDragging = false;
		mIgnoreTouch = isIgnoredTouch(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Intercepting the down sends the whole gesture, taps included, to onTouchEvent, so a
			// tap on the content closes the menu; touches left of mOffset, on the visible menu,
			// still reach its children.
			touchDown(ev);
			// 菜单打开时，点在内容上由本视图处理（关闭菜单）
			return mMenuShowing && ev.getX() >= mOffset;
		case MotionEvent.ACTION_MOVE:
			// Once a horizontal drag is seen, the rest of the gesture comes to onTouchEvent with
			// mDragging already true.
			if (!mIgnoreTouch && isHorizontalDrag(ev)) {
				mDragging = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			// The down is claimed only when the gesture may drag, so an ignored touch falls
			// through to the views behind.
			return !mIgnoreTouch;
		case MotionEvent.ACTION_MOVE:
			if (mIgnoreTouch) {
				return false;
			}
			if (!mDragging && isHorizontalDrag(ev)) {
				mDragging = true;
			}
			if (mDragging) {
				int offset = (int) (mDownOffset + ev.getX() - mDownX);
				// Clamped between closed (0) and fully open; for example, a down at offset 0
				// followed by a 1000-pixel move with an 880-pixel menu gives 880.
				setOffset(Math.max(0, Math.min(getMenuWidth(), offset)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIgnoreTouch) {
				return false;
			}
			if (mDragging) {
				mDragging = false;
				int offset = (int) (mDownOffset + ev.getX() - mDownX);
				// A release past half the menu width opens the menu, anything else closes it; with
				// 880, an offset of 441 opens and 440 closes.
				if (offset > getMenuWidth() / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				// 点击内容关闭菜单
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isHorizontalDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		return Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mBehind && mTransformer != null) {
			int width = getMenuWidth();
			// 0 when closed and 1 when fully open; it stays 0 while the width is still 0, which
			// avoids dividing by zero.
			float percentOpen = width > 0 ? (float) mOffset / width : 0;
			// Saving and restoring keeps the transformer's changes from reaching the content
			// container, which is drawn next.
			canvas.save();
			mTransformer.transformCanvas(canvas, percentOpen);
			boolean result = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
			return result;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 内容左边缘的阴影
		if (mShadowDrawable != null && mShadowWidth > 0 && mOffset > 0) {
			int left = mAbove.getLeft();
			// Drawn after the children so it lies on top, in the strip just left of the content's
			// edge, over the menu.
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}
}
