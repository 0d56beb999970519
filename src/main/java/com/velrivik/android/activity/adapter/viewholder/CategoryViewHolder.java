/*
 * Holds a category row's icon and name views and fills them, picking the name that matches the
 * app's display language.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.CategoryItem;

public class CategoryViewHolder {
    public ImageView icon;
    public TextView name;
    
    /**
     * "zh-tw" picks the traditional Chinese name, "zh-cn" the simplified name, and any other value
     * the English name. The display language must not be null. When the icon URL is null or empty,
     * the loader is not called, so this method leaves the icon view unchanged.
     */
    public void setView(OfflineImageDownloader loader,CategoryItem item) {
    	String displayLanguage = MiniWebApplication.getDisplayLanguage();
    	String name_string;
    	
    	if (displayLanguage.equals("zh-tw")) {
    		name_string = item.getTraditionalChineseName();
    	}
    	else if (displayLanguage.equals("zh-cn")) {
    		name_string = item.getSimplifiedChineseName();
    	}
    	else {
    		name_string = item.getEnglishName();
    	}
    	
        name.setText(name_string);
        if (item.getIconUrl() != null && item.getIconUrl().length() > 0) {
        	loader.download(item.getIconUrl(), icon);
        }
    }
}
