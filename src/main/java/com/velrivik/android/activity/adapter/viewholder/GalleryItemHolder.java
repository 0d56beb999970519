/*
 * Holds a gallery cell's image view and its progress bar, with no binding logic of its own.
 */
package com.velrivik.android.activity.adapter.viewholder;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class GalleryItemHolder {
	public ImageView image;
	public ProgressBar progress;
}
