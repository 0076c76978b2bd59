package com.brireria.baby.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontal strip showing every view of its adapter left to right at its measured width and
 * the strip's own height. It scrolls by drag and fling and reports taps to its
 * OnItemClickListener. All views are kept, which suits the short strips it is used for.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private boolean mDirty;
	private boolean mScrolling;
	private int mContentWidth;
	/**
	 * -1 means no scroll is waiting for the next layout.
	 */
	private int mPendingX = -1;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDirty = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				mScrolling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mScrolling = true;
				// distanceX is positive when the finger moves left, which raises scrollX and
				// reveals items to the right.
				HorizontalListView.super.scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mScrolling = true;
				// clamp(MAX_VALUE) gives the largest scroll offset. The velocity is negated
				// because a leftward fling is negative and must raise scrollX.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, clamp(Integer.MAX_VALUE), 0, 0);
				invalidate();
				return true;
			}
		});
		// A finger held still and then dragged must still scroll.
		mGesture.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mDirty = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			scrollTo(getChildAt(position).getLeft());
		}
	}

	/** Scrolls the strip to x, kept within its content; re-applied after a pending data change. */
	public void scrollTo(int x) {
		mScroller.forceFinished(true);
		super.scrollTo(clamp(x), 0);
		// While a data change is pending, mContentWidth is stale, so x is kept and clamped again
		// after relayout.
		mPendingX = mDirty ? x : -1;
	}

	private int clamp(int x) {
		// When the content is narrower than the view the upper bound is negative, and max gives 0.
		return Math.max(0, Math.min(x, mContentWidth - getWidth()));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDirty) {
			// Fresh views each time: the adapters bind some listeners only when inflating.
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				addViewInLayout(child, -1, params == null ? generateDefaultLayoutParams() : params, true);
			}
			mDirty = false;
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The width comes from the child's own layout width with no limit from the strip; the
			// height is forced to the strip's height.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
					child.getLayoutParams().width), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		mContentWidth = x;
		// The scroll is clamped again because the content width may have changed.
		super.scrollTo(clamp(mPendingX >= 0 ? mPendingX : getScrollX()), 0);
		mPendingX = -1;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			super.scrollTo(mScroller.getCurrX(), 0);
			// Keeps computeScroll called each frame until the fling ends.
			postInvalidate();
		}
	}

	// Every event goes to the gesture detector once; a drag takes the touch away from children.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGesture.onTouchEvent(ev);
		// The detector sees every event, including those a child then consumes.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag starts, the rest of the gesture is taken from the children.
		return mScrolling;
	}

	// Reached by taps that no child handled, and by drags.
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// mScrolling stays true until the next down, so the up that ends a drag or fling is not a
		// click.
		if (ev.getAction() == MotionEvent.ACTION_UP && !mScrolling) {
			// View coordinates plus the scroll offset give content coordinates.
			int x = (int) ev.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight()) {
					// Child index equals adapter position because every item is added in order.
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
		}
		// Always true, so the strip receives the whole gesture after the down.
		return true;
	}
}
