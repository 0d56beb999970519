/*
 * Backs a DragNDropListView with a list of string maps. getView shows each map's label, and the
 * RemoveListener and DropListener callbacks edit that same list and return the affected row's id.
 * The adapter never calls notifyDataSetChanged, so the caller refreshes the view after a change.
 */
package com.velrivik.android.component.dragndrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows each map's "label" in rows of itemLayouts[0], in the text view itemTextIds[0]. Drops and
 * removals change the caller's list itself, so the caller's indexes keep matching the rows.
 */
public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

	/**
	 * Only index 0 of each array is read.
	 */
	private int[] mIds;
	private int[] mLayouts;
	private LayoutInflater mInflater;
	private ArrayList<Map<String, String>> mContent;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemTextIds, ArrayList<Map<String, String>> content) {
		mInflater = LayoutInflater.from(context);
		mIds = itemTextIds;
		mLayouts = itemLayouts;
		mContent = content;
	}

	public int getCount() {
		return mContent.size();
	}

	public Object getItem(int position) {
		return mContent.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView label;

		if (convertView == null) {
			convertView = mInflater.inflate(mLayouts[0], null);
			label = (TextView) convertView.findViewById(mIds[0]);
			// The tag holds the label view itself, since it is the only view the row binds.
			convertView.setTag(label);
		} else {
			label = (TextView) convertView.getTag();
		}

		label.setText(mContent.get(position).get("label"));

		return convertView;
	}

	/**
	 * Removes the row at which and returns its "id", or null when which is not a row. The type
	 * is not used.
	 */
	public String onRemove(int which, String type) {
		if (which < 0 || which >= mContent.size())
			return null;
		// The row is removed even when its map has no "id"; the call then returns null.
		return mContent.remove(which).get("id");
	}

	/**
	 * Moves the row at from to the index to and returns the moved row's "id". Returns null when
	 * either position is not a row, for example INVALID_POSITION. The type is not used.
	 */
	public String onDrop(int from, int to, String type) {
		if (from < 0 || from >= mContent.size() || to < 0 || to >= mContent.size())
			return null;
		// For example, rows A B C D with onDrop(0, 2) become B C D after the remove and B C A D
		// after the insert, so A lands at index 2. onDrop(3, 1) gives A D B C.
		Map<String, String> moved = mContent.remove(from);
		mContent.add(to, moved);
		return moved.get("id");
	}
}
