/*
 * Shows channel description items in the add-channel preview list, binding each row through
 * ChannelDescriptionItemViewHolder. mData and mInflater come from AddChannelAdapter. getView
 * reuses recycled rows through the holder stored in each view's tag, and updateItemStatus lets
 * callers record one item's added state once an add or remove finishes.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.ChannelDescriptionItemViewHolder;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.ChannelDescriptionItem;

import java.util.ArrayList;

public class AddChannelPreviewListAdapter extends AddChannelAdapter {
	
	public AddChannelPreviewListAdapter(Context context, ArrayList<ChannelDescriptionItem> data) {
		super(context, data);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChannelDescriptionItem item = mData.get(position);
		ChannelDescriptionItemViewHolder holder = null;
		
		// Inflation and the view lookups happen only for new rows; a recycled row carries its
		// holder in its tag, so each findViewById runs once per row view.
		if (convertView == null) {
			holder = new ChannelDescriptionItemViewHolder();

			convertView = mInflater.inflate(R.layout.add_channel_item, null);

			holder.title = (TextView) convertView.findViewById(R.id.channel_title);
			holder.description = (TextView) convertView.findViewById(R.id.channel_description);
			holder.addButton = (ImageView) convertView.findViewById(R.id.channel_add_icon);
			holder.image = (ImageView) convertView.findViewById(R.id.channel_image);
			holder.processing = (ProgressBar) convertView.findViewById(R.id.add_channel_progressBar);
			holder.arrow = (ImageView) convertView.findViewById(R.id.icon_arrow);
			holder.previewIcon = (ImageView) convertView.findViewById(R.id.preivew_icon);

			convertView.setTag(holder);

		} else {
			holder = (ChannelDescriptionItemViewHolder) convertView.getTag();
		}		
		
		// Passes true as the last argument, where the search-result adapter passes false, so the
		// two lists bind the same layout differently.
		holder.setView(OfflineImageDownloader.getInstance(), item, true);
		
		return convertView;
	}

	/**
	 * Finds the first entry whose id equals the item's id and copies its added state, stored as 1
	 * or 0; an added value of 2, for example, is stored as 0. Its processing flag is cleared, and
	 * if no id matches nothing changes. The list is not refreshed here.
	 */
	public void updateItemStatus(ChannelDescriptionItem item) {
		for (int index = 0; index < mData.size(); index++) {
			if (mData.get(index).getId().equals(item.getId())) {
				if (item.getAdded() == 1) {
					mData.get(index).setAdded(1);
				} else {
					mData.get(index).setAdded(0);
				}
				mData.get(index).setProcessing(false);
				break;
			}
		}
	}
}
