/*
 * Records where and when each touch gesture starts, and marks the gesture as scrolling once its
 * vertical travel exceeds the system touch slop. Until the gesture resets, every event then asks
 * the parent not to intercept.
 */
package com.velrivik.android.component.viewflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * A WebView that asks its parent not to intercept touch events once the user
 * scrolls vertically, useful inside a horizontally scrolling container.
 */
public class ReadabilityWebView extends WebView {
	private float lastTouchX;
	private float lastTouchY;
	long downTime;
	/**
	 * The slop is squared so that distances can be compared without a square root. Only the
	 * two-argument constructor sets it, so with the other constructor it stays 0.
	 */
	int mTouchSlopSquare;
	boolean scrollingMode = false;

	public ReadabilityWebView(Context context) {
		super(context);
	}

	public ReadabilityWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		int touchSlop = vc.getTouchSlop();
		mTouchSlopSquare = touchSlop * touchSlop;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);

		if (isClickable() || isLongClickable()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = ev.getX();
				lastTouchY = ev.getY();
				downTime = ev.getEventTime();
				scrollingMode = false;
				break;
			case MotionEvent.ACTION_UP:
				scrollingMode = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float nowTouchX = ev.getX();
				float nowTouchY = ev.getY();
				final long eventTime = ev.getEventTime();
				float dX = Math.abs(lastTouchX - nowTouchX);
				float dY = Math.abs(lastTouchY - nowTouchY);
				long timeIntervalTouch = eventTime - downTime;
				// Example: with a slop of 8 the limit is 64. A move of 5 across and 7 down gives
				// 74, which counts as far, but 49 vertically is not yet scrolling.
				boolean newPositionFar = (dX * dX + dY * dY > mTouchSlopSquare);
				boolean newYPositionFar = (dY * dY > mTouchSlopSquare);
				// a long rest without moving restarts the gesture from here
				if (timeIntervalTouch > 220 && !newPositionFar) {
					lastTouchX = ev.getX();
					lastTouchY = ev.getY();
					downTime = ev.getEventTime();
					scrollingMode = false;
				}
				// Once set, the flag stays true until ACTION_DOWN, ACTION_UP or a long rest clears
				// it.
				if (newYPositionFar) {
					scrollingMode = true;
				}
			default:
				break;
			}
		}
		if (getParent() != null && scrollingMode) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return handled;
	}
}
