/*
 * Binds a list of RSSItem to rows in one of three layouts: text only, image only, or text with an
 * image on the right. getItemViewType picks the layout for each item from whether it has an image,
 * how long its description is and how wide its image is. getView inflates the matching layout on
 * first use, keeps its child views in a CommonItemViewHolder tag, and fills the title, update
 * time, description and image through the shared OfflineImageDownloader. cleanup swaps in an empty
 * list, so getCount then reports zero.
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
import com.velrivik.android.activity.adapter.viewholder.CommonItemViewHolder;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.RSSItem;

import java.util.ArrayList;

public class ChannelRSSListAdapter extends BaseAdapter {
	
	private static final int TYPE_TEXT_ONLY = 0;
	private static final int TYPE_IMAGE_ONLY = 1;
	private static final int TYPE_TEXT_IMAGE = 2;
	/**
	 * The type values run from 0 to 2, so the count is 3. getViewTypeCount reports it so the list
	 * keeps one recycle pool per layout, and a recycled convertView then comes from the layout for
	 * its type.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_TEXT_IMAGE + 1;

	private ArrayList<RSSItem> mData;
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean random = true;

	public ChannelRSSListAdapter(Context context, ArrayList<RSSItem> data,boolean random) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mData = data;
		this.random = random;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fields that a layout lacks stay null in the holder: the text-only layout has no image and
	 * the image-only layout has no description. The null checks below skip them.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonItemViewHolder holder = null;
		int type = getItemViewType(position);
		
		
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT_ONLY:
			    convertView = mInflater.inflate(R.layout.paper_item_text_only, null);
			    holder = new CommonItemViewHolder();
			    
			    holder.title = (TextView) convertView.findViewById(R.id.item_title);
			    holder.updateTime = (TextView) convertView.findViewById(R.id.item_update_time);
			    holder.description = (TextView) convertView.findViewById(R.id.item_description);
			    convertView.setTag(holder);
			    break;
			    
			case TYPE_IMAGE_ONLY:
				convertView = mInflater.inflate(R.layout.paper_item_image_only, null);
				holder = new CommonItemViewHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.item_title);
			    holder.updateTime = (TextView) convertView.findViewById(R.id.item_update_time);
			    holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			    convertView.setTag(holder);
				break;
			case TYPE_TEXT_IMAGE:
				convertView = mInflater.inflate(R.layout.paper_item_text_image, null);
				holder = new CommonItemViewHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.item_title);
			    holder.updateTime = (TextView) convertView.findViewById(R.id.item_update_time);
			    holder.description = (TextView) convertView.findViewById(R.id.item_description);
			    holder.image = (ImageView) convertView.findViewById(R.id.item_image_right);
			    convertView.setTag(holder);
				break;
			}
		} else {
			holder = (CommonItemViewHolder)convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		RSSItem item = mData.get(position);
		
		holder.title.setText(item.getTitle());
		holder.updateTime.setText(item.getUpdateTime());
		
		// Only the image-only layout takes its height from the item. The other layouts keep the
		// height set in their layout files.
		if(type==TYPE_IMAGE_ONLY)	holder.image.getLayoutParams().height = item.getImageHeight();

		// The download is started on every bind, not only on inflate, so a recycled row is pointed
		// at the current item's image.
		if (holder.image != null) {
			OfflineImageDownloader.getInstance().download(item.getImage(), holder.image); 
		}
		
		if (holder.description != null)
			holder.description.setText(item.getDescription());

		return convertView;
	}
	
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Worked cases: a 10-character description with image width 200 gives TYPE_IMAGE_ONLY, even
	 * with no image string. A 40-character description with image "null" gives TYPE_TEXT_ONLY. A
	 * 40-character description with an image URL gives TYPE_TEXT_IMAGE. A 10-character description
	 * with width 100 and an image also gives TYPE_TEXT_IMAGE.
	 */
	public int getItemViewType(int position) {
		
		boolean image_avaliable = true; 
    	boolean text_avaliable = true;
    	
    	RSSItem item = mData.get(position);
		String image = item.getImage();
		// The literal text "null", in any case, counts as no image, just like null or an empty
		// string.
		if(image == null||image.equalsIgnoreCase("null") || image.length()==0) image_avaliable = false;
    	
		String contentDescription = item.getDescription();
		// The description must not be null, because length() is called on it directly.
		if(contentDescription.length()<25) text_avaliable = false;
    	

		return (!text_avaliable &&item.getImageWidth() > 150) ? TYPE_IMAGE_ONLY : 
			    (!image_avaliable) ? TYPE_TEXT_ONLY : TYPE_TEXT_IMAGE;
	}

	/**
	 * Later calls to getView or getItemViewType must not use old positions, since the list is now
	 * empty.
	 */
	public void cleanup() {
		mData = new ArrayList<RSSItem>();
	}
}
