/*
 * Binds NoteItem rows for one section. ArrayAdapter keeps the list and supplies getItem and
 * getCount. getView inflates the caller's row layout, caches its title, description and image
 * views in a CommonItemViewHolder, and fills whichever of those views the layout has.
 */
package com.velrivik.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.viewholder.CommonItemViewHolder;
import com.velrivik.android.activity.util.NoteUtils;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.NoteItem;

import java.util.ArrayList;

/**
 * Lists the notes of one NoteListAdapter section in rows of the given layout. It has one view
 * type, as NoteListAdapter's type offsets expect.
 */
public class NoteItemAdapter extends ArrayAdapter<NoteItem> {
	private LayoutInflater mInflater;
	/**
	 * The caller chooses the row layout, so each adapter instance may inflate a different one.
	 */
	private int mResource;

	public NoteItemAdapter(Context context, int resource, ArrayList<NoteItem> data) {
		super(context, resource, data);
		mInflater = LayoutInflater.from(context);
		mResource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonItemViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
			holder = new CommonItemViewHolder();
			// The row layout has no update time, so that field stays null.
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.description = (TextView) convertView.findViewById(R.id.item_description);
			holder.image = (ImageView) convertView.findViewById(R.id.item_image);
			convertView.setTag(holder);
		} else {
			holder = (CommonItemViewHolder) convertView.getTag();
		}

		// getItem comes from ArrayAdapter and indexes the list passed to the constructor.
		NoteItem item = getItem(position);

		// Each view is checked for null because a caller's layout may lack any of these ids.
		if (holder.title != null)
			holder.title.setText(item.getTitle());

		// The description can hold markup, so only its text is shown.
		if (holder.description != null)
			holder.description.setText(NoteUtils.getTextDescription(item.getDescription()));

		// A note saved without an icon has a null icon; the empty URL clears a recycled image.
		if (holder.image != null) {
			String icon = item.getIcon();
			// The icon is loaded through the shared OfflineImageDownloader, with the row's image
			// view as the target.
			OfflineImageDownloader.getInstance().download(icon == null ? "" : icon, holder.image);
		}

		return convertView;
	}
}
