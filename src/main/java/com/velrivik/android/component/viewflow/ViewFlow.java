/*
 * Lays out the loaded pages left to right, each exactly this view's size, and shows one by
 * scrolling horizontally to page index times width. A drag moves the scroll. A release snaps with
 * mScroller to a neighbour or to the nearest page. When the scroller stops, computeScroll posts
 * mSwitchRunnable, whose completeSwitch moves mCurrentAdapterIndex and calls fillBuffer to rebuild
 * the children around it. setAdapter and setSelection reset this and call fillBuffer directly.
 * mFirstLoadedPosition, mCurrentBufferIndex and mCurrentScreen must stay in step with
 * mLoadedViews, which fillBuffer rewrites with them.
 */
package com.velrivik.android.component.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.velrivik.android.R;

import java.util.LinkedList;

/**
 * Shows an adapter's views as full-size pages side by side and pages through them by horizontal
 * swipes. Only the selected page and up to sidebuffer pages on each side are children; the others
 * are made when they come within that range, reusing the views that left it.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Fling speed in pixels per second above which a release turns the page even when less than
	 * half of it was dragged.
	 */
	private static final int SNAP_VELOCITY = 1000;
	/**
	 * Milliseconds a snap takes across a full page width; shorter snaps take a proportional share.
	 */
	private static final int SNAP_DURATION = 400;
	private static final int INVALID_SCREEN = -1;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/** The pages that are children, in order. */
	private LinkedList<View> mLoadedViews = new LinkedList<View>();
	/** Pages that left the buffer, handed back to the adapter as convertView. */
	private LinkedList<View> mRecycledViews = new LinkedList<View>();
	/** Adapter position of the first child. */
	private int mFirstLoadedPosition = 0;
	/** Child index of the selected page. */
	private int mCurrentBufferIndex = 0;
	/**
	 * Adapter position of the selected page; after fillBuffer it equals mFirstLoadedPosition plus
	 * mCurrentBufferIndex.
	 */
	private int mCurrentAdapterIndex = 0;
	/**
	 * Pages kept on each side of the selected one; with 3, at most seven pages are children.
	 */
	private int mSideBuffer = 3;

	/** Child index the scroll rests on; it differs from mCurrentBufferIndex only until mSwitchRunnable runs. */
	private int mCurrentScreen = 0;
	/**
	 * Target child index of the running snap, or INVALID_SCREEN when no switch is waiting to
	 * complete.
	 */
	private int mNextScreen = INVALID_SCREEN;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private int mTouchSlop;
	private int mMaximumVelocity;

	private Adapter mAdapter;
	private FlowIndicator mIndicator;

	private final Runnable mSwitchRunnable = new Runnable() {
		public void run() {
			completeSwitch();
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		mSideBuffer = styledAttrs.getInt(R.styleable.ViewFlow_sidebuffer, 3);
		styledAttrs.recycle();
		init();
	}

	private void init() {
		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly this view's size, which is what lets onLayout place child i at
		// i times the width.
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(i * width, 0, (i + 1) * width, height);
			}
		}
		// The scroll is set only at rest, so a layout during a drag or snap does not make the page
		// jump.
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		final float x = ev.getX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			finishScrolling();
			mLastMotionX = x;
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance is tested, so a vertical move of any size is never
			// intercepted.
			if (Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// Once the drag passes the slop, the gesture is taken from the children and continues in
		// onTouchEvent.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		trackVelocity(ev);
		final float x = ev.getX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			finishScrolling();
			mLastMotionX = x;
			mTouchState = TOUCH_STATE_REST;
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState != TOUCH_STATE_SCROLLING) {
				if (Math.abs(x - mLastMotionX) > mTouchSlop) {
					mTouchState = TOUCH_STATE_SCROLLING;
					mLastMotionX = x;
				}
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Positive when the finger moves left, which scrolls toward later pages.
				final int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				final int scrollX = getScrollX();
				if (deltaX < 0) {
					if (scrollX > 0) {
						// Clamped so the scroll never goes left of the first page.
						scrollBy(Math.max(-scrollX, deltaX), 0);
					}
				} else if (deltaX > 0) {
					// Room left before the right edge of the last loaded child reaches this view's
					// right edge.
					final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
					if (availableToScroll > 0) {
						scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Pixels per second, capped at the system maximum; a positive value is a rightward
				// fling, which goes back a page.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final int velocityX = (int) mVelocityTracker.getXVelocity();
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					// Slow releases go to whichever page covers the middle of the view.
					snapToDestination();
				}
			}
			endDrag();
			return true;

		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			return true;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void endDrag() {
		mTouchState = TOUCH_STATE_REST;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * A new touch starts from a resting page: a running snap jumps to its end and its switch is
	 * completed at once.
	 */
	private void finishScrolling() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			if (mNextScreen != INVALID_SCREEN) {
				// The aborted snap counts as arrived, so completeSwitch below moves the buffer
				// before the new touch is handled.
				mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			}
		}
		completeSwitch();
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		if (screenWidth == 0) {
			return;
		}
		// Rounds to the nearest page: with width 1080 and scroll 1700, (1700 + 540) / 1080 = 2.
		snapToScreen((getScrollX() + (screenWidth / 2)) / screenWidth);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;
		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0,
				getWidth() == 0 ? 0 : SNAP_DURATION * Math.abs(delta) / getWidth());
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// Runs on the first draw after the scroller stops; mNextScreen is cleared only in
			// completeSwitch, so draws before the post runs just post it again.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			// The buffer is moved outside of drawing.
			removeCallbacks(mSwitchRunnable);
			post(mSwitchRunnable);
		}
	}

	/**
	 * After a snap has come to rest on mCurrentScreen: selects that page, moves the buffer around
	 * it and tells the indicator. A snap back to the same page changes nothing.
	 */
	private void completeSwitch() {
		if (mNextScreen == INVALID_SCREEN) {
			return;
		}
		mNextScreen = INVALID_SCREEN;
		if (mAdapter == null || mCurrentScreen == mCurrentBufferIndex) {
			return;
		}
		// Example: buffer index 3, adapter index 10 and a snap to child 4 make the adapter index
		// 11.
		mCurrentAdapterIndex += mCurrentScreen - mCurrentBufferIndex;
		fillBuffer();
		// fillBuffer made mCurrentScreen the new buffer index, so this puts the same page back in
		// view at its new child position.
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), mCurrentAdapterIndex);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Otherwise a pending switch could run after the view has left its window.
		removeCallbacks(mSwitchRunnable);
	}

	/**
	 * Makes the children the pages from mCurrentAdapterIndex - sidebuffer to mCurrentAdapterIndex
	 * + sidebuffer. Pages already loaded for a position in that range are kept; the others are
	 * recycled.
	 */
	private void fillBuffer() {
		final int count = mAdapter.getCount();
		// Example: with 20 items and sidebuffer 3, index 1 gives first 0 and last 4, and index 18
		// gives first 15 and last 19.
		final int first = Math.max(0, mCurrentAdapterIndex - mSideBuffer);
		final int last = Math.min(count - 1, mCurrentAdapterIndex + mSideBuffer);

		// With no items last is -1 and first is 0, so the array is empty and every loaded page is
		// recycled.
		View[] pages = new View[Math.max(0, last - first + 1)];
		int position = mFirstLoadedPosition;
		for (View view : mLoadedViews) {
			// Old children are matched to the new range by adapter position, counted from
			// mFirstLoadedPosition.
			if (position >= first && position <= last) {
				pages[position - first] = view;
			} else {
				removeViewInLayout(view);
				mRecycledViews.add(view);
			}
			position++;
		}
		// The kept pages are attached again below, in their new order.
		detachAllViewsFromParent();

		mLoadedViews.clear();
		for (int i = 0; i < pages.length; i++) {
			View page = pages[i];
			if (page != null) {
				attachViewToParent(page, -1, page.getLayoutParams());
			} else {
				// The oldest recycled page, if any, goes to the adapter as convertView.
				View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.removeFirst();
				page = mAdapter.getView(first + i, convertView, this);
				ViewGroup.LayoutParams params = page.getLayoutParams();
				// A page without params is given full-size params; onMeasure sizes it exactly
				// either way.
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(page, -1, params, true);
			}
			mLoadedViews.add(page);
		}
		mFirstLoadedPosition = first;
		mCurrentBufferIndex = mCurrentAdapterIndex - first;
		// mCurrentScreen follows, so onLayout and the callers' scrollTo land on the selected page.
		mCurrentScreen = mCurrentBufferIndex;
		requestLayout();
		invalidate();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Shows the adapter's pages, starting on initialPosition.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		mNextScreen = INVALID_SCREEN;
		removeCallbacks(mSwitchRunnable);
		// Old pages are dropped without being recycled, so views from the previous adapter are not
		// reused.
		removeAllViewsInLayout();
		mLoadedViews.clear();
		mRecycledViews.clear();
		mFirstLoadedPosition = 0;
		mCurrentBufferIndex = 0;
		mCurrentAdapterIndex = 0;
		mCurrentScreen = 0;
		requestLayout();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			// setSelection builds the first buffer; with a null or empty adapter the flow has no
			// children and both touch handlers return false.
			setSelection(initialPosition);
		}
	}

	/**
	 * Sets the indicator that follows this flow; null removes it.
	 */
	public void setFlowIndicator(FlowIndicator flowIndicator) {
		mIndicator = flowIndicator;
		if (mIndicator != null) {
			mIndicator.setViewFlow(this);
		}
	}

	@Override
	public View getSelectedView() {
		// Null before the first fillBuffer and whenever the adapter is empty.
		return mCurrentBufferIndex < mLoadedViews.size() ? mLoadedViews.get(mCurrentBufferIndex) : null;
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentAdapterIndex;
	}

	/**
	 * Jumps to the page at position, without animation, and tells the indicator.
	 */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		// A snap in progress is dropped without completing its switch.
		mScroller.forceFinished(true);
		mNextScreen = INVALID_SCREEN;
		removeCallbacks(mSwitchRunnable);
		// Out-of-range positions are clamped to the first or last page.
		mCurrentAdapterIndex = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		fillBuffer();
		scrollTo(mCurrentScreen * getWidth(), 0);
		if (mIndicator != null) {
			mIndicator.onSwitched(getSelectedView(), mCurrentAdapterIndex);
		}
	}

	/**
	 * Called when the selected page changes.
	 */
	public static interface ViewSwitchListener {
		/**
		 * @param view the page now selected
		 * @param position its adapter position
		 */
		void onSwitched(View view, int position);
	}
}
