/*
 * Turns a downward drag at the top of the list into a refresh request. onTouchEvent drives a
 * four-state machine and moves the header by changing its top padding through setHeaderTopPadding,
 * measured against mRefreshViewHeight from measureHeader. resetHeader and prepareForRefresh set
 * the two resting states. The owner supplies an OnRefreshListener and must call onRefreshComplete
 * to leave REFRESHING, because touches during a refresh never reset it.
 */
package com.velrivik.android.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.R;

/**
 * A ListView with one header, the refresh header, which stays hidden until the list is pulled
 * down from its top. Releasing it after it is fully shown starts a refresh; the header then shows
 * a spinner until onRefreshComplete. The header is always the list's only header, so it takes
 * list position 0.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * mRefreshState holds one of these; DONE means hidden, and REFRESHING means fully shown with
	 * the spinner.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/**
	 * The header follows the finger at this fraction of the pulled distance.
	 */
	private static final float PULL_RESISTANCE = 1.7f;

	private OnRefreshListener mOnRefreshListener;

	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;

	private int mRefreshState = DONE;
	/**
	 * Full measured height of the header including its layout top padding; a padding offset of
	 * minus this hides it, and 0 shows it whole.
	 */
	private int mRefreshViewHeight;
	private int mRefreshOriginalTopPadding;
	/**
	 * Pixels a finger must move down before the gesture counts as a pull.
	 */
	private int mTouchSlop;

	/**
	 * Where the pull started, or -1 while the list was not at its top.
	 */
	private float mPullStartY = -1;
	/**
	 * True once a gesture has passed the slop and moves the header instead of scrolling the list.
	 */
	private boolean mPulling = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);

		// Not selectable, so a tap on the header is no item click.
		addHeaderView(mRefreshView, null, false);

		// Saved before any padding change, since setHeaderTopPadding adds every offset to this
		// value and overwrites the header's padding from then on.
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		// The list has no width yet here, so measureHeader measures the header without a width
		// limit.
		measureHeader();

		resetHeader();
	}

	/**
	 * Register a callback to be invoked when the list is pulled and released to refresh.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Shows the given text in the header under the label; null hides that line.
	 */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
		// The header's height may have changed with that line.
		int top = mRefreshView.getPaddingTop();
		measureHeader();
		if (mRefreshState == DONE) {
			setHeaderTopPadding(-mRefreshViewHeight);
		} else {
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), top,
					mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		}
	}

	/**
	 * Measures the whole header, with its own top padding, at the list's width once that is known.
	 */
	private void measureHeader() {
		setHeaderTopPadding(0);
		// Before the first layout getWidth is 0, so the header is measured unconstrained.
		int widthSpec = getWidth() > 0
				? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mRefreshView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
	}

	/**
	 * Ends a refresh and hides the header again. It may be called when no refresh is running.
	 */
	public void onRefreshComplete() {
		resetHeader();
	}

	/**
	 * Ends a refresh like onRefreshComplete, first setting the last updated text.
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}

	/**
	 * Hides the header unless a refresh is running. The header stays in the list, so the header
	 * count does not change.
	 */
	public void hideHeader() {
		if (mRefreshState != REFRESHING) {
			resetHeader();
		}
	}

	private boolean isAtTop() {
		// The first visible row must be position 0 with its top not scrolled above the list's
		// edge; a list with no children also counts.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing, the list scrolls normally and the header stays fully shown.
		if (mRefreshState == REFRESHING) {
			return super.onTouchEvent(event);
		}
		final float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPulling = false;
			// -1 marks a gesture that did not start at the top; the move handler can still begin a
			// pull once the list reaches it.
			mPullStartY = isAtTop() ? y : -1;
			break;

		case MotionEvent.ACTION_MOVE:
			if (!mPulling) {
				if (!isAtTop()) {
					mPullStartY = -1;
					break;
				}
				// The list may have reached its top during this gesture.
				if (mPullStartY < 0 || y < mPullStartY) {
					// Moving up while still under the slop lowers the start, so only a continuous
					// downward drag of more than mTouchSlop starts a pull.
					mPullStartY = y;
				}
				if (y - mPullStartY <= mTouchSlop) {
					break;
				}
				// From here the gesture moves the header, not the list. The cancel stops the
				// list's own press and scroll handling.
				mPulling = true;
				// The slop is taken off the distance so the header starts at zero instead of
				// jumping by the slop.
				mPullStartY += mTouchSlop;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}

			// Example: with a slop of 16 and a start of 100, the start becomes 116, and a finger
			// at 150 gives (150 - 116) / 1.7 = 20 pixels of header.
			int pulled = (int) ((y - mPullStartY) / PULL_RESISTANCE);
			if (pulled <= 0) {
				// Pushed back above the start: the list scrolls again as from a new touch.
				mPulling = false;
				mPullStartY = y;
				resetHeader();
				// A made-up down event restarts the list's own touch handling at this point, since
				// the earlier cancel ended it.
				MotionEvent down = MotionEvent.obtain(event);
				down.setAction(MotionEvent.ACTION_DOWN);
				super.onTouchEvent(down);
				down.recycle();
				return true;
			}
			// The offset runs from minus the height, fully hidden, to 0 when pulled equals the
			// height, and above 0 beyond that, stretching the header.
			setHeaderTopPadding(pulled - mRefreshViewHeight);
			if (pulled >= mRefreshViewHeight) {
				// The state checks change the label and arrow only when the threshold is crossed,
				// not on every move.
				if (mRefreshState != RELEASE_TO_REFRESH) {
					mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
					mRefreshViewImage.setRotation(180);
					mRefreshState = RELEASE_TO_REFRESH;
				}
			} else if (mRefreshState != PULL_TO_REFRESH) {
				mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
				mRefreshViewImage.setRotation(0);
				mRefreshViewImage.setVisibility(View.VISIBLE);
				mRefreshState = PULL_TO_REFRESH;
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				mPullStartY = -1;
				// Only a release past the threshold refreshes; the spinner is shown before the
				// listener runs, so the listener runs in REFRESHING state.
				if (mRefreshState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					prepareForRefresh();
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else {
					resetHeader();
				}
				return true;
			}
			break;
		}
		// Gestures that never became a pull go to the list's normal handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the whole header with the spinner and the refreshing label.
	 */
	private void prepareForRefresh() {
		setHeaderTopPadding(0);
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		mRefreshState = REFRESHING;
	}

	/**
	 * Back to the idle state: the header is pushed out of sight by a negative top padding.
	 */
	private void resetHeader() {
		mRefreshState = DONE;
		// Uses the height from the latest measureHeader, so the header must be measured again
		// after its content changes, as setLastUpdated does.
		setHeaderTopPadding(-mRefreshViewHeight);
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		mRefreshViewImage.setRotation(0);
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
	}

	/**
	 * offset is added to the layout's own top padding.
	 */
	private void setHeaderTopPadding(int offset) {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding + offset,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	/**
	 * Interface definition for a callback to be invoked when the list should be refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Called when the list was pulled and released. Call onRefreshComplete when the refresh
		 * is done.
		 */
		public void onRefresh();
	}
}
