/*
 * Shows which page a view flow is on as a text label, such as "3/10". onSwitched stores the new
 * position and triggers a redraw, and onDraw builds the text from the stored position and total
 * each time it draws.
 */
package com.velrivik.android.component.viewflow;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velrivik.android.activity.ChannelReadabilityNew;

public class FlowPageIndicator extends TextView implements FlowIndicator {

	/**
	 * Zero-based index of the shown page; onDraw adds one before showing it.
	 */
	private int currentPosition = 0;
	/**
	 * Stays 0 until setTotalPageNum is called, so the first draw would show "1/0".
	 */
	private int totalPageNum = 0;

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		// not used
	}

	/**
	 * Left empty, so the indicator never reads the page count from the flow itself.
	 */
	@Override
	public void setViewFlow(ViewFlow view) {
		// not used
	}

	public FlowPageIndicator(Context context) {
		super(context);
	}

	public FlowPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the currentPosition
	 */
	public int getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * @param currentPos
	 *            the currentPosition to set
	 */
	public void setCurrentPosition(int currentPos) {
		this.currentPosition = currentPos;
	}

	/**
	 * @return the totalPageNum
	 */
	public int getTotalPageNum() {
		return totalPageNum;
	}

	/**
	 * @param totalPageNum
	 *            the totalPageNum to set
	 */
	public void setTotalPageNum(int totalPageNum) {
		this.totalPageNum = totalPageNum;
	}

	/**
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// show the page as "current/total", counting from 1
		setText((currentPosition + 1) + "/" + totalPageNum);
	}

	public void onSwitched(View view, int position) {
		currentPosition = position;
		// The shared home instance may be unset, so it is checked before the new position is
		// passed on.
		if (ChannelReadabilityNew.home != null)
			ChannelReadabilityNew.home.resetViewCountControlTimer(position);
		// Redraws so that onDraw rebuilds the label from the new position.
		invalidate();
	}
}
