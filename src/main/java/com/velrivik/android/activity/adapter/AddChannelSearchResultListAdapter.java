/*
 * Shows channel description items from an add-channel search, binding rows through
 * ChannelDescriptionItemViewHolder and reusing recycled rows through the holder kept in the view
 * tag. updateItemStatus records the result of an add or remove on the matching entry, and the
 * adapter does not refresh the list itself.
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

public class AddChannelSearchResultListAdapter extends AddChannelAdapter {
	
	public AddChannelSearchResultListAdapter(Context context, ArrayList<ChannelDescriptionItem> data) {
		super(context, data);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelDescriptionItem item = mData.get(position);
		ChannelDescriptionItemViewHolder holder = null;
		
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
		
		// Passing false here, where the preview adapter passes true, selects a different binding
		// of the same layout.
		holder.setView(OfflineImageDownloader.getInstance(), item, false);
		
		return convertView;
	}

	/**
	 * Matches first by type and then by a key that depends on the type: the channel URL for gRss,
	 * the title for t and sina. For example, a sina item titled X updates the first sina entry
	 * titled X, while same-type entries with a different key are skipped and the search continues.
	 * Items of any other type never match. The added value is stored as 1 or 0 and processing is
	 * cleared.
	 */
	public void updateItemStatus(ChannelDescriptionItem item) {
		for (int index = 0; index < mData.size(); index++) {
			if (mData.get(index).getType().equals(item.getType())) {
				if (item.getType().equals("gRss")) {
					if (mData.get(index).getChannelUrl().equals(item.getChannelUrl())) {
						if (item.getAdded() == 1) {
							mData.get(index).setAdded(1);
						} else {
							mData.get(index).setAdded(0);
						}
						mData.get(index).setProcessing(false);
						break;
					}
				} else if (item.getType().equals("t") || item.getType().equals("sina")) {
					if (mData.get(index).getTitle().equals(item.getTitle())) {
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
	}
}
