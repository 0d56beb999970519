/*
 * Turns a list of categories into rows. getView inflates a row or reuses one, keeps its icon and
 * name views in a CategoryViewHolder, and has the holder fill them from the item using the shared
 * OfflineImageDownloader. updateData and cleanup replace the backing list, and the list view shows
 * the change only once it is notified.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.CategoryViewHolder;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.CategoryItem;

import java.util.ArrayList;

/**
 * Lists the channel categories in add_channel_category_item rows, in the order of the list it is
 * given, so a row position indexes the caller's list directly.
 */
public class ChannelCategoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<CategoryItem> mData;

	public ChannelCategoryAdapter(Context context, ArrayList<CategoryItem> data) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder holder = null;

		// A row is inflated only when the list has none to reuse. A reused row already carries its
		// holder as the tag, which saves the findViewById lookups.
		if (convertView == null) {
			// With a null parent, the layout parameters on the XML root are not applied.
			convertView = mInflater.inflate(R.layout.add_channel_category_item, null);
			holder = new CategoryViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
			holder.name = (TextView) convertView.findViewById(R.id.item_title);
			convertView.setTag(holder);
		} else {
			holder = (CategoryViewHolder) convertView.getTag();
		}

		// Every call rebinds the holder, because a reused row still shows its previous category.
		holder.setView(OfflineImageDownloader.getInstance(), mData.get(position));

		return convertView;
	}

	/**
	 * Keeps a reference to the caller's list. It does not notify the list view.
	 */
	public void updateData(ArrayList<CategoryItem> data) {
		mData = data;
	}

	/**
	 * Swaps in a new empty list and leaves the caller's list untouched.
	 */
	public void cleanup() {
		mData = new ArrayList<CategoryItem>();
	}
}
