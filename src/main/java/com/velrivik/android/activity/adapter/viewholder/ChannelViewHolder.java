/*
 * Fills a subscribed-channel row with its title, two subtitles, refresh state and image. The image
 * comes from the item when it has one, or else from a favicon for the host of its URL.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.util.MiniWebUtilities;

public class ChannelViewHolder {
    public ImageView image;
    public ImageView arrow;
    public TextView title;
    public TextView subtitle1;
    public TextView subtitle2;
    public ProgressBar updating;
    
    public void setView(OfflineImageDownloader loader,ChannelItem item) {
        title.setText(item.getTitle());
        subtitle1.setText(item.getSubtitle1());
        subtitle2.setText(item.getSubtitle2());
        
        // Web clip items show their description in place of the first subtitle, overriding the
        // value set just above.
        if(item.getMashType() == MashupType.WEB_CLIP){
        	subtitle1.setText(item.getDescription());
        }
        
        // Only active items change the progress bar and the arrow. For inactive items both keep
        // their current visibility.
        if (item.isActive()) {
        	if (item.isRefreshing()) {
        		updating.setVisibility(View.VISIBLE);
        		arrow.setVisibility(View.INVISIBLE);
        	}
        	else {
        		updating.setVisibility(View.GONE);
        		arrow.setVisibility(View.VISIBLE);
        	}
        }
        
    	// getImage must not be null. Both an empty string and "null" mean the item has no image of
    	// its own.
    	if (!item.getImage().equals("") && !item.getImage().equals("null")) {
    		loader.download(item.getImage(), image);
    	}
    	else {
    		String website_link = item.getUrl();
    		// An empty URL passes an empty string to the loader rather than asking for a favicon.
    		if (website_link.length() > 0){
    			// fall back to the site's favicon through the icon proxy
    			String host = MiniWebUtilities.getHostFromUrl(website_link);
    			String img_link_string = "http://image.newsreader.example/image/icon/getFav.php?url=" + host;
    			loader.download(img_link_string, image);
    		} else {
    			loader.download("", image);
    		}
    	}
    }
}
