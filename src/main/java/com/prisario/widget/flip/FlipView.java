/*
 * Keeps an adapter's pages inside this frame and shows one of them at a time. setAdapter,
 * setSelection, refreshAllPages and vertical swipes all end in showPage, which asks the adapter
 * for the page at mPosition and swaps the child only when a different view comes back. The down
 * point is recorded in both onInterceptTouchEvent and onTouchEvent, so a swipe is judged the same
 * way whether a child or this view receives the down. The flip listener hears only real selection
 * changes, never a rebind of the same page.
 */
package com.prisario.widget.flip;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Shows one page of an adapter at a time. A swipe up shows the next page, a swipe down the
 * previous one. The page is switched plainly, without animation.
 */
public class FlipView extends FrameLayout {
	private BaseAdapter mAdapter;
	/**
	 * setSelection and flip only store positions within 0..count-1; refreshAllPages pulls the
	 * value back when the adapter has shrunk.
	 */
	private int mPosition = 0;
	private View mCurrentView;
	// one view per page, handed back to the adapter as convertView when that page is bound again
	private SparseArray<View> mPages = new SparseArray<View>();
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mDragging = false;
	private ViewFlipListener mFlipListener;
	private OnVisibilityChangedListener mVisibilityListener;

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		showPage();
	}

	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		// Taken before mPosition is overwritten, so reselecting the current page rebinds it
		// without notifying the flip listener.
		boolean changed = position != mPosition;
		mPosition = position;
		showPage();
		if (changed && mFlipListener != null) {
			mFlipListener.onViewFlipped(mCurrentView, mPosition);
		}
	}

	/**
	 * 重新绑定当前页
	 */
	public void refreshAllPages() {
		// Example: at position 4 of 5 pages, with the adapter shrunk to 3, mPosition becomes 2;
		// with an empty adapter it becomes 0 and showPage clears the frame.
		if (mAdapter != null && mPosition >= mAdapter.getCount()) {
			mPosition = Math.max(0, mAdapter.getCount() - 1);
		}
		showPage();
	}

	public void onResume() {
		// 没有动画渲染器，无需恢复
	}

	public void onPause() {
		// 没有动画渲染器，无需暂停
	}

	public void setOnViewFlipListener(ViewFlipListener listener) {
		mFlipListener = listener;
	}

	public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
		mVisibilityListener = listener;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (mVisibilityListener != null) {
			mVisibilityListener.onVisibilityChanged(visibility);
		}
	}

	/**
	 * Binds the page at mPosition, reusing that page's view.
	 */
	private void showPage() {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			removeAllViews();
			mCurrentView = null;
			return;
		}
		// The cached view for this position is offered as convertView and the result is stored
		// back, so a rebind that returns the same object passes the identity check below without
		// being removed and re-added.
		View view = mAdapter.getView(mPosition, mPages.get(mPosition), this);
		mPages.put(mPosition, view);
		if (view != mCurrentView) {
			removeAllViews();
			addView(view);
			mCurrentView = view;
		}
	}

	/**
	 * A step past either end does nothing, so a swipe on the first or last page is consumed
	 * without changing the page.
	 */
	private void flip(boolean next) {
		if (mAdapter == null) {
			return;
		}
		int position = next ? mPosition + 1 : mPosition - 1;
		if (position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		setSelection(position);
	}

	// distance along the flip direction (vertical), and across it
	private float along(MotionEvent ev) {
		return ev.getY() - mDownY;
	}

	private float across(MotionEvent ev) {
		return ev.getX() - mDownX;
	}

	private boolean isClearDrag(MotionEvent ev) {
		float d = Math.abs(along(ev));
		// With a slop of 16, a move of 30 down and 10 across counts as a drag, but 30 down and 20
		// across does not, since 30 is not more than 2 × 20.
		return d > mTouchSlop && d > Math.abs(across(ev)) * 2;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isClearDrag(ev)) {
				mDragging = true;
				if (getParent() != null) {
					// Keeps ancestors, such as a scrolling list, from taking the rest of the
					// gesture once this view has claimed it.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// a swipe with no move events in between
			if (isClearDrag(ev)) {
				// A move upward (negative along) goes to the next page, a move downward to the
				// previous one.
				flip(along(ev) < 0);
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
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// The flag is set only once per gesture, so later moves change nothing until the up.
			if (!mDragging && isClearDrag(ev)) {
				mDragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging || isClearDrag(ev)) {
				mDragging = false;
				// Measured at the up, so a drag that went past the slop and came back within it
				// flips nothing.
				if (Math.abs(along(ev)) > mTouchSlop) {
					flip(along(ev) < 0);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public interface ViewFlipListener {
		void onViewFlipped(View view, int position);
	}

	public interface OnVisibilityChangedListener {
		void onVisibilityChanged(int visibility);
	}
}
