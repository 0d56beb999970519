/*
 * Builds the first-time topic rows. getView inflates a row or reuses one, keeps its icon, name,
 * description and add/delete views in a FirstTimeTopicsItemViewHolder, and passes the holder the
 * item and the shared OfflineImageDownloader to fill them. The constructor's list is used
 * directly, so changes to it appear once the list view is notified.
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
import com.velrivik.android.activity.adapter.viewholder.FirstTimeTopicsItemViewHolder;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.CategoryItem;

import java.util.ArrayList;

/**
 * Lists the recommended topics in first_recommend_item rows. Each row shows an add or delete icon
 * from the item's selection flag.
 */
public class FirstTimeTopicsListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<CategoryItem> mData;

	public FirstTimeTopicsListAdapter(Context context, ArrayList<CategoryItem> data) {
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
		FirstTimeTopicsItemViewHolder holder = null;

		// A reused row already carries its holder in its tag, so only new rows pay for the view
		// lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.first_recommend_item, null);
			holder = new FirstTimeTopicsItemViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_image);
			holder.name = (TextView) convertView.findViewById(R.id.item_title);
			holder.desc = (TextView) convertView.findViewById(R.id.item_description);
			holder.addDeleteIcon = (ImageView) convertView.findViewById(R.id.item_button_add_delete);
			convertView.setTag(holder);
		} else {
			holder = (FirstTimeTopicsItemViewHolder) convertView.getTag();
		}

		// Rebinding on every call replaces whatever a reused row showed before.
		holder.setView(OfflineImageDownloader.getInstance(), mData.get(position));

		return convertView;
	}
}
