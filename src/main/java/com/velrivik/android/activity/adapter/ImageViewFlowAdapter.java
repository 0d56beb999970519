/*
 * Feeds a ViewFlow one page per URL in mData. getView inflates a zoomable page or reuses one,
 * clears it, shows its progress bar and starts a LoadImageTask. The task decodes the file named by
 * OfflineImageDatabaseHelper or downloads the image through CommManager. It sets the bitmap only
 * if the page still shows that URL.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.GalleryItemHolder;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.OfflineImageDatabaseHelper;

import java.util.ArrayList;

/**
 * Supplies one zoomable image page per image URL to a ViewFlow. Each page shows its progress bar
 * until the image is loaded, from the offline copy when one exists, else from the network.
 */
public class ImageViewFlowAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> mData;

	public ImageViewFlowAdapter(Context context, ArrayList<String> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GalleryItemHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.zoomable_image_view, null);
			holder = new GalleryItemHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.zoom_image_view);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.zoom_image_view_progressbar);
			convertView.setTag(holder);
		} else {
			holder = (GalleryItemHolder) convertView.getTag();
		}

		String url = mData.get(position);
		// The image view's tag names the image the page shows now. A load that finishes after
		// the page was reused for another image is dropped.
		holder.image.setTag(url);
		// Cleared so a reused page does not show its previous image while the new one loads.
		holder.image.setImageBitmap(null);
		holder.progress.setVisibility(View.VISIBLE);
		// Each bind starts its own task, so scrolling back to a page loads its image again.
		new LoadImageTask(holder, url).execute();

		return convertView;
	}

	/**
	 * Static, so a running task holds only the holder and the URL, not the adapter.
	 */
	private static class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private GalleryItemHolder holder;
		private String url;

		LoadImageTask(GalleryItemHolder holder, String url) {
			this.holder = holder;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// The offline path may be a "file://" URI or a plain path; getPath gives the file
			// path for both.
			String localPath = OfflineImageDatabaseHelper.getOfflineImagePath(url);
			if (localPath != null) {
				Bitmap bm = BitmapFactory.decodeFile(Uri.parse(localPath).getPath());
				// A local file that fails to decode falls back to the network, just like a missing
				// file.
				if (bm != null)
					return bm;
			}
			return CommManager.getInstance().downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// For example, a page bound to image A and then reused for B has tag B when A's task
			// ends. A's bitmap is dropped, and B's task hides the progress bar.
			if (!url.equals(holder.image.getTag()))
				return;
			holder.progress.setVisibility(View.GONE);
			// A failed load leaves the page empty.
			if (bm != null)
				holder.image.setImageBitmap(bm);
		}
	}
}
