/*
 * Holds the list logic shared by the add-channel lists. Count, item and id all come from mData,
 * and add and cleanup change which rows the list holds.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.velrivik.android.data.type.ChannelDescriptionItem;

import java.util.ArrayList;

/**
 * Base of the channel lists on the add-channel screens. Subclasses bind add_channel_item rows in
 * getView from mData.
 */
public abstract class AddChannelAdapter extends BaseAdapter {
	protected LayoutInflater mInflater;
	/**
	 * Until cleanup this is the caller's own list, so add also grows the caller's list. After
	 * cleanup, add changes only the adapter's private list.
	 */
	protected ArrayList<ChannelDescriptionItem> mData;

	public AddChannelAdapter(Context context, ArrayList<ChannelDescriptionItem> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so ids shift when rows move.
		return position;
	}

	/**
	 * Appends to the adapter's own list. It does not notify the list view.
	 */
	public void add(ChannelDescriptionItem item) {
		mData.add(item);
	}

	/**
	 * Swaps in a new empty list and leaves the caller's list untouched, so the adapter can be
	 * refilled with add afterwards.
	 */
	public void cleanup() {
		mData = new ArrayList<ChannelDescriptionItem>();
	}
}
