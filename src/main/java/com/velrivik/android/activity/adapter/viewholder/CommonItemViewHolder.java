/*
 * Holds a row's image and text views. Any field stays null when the row's layout has no such view.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

public class CommonItemViewHolder {
    public ImageView image;
    public TextView title;
    public TextView updateTime;
    public TextView description;
}
