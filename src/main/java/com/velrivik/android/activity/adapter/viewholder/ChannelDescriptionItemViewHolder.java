/*
 * Binds a ChannelDescriptionItem to a row with a title, description, add button, preview icon,
 * progress bar and image. A click on the add button is routed to the first static home that is
 * set: AddChannelItemList, then GoogleReaderList, otherwise SearchChannelResult. The holder keeps
 * the bound item in a field, so the click listener acts on the item bound at click time. The image
 * comes from the item's image, from a favicon for the channel's host, or from the bundled RSS
 * drawable.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.AddChannelItemList;
import com.velrivik.android.activity.GoogleReaderList;
import com.velrivik.android.activity.SearchChannelResult;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.util.MiniWebUtilities;

public class ChannelDescriptionItemViewHolder {
    public ImageView image;
    public ImageView arrow;
    public TextView title;
    public TextView description;
    public ImageView previewIcon;
    public ImageView addButton;
    public ProgressBar processing;
    
    /**
     * The click listener reads this field when clicked, not the setView argument, so it follows
     * rebinds of a recycled row.
     */
    public ChannelDescriptionItem item;
    public String id;
    
    public void setView(OfflineImageDownloader loader,ChannelDescriptionItem item,boolean preview) {
    	this.item = item;
        title.setText(item.getTitle());
        id = item.getId();

        // Items with id "0" show an empty description.
        if (id.equals("0")){
            description.setText("");
        }
        else{
            description.setText(item.getDescription());
        }
        // A fresh listener is set on every bind and replaces the one from the previous bind.
        addButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Items already added (getAdded equal to 1) ignore the click.
                if(ChannelDescriptionItemViewHolder.this.item.getAdded()!=1){
                	// The processing state is shown only when a user name is set, but addChannel
                	// is called either way.
                	if (MiniWebApplication.getUserName() != null) {
                		ChannelDescriptionItemViewHolder.this.item.setProcessing(true);
                		processing.setVisibility(View.VISIBLE);
                		addButton.setVisibility(View.GONE);
                	}
                	if(AddChannelItemList.home==null){
                		if(GoogleReaderList.home==null){
                			SearchChannelResult.home.addChannel(ChannelDescriptionItemViewHolder.this.item);
                		}
                		else{
                			GoogleReaderList.home.addChannel(ChannelDescriptionItemViewHolder.this.item);
                		}
                	}
                	else AddChannelItemList.home.addChannel(ChannelDescriptionItemViewHolder.this.item);
                }
            }
        });
        // Added items show the added icon and hide the preview icon, whatever the preview flag
        // says.
        if (item.getAdded()==1){
        	addButton.setBackgroundResource(R.drawable.icon_added);
        	previewIcon.setVisibility(View.GONE);
        }else{
        	addButton.setBackgroundResource(R.drawable.icon_add);

        	
        	if (preview) {
        		previewIcon.setVisibility(View.VISIBLE);
        	}
        	else {
        		previewIcon.setVisibility(View.GONE);
        	}
        }
        
        // While processing, the add button is INVISIBLE here and keeps its space, whereas the
        // click handler sets it to GONE.
        if (item.isProcessing()) {
        	processing.setVisibility(View.VISIBLE);
    		addButton.setVisibility(View.INVISIBLE);
    	}
    	else {
    		processing.setVisibility(View.GONE);
    		addButton.setVisibility(View.VISIBLE);
    	}
        // This row never shows the arrow.
        arrow.setVisibility(View.GONE);
        
        String channel_img = item.getImage();
        // Clears any RSS drawable left as background by an earlier "rss_icon" bind, before
        // choosing this item's image.
        image.setBackgroundResource(0);
        // getImage must not be null. An empty string or "null" means no image, so the favicon for
        // the channel URL's host is used. An empty channel URL passes an empty URL to the loader.
        if (channel_img.equals("") || channel_img.equals("null")) {
        	String website_link = item.getChannelUrl();
    		if (website_link.length() > 0){
    			// fall back to the site's favicon through the icon proxy
    			String host = MiniWebUtilities.getHostFromUrl(website_link);
    			String img_link_string = "http://image.newsreader.example/image/icon/getFav.php?url=" + host;
    			loader.download(img_link_string, image);
    		} else {
    			loader.download("", image);
    		}

        }
        else if (channel_img.equals("rss_icon")) {
    	    // "rss_icon" selects the bundled drawable and sets it as background, not as the image,
    	    // so the image (or its pending download) from an earlier item is cleared.
    	    loader.download("", image);
    	    image.setBackgroundResource(R.drawable.rss_feed_icon);
        }
    	else {
    		loader.download(item.getImage(), image);
    	}
    }
}
