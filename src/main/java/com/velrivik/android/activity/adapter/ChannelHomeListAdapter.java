/*
 * Shows the home screen's channel list, choosing one of four row layouts for each item by whether
 * it is RSS or another mashup type and whether it is active. getItemViewType picks the type.
 * getView inflates a row and sets up a ChannelViewHolder for each new row of that type, then lets
 * the holder bind the item. add, cleanup and updateData change the backing list without notifying
 * the view.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.ChannelViewHolder;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;

import java.util.ArrayList;

public class ChannelHomeListAdapter extends BaseAdapter  {
	private LayoutInflater mInflater;
	private ArrayList<ChannelItem> mData;
	/**
	 * View type ids must run from 0 to TYPE_MAX_COUNT - 1, because the list requires
	 * getItemViewType to stay below getViewTypeCount.
	 */
	private static final int TYPE_ITEM_RSS = 0;
	private static final int TYPE_ITEM_RSS_DISABLE = 1;
	private static final int TYPE_ITEM_WEBCLIP = 2;
	private static final int TYPE_ITEM_WEBCLIP_DISABLE = 3;
	private static final int TYPE_MAX_COUNT = TYPE_ITEM_WEBCLIP_DISABLE + 1;
	
	public ChannelHomeListAdapter(Context context, ArrayList<ChannelItem> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position rather than the ChannelItem, so callers must look the item up
		// themselves.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelViewHolder holder = null;
		int type = getItemViewType(position);
		ChannelItem item = mData.get(position);
		
		// The list hands back only a recycled row of the same view type, so a reused row already
		// has the layout and holder setup that this type needs.
		if (convertView == null) {
			switch (type) {
				case TYPE_ITEM_RSS:
					convertView = mInflater.inflate(R.layout.box_item, null);
					holder = createRSSItemViewHolder(convertView);
					holder.arrow = (ImageView) convertView.findViewById(R.id.box_item_arrow);
					holder.updating = (ProgressBar) convertView.findViewById(R.id.channel_progressBar);
					break;
					
				case TYPE_ITEM_RSS_DISABLE:
					convertView = mInflater.inflate(R.layout.box_item_disabled, null);
					holder = createRSSItemViewHolder(convertView);
					// Disabled rows use a layout with no arrow or progress bar, so those holder
					// fields stay null for them.
					holder.arrow = null;
					holder.updating = null;
					break;
					
				case TYPE_ITEM_WEBCLIP:
					convertView = mInflater.inflate(R.layout.box_item, null);
					holder = createWebClipItemViewHolder(convertView);
					holder.arrow = (ImageView) convertView.findViewById(R.id.box_item_arrow);
					holder.updating = (ProgressBar) convertView.findViewById(R.id.channel_progressBar);
					break;
					
				case TYPE_ITEM_WEBCLIP_DISABLE:
					convertView = mInflater.inflate(R.layout.box_item_disabled, null);
					holder = createWebClipItemViewHolder(convertView);
					holder.arrow = null;
					holder.updating = null;
					break;
			}
		} else {
			holder = (ChannelViewHolder) convertView.getTag();
		}		
		
		// Also runs for reused rows, where it stores the same holder again.
		convertView.setTag(holder);
		holder.setView(OfflineImageDownloader.getInstance(), item);
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every mash type other than RSS counts as a web clip. For example, an inactive RSS item
		// gives TYPE_ITEM_RSS_DISABLE (1), and an active non-RSS item gives TYPE_ITEM_WEBCLIP (2).
		return (mData.get(position).getMashType() == MashupType.RSS ? (mData.get(position).isActive() ? TYPE_ITEM_RSS : TYPE_ITEM_RSS_DISABLE) : (mData.get(position).isActive() ? TYPE_ITEM_WEBCLIP : TYPE_ITEM_WEBCLIP_DISABLE));
	}
	
	/**
	 * Appends to the list that was passed in, which the caller may still hold;
	 * notifyDataSetChanged must be called before the new row shows.
	 */
	public void add(ChannelItem item) {
		mData.add(item);
	}
	
	public void cleanup() {
		// Replaces the list instead of clearing it, so the caller's old list keeps its items.
		mData = new ArrayList<ChannelItem>();
	}

	public void updateData(ArrayList<ChannelItem> data) {
		// Keeps a reference to the caller's list, so changes the caller makes later appear after
		// the next refresh.
		mData = data;
	}
	
	private ChannelViewHolder createRSSItemViewHolder(View convertView) {
		ChannelViewHolder rssHolder = new ChannelViewHolder();
		
		rssHolder.title = (TextView) convertView.findViewById(R.id.item_title);
		rssHolder.subtitle1 = (TextView) convertView.findViewById(R.id.item_subtitle1);
		rssHolder.subtitle2 = (TextView) convertView.findViewById(R.id.item_subtitle2);
		// subtitle2 is made visible explicitly, because only RSS rows show it.
		rssHolder.subtitle2.setVisibility(View.VISIBLE);
		rssHolder.image = (ImageView) convertView.findViewById(R.id.item_image);
		
		return rssHolder;
	}
	
	private ChannelViewHolder createWebClipItemViewHolder(View convertView) {
		ChannelViewHolder webclipHolder = new ChannelViewHolder();
		
		webclipHolder.title = (TextView) convertView.findViewById(R.id.item_title);
		webclipHolder.subtitle1 = (TextView) convertView.findViewById(R.id.item_subtitle1);
		// Web clip rows give subtitle1 up to two lines and hide subtitle2 and its container. Rows
		// are reused only within one type, so this setup lasts for the life of the row.
		webclipHolder.subtitle1.setMaxLines(2);
		webclipHolder.subtitle2 = (TextView) convertView.findViewById(R.id.item_subtitle2);
		webclipHolder.subtitle2.setVisibility(View.GONE);
		convertView.findViewById(R.id.item_subtitle2_container).setVisibility(View.GONE);
		webclipHolder.image = (ImageView) convertView.findViewById(R.id.item_image);
		
		return webclipHolder;
	}
}
