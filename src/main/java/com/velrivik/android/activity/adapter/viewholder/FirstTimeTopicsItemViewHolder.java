/*
 * Fills a topic row in the first-run list with a localized name and description, an icon, and an
 * add or delete icon that shows whether the topic is selected.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.CategoryItem;

public class FirstTimeTopicsItemViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView desc;
	public ImageView addDeleteIcon;
    
    /**
     * Both Chinese variants share getChineseDescription, and every other language gets the English
     * name and description. The display language must not be null. A selected topic gets the
     * delete icon as its background and an unselected one gets the add icon, so each bind resets
     * the icon of a recycled row. The icon download is skipped when its URL is null or empty.
     */
    public void setView(OfflineImageDownloader loader,CategoryItem item) {
    	String displayLanguage = MiniWebApplication.getDisplayLanguage();
    	String name_string;
    	String desc_string;
    	
    	if (displayLanguage.equals("zh-tw")) {
    		name_string = item.getTraditionalChineseName();
    		desc_string = item.getChineseDescription();
    	}
    	else if (displayLanguage.equals("zh-cn")) {
    		name_string = item.getSimplifiedChineseName();
    		desc_string = item.getChineseDescription();
    	}
    	else {
    		name_string = item.getEnglishName();
    		desc_string = item.getEnglishDescription();
    	}
    	
        name.setText(name_string);
        if (item.getIconUrl() != null && item.getIconUrl().length() > 0) {
        	loader.download(item.getIconUrl(), icon);
        }
        desc.setText(desc_string);       
        if(item.isSelectedInFirstTime()==true){
			addDeleteIcon.setBackgroundResource(R.drawable.icon_delete);
		}else{
			addDeleteIcon.setBackgroundResource(R.drawable.icon_add);
		}
    }
}
