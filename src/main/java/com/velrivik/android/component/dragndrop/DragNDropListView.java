/*
 * Adds drag-to-reorder, drag-out removal and tap-to-delete to a ListView. On ACTION_DOWN,
 * onTouchEvent picks the action from the icon column that was hit. The move handle starts a drag,
 * the selection icon toggles mSelectedItem, and the delete icon of the selected row removes it.
 * While mDragMode is set, every event is consumed and dispatchDraw draws a picture of the row at
 * mDragY. ACTION_UP ends the drag before it calls the remove or drop listener with mStartPosition.
 * The listeners change the data; this view only reports positions.
 */
package com.velrivik.android.component.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrivik.android.R;

/**
 * A list whose rows are reordered by dragging their move_icon handle and removed either by
 * dragging them out of the list or by tapping on_click_icon and then the delete_icon it shows.
 * Positions passed to the listeners are adapter positions, so the list must have no header views.
 */
public class DragNDropListView extends ListView {
	DropListener mDropListener;
	RemoveListener mRemoveListener;
	/**
	 * All three listeners are optional, and each call site skips a null one.
	 */
	DragListener mDragListener;

	/**
	 * True from startDrag until stopDrag. While it is set, onTouchEvent keeps every event for
	 * itself.
	 */
	boolean mDragMode;
	/**
	 * Adapter position of the dragged row; reset to INVALID_POSITION when the drag stops.
	 */
	int mStartPosition = INVALID_POSITION;
	/** The row being dragged; onStopDrag gets the same view that onStartDrag got. */
	View mDragItemView;
	/** A picture of the dragged row, drawn over the list at the finger. */
	Bitmap mDragBitmap;
	int mDragLeft;
	/**
	 * Latest finger y in list coordinates; dispatchDraw places the picture relative to it.
	 */
	int mDragY;
	/** Distance from the row's top to the touch point, so the picture does not jump. */
	int mDragPointOffset;

	/**
	 * The row showing its delete icon, or null. It is a row view, not a position: when the view
	 * leaves the screen or the list is rebuilt, the selection is dropped with it.
	 */
	View mSelectedItem;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setRecyclerListener(new AbsListView.RecyclerListener() {
			public void onMovedToScrapHeap(View view) {
				// A reused row must not keep the selection of the row it showed before.
				resetIcon(view);
				if (view == mSelectedItem)
					mSelectedItem = null;
			}
		});
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		if (action == MotionEvent.ACTION_DOWN && !mDragMode) {
			int position = pointToPosition(x, y);
			// The child index is the position minus the first visible position: with rows 5 onward
			// on screen, position 7 is child 2.
			View item = (position == INVALID_POSITION) ? null : getChildAt(position - getFirstVisiblePosition());

			if (item != null) {
				if (isOnIcon(item, R.id.move_icon, x)) {
					startDrag(position, item, y);
					// Returning true keeps the list from treating the touch on the handle as a
					// scroll or click.
					return true;
				}
				// A selection or delete tap is not consumed, so the event still reaches ListView
				// below.
				if (isOnIcon(item, R.id.on_click_icon, x)) {
					toggleSelection(item);
				} else if (item == mSelectedItem && isOnIcon(item, R.id.delete_icon, x)) {
					// The row stays until the listener removes it from the adapter.
					resetIcon(item);
					mSelectedItem = null;
					if (mRemoveListener != null)
						mRemoveListener.onRemove(position, null);
				}
			}
		}

		if (mDragMode) {
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				mDragY = y;
				// invalidate makes dispatchDraw redraw the picture at the new mDragY.
				invalidate();
				if (mDragListener != null)
					mDragListener.onDrag(x, y, this);
				break;

			case MotionEvent.ACTION_UP:
				// Saved first, because stopDrag resets mStartPosition to INVALID_POSITION.
				int from = mStartPosition;
				// Stopping first makes the dragged row visible again, so pointToPosition can
				// find it when the row is dropped back onto itself.
				stopDrag();
				// Coordinates are relative to the list, so with a list 800 high a release at y 850
				// or y -10 counts as outside.
				if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
					// Released outside the list: the row is dragged out and removed.
					if (mRemoveListener != null)
						mRemoveListener.onRemove(from, null);
				} else {
					int to = pointToPosition(x, y);
					// A release between or below the rows moves nothing.
					if (mDropListener != null && to != INVALID_POSITION)
						mDropListener.onDrop(from, to, null);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture ends the drag with no drop and no remove.
				stopDrag();
				break;
			}
			return true;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// The picture's top is the finger y minus the grab offset. A row at top 100 grabbed at
			// y 130 has offset 30, so with the finger at 300 it is drawn at 270.
			canvas.drawBitmap(mDragBitmap, mDragLeft, mDragY - mDragPointOffset, null);
		}
	}

	private void startDrag(int position, View item, int y) {
		mDragMode = true;
		mStartPosition = position;
		mDragItemView = item;
		mDragLeft = item.getLeft();
		mDragY = y;
		mDragPointOffset = y - item.getTop();

		// The picture is taken before the listener hides or recolours the row.
		mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the row into a Canvas backed by the new bitmap copies how the row looks at this
		// moment.
		item.draw(new Canvas(mDragBitmap));

		if (mDragListener != null)
			mDragListener.onStartDrag(item);
		invalidate();
	}

	private void stopDrag() {
		mDragMode = false;
		if (mDragListener != null && mDragItemView != null)
			mDragListener.onStopDrag(mDragItemView);
		mDragItemView = null;
		mStartPosition = INVALID_POSITION;
		if (mDragBitmap != null) {
			// The picture is freed and set to null together, so dispatchDraw stops drawing it.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		// Redraws once more so the picture disappears.
		invalidate();
	}

	/**
	 * Tapping the selected row again deselects it; tapping another row moves the selection there.
	 */
	private void toggleSelection(View item) {
		if (item == mSelectedItem) {
			resetIcon(item);
			mSelectedItem = null;
			return;
		}
		if (mSelectedItem != null)
			resetIcon(mSelectedItem);

		ImageView selectionIcon = (ImageView) item.findViewById(R.id.on_click_icon);
		if (selectionIcon != null)
			selectionIcon.setImageResource(R.drawable.edit_clicked);
		View deleteIcon = item.findViewById(R.id.delete_icon);
		if (deleteIcon != null)
			deleteIcon.setVisibility(View.VISIBLE);
		mSelectedItem = item;
	}

	private void resetIcon(View item) {
		ImageView selectionIcon = (ImageView) item.findViewById(R.id.on_click_icon);
		if (selectionIcon != null)
			selectionIcon.setImageResource(R.drawable.edit_click);
		View deleteIcon = item.findViewById(R.id.delete_icon);
		if (deleteIcon != null)
			deleteIcon.setVisibility(View.GONE);
	}

	/**
	 * True when x falls in the column of the row's visible icon with the given id.
	 */
	private boolean isOnIcon(View item, int iconId, int x) {
		View icon = item.findViewById(iconId);
		if (icon == null || icon.getVisibility() != View.VISIBLE)
			return false;
		Rect bounds = new Rect();
		icon.getDrawingRect(bounds);
		// Moves the icon's rect into this list's coordinates so it can be compared with the touch
		// x.
		offsetDescendantRectToMyCoords(icon, bounds);
		// The left edge is inclusive and the right edge exclusive. y is not checked, because the
		// row was already found from the touch.
		return x >= bounds.left && x < bounds.right;
	}
}
