package com.velrivik.android.component.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrivik.android.R;

public class RemoveListView extends ListView {
	RemoveListener mRemoveListener;
	ImageView mDragView;
	boolean selected;
	/**
	 * This list's selection. It holds a child index, not an adapter position, and -1 means none.
	 */
	private int lastSelectedIndex = -1;
	
	public RemoveListView (Context context, AttributeSet attrs) {

		super(context, attrs);

	}
	
	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;

	}
	
	private void resetIcon (View item) {
		ImageView selectionIcon = (ImageView)item.findViewById(R.id.on_click_icon);
		selectionIcon.setImageResource(R.drawable.edit_click);
		ImageView removeIcon = (ImageView)item.findViewById(R.id.remove_icon);
		removeIcon.setVisibility(View.GONE);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		// When no row is hit, pointToPosition gives -1, so the index is negative and getChildAt
		// returns null.
		int itemnum = pointToPosition (x, y) - getFirstVisiblePosition();
		View item = getChildAt(itemnum);
		
		if (action == MotionEvent.ACTION_DOWN && item != null) {
			ImageView selectionIcon = (ImageView)item.findViewById(R.id.on_click_icon);
			ImageView removeIcon = (ImageView)item.findViewById(R.id.remove_icon);
			int selLeft = selectionIcon.getLeft();
			int selRight = selectionIcon.getRight();
			int removeLeft = removeIcon.getLeft();
			int removeRight = removeIcon.getRight();
			
			//when select
			if (x > selLeft && x < selRight) {
				selected = true;
				//when an item is already selected
				if (lastSelectedIndex != -1) {
					//tapping the selected item again deselects it
					if (itemnum == lastSelectedIndex) {
						resetIcon (item);
						selected = false;
						lastSelectedIndex = -1;
					}
					else {
						// Selecting another row resets the icons of the previously selected row, if
						// that child is still shown.
						View olditem = getChildAt(lastSelectedIndex);
						if (olditem != null) {
							resetIcon (olditem);
						}
					}
				}
				
				if (selected) {
					selectionIcon.setImageResource(R.drawable.edit_clicked);
					removeIcon.setVisibility(View.VISIBLE);
					lastSelectedIndex = itemnum;
				}
			
			}
	
			//when remove
			if ((x > removeLeft && x < removeRight) && selected && (itemnum == lastSelectedIndex)) {
				mRemoveListener.onRemove(pointToPosition(x, y), null);
				lastSelectedIndex = -1;
				selected = false;
			}
		}

		// Always passes the event on so normal list scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}
}
