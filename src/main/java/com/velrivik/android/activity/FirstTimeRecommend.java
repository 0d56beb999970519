/*
 * Shows the topics the server marks for recommendation as a list the user can toggle, then reports
 * the choice and moves on to ChannelHome. A background task fills mData, the list the adapter
 * displays, and item taps flip each CategoryItem's first-time selected flag and swap its icon, so
 * the selection lives in those objects. The Done button sends the whole of mData to the server off
 * the UI thread, and on failure lets the user skip ahead or try again. The back key is caught to
 * ask before quitting.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.FirstTimeTopicsListAdapter;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.CategoryItem;
import com.velrivik.android.data.type.ResponseData;

import java.util.ArrayList;

public class FirstTimeRecommend extends Activity {
	private ListView listv;
	private Button doneButton;
	private FirstTimeTopicsListAdapter mAdapter;
	private Context mContext;
	private ArrayList<CategoryItem> mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_recommendation);
		mContext = this;

		// Fetched off the UI thread; the list fills when the server call returns.
		mData = new ArrayList<CategoryItem>();
		// onPostExecute runs on the UI thread only after onCreate has returned, so mAdapter,
		// assigned below, is already set when notifyDataSetChanged is called.
		new AsyncTask<Void, Void, ResponseData>() {
			@Override
			protected ResponseData doInBackground(Void... params) {
				return CommManager.getInstance().retrieveDefaultChanneTaglList();
			}

			@Override
			protected void onPostExecute(ResponseData response) {
				// A failed call has no list; the screen then offers no topics.
				ArrayList<CategoryItem> cateList = (ArrayList<CategoryItem>) response
						.getResponse();
				for (int i = 0; cateList != null && i < cateList.size(); i++) {
					CategoryItem item = cateList.get(i);
					// Only items whose flag is exactly the string "1" are kept; all others stay
					// out of the list.
					if (item.getDisplayAsRecommendation().equals("1")) {
						mData.add(item);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}.execute();

		mAdapter = new FirstTimeTopicsListAdapter(this, mData);
		View headerView = getLayoutInflater().inflate(
				R.layout.first_recommend_header, null);

		listv = (ListView) findViewById(R.id.first_recommend_list);
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions are shifted by one because of the header view, which toggles nothing
				if (position < 1)
					return;
				// With the header at position 0, a tap at position 3 toggles mData index 2.
				CategoryItem curItem = mData.get(position - 1);
				ImageView addIcon = (ImageView) view
						.findViewById(R.id.item_button_add_delete);

				// Each tap flips the flag, and the icon follows it: icon_add when unselected,
				// icon_delete when selected.
				boolean selected = curItem.isSelectedInFirstTime();
				if (selected) {
					curItem.setSelectedInFirstTime(false);
					addIcon.setBackgroundResource(R.drawable.icon_add);
				} else {
					curItem.setSelectedInFirstTime(true);
					addIcon.setBackgroundResource(R.drawable.icon_delete);
				}
			}
		});
		listv.addHeaderView(headerView);
		listv.setAdapter(mAdapter);

		doneButton = (Button) findViewById(R.id.first_recommend_button_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap waits until this one is answered
				doneButton.setEnabled(false);
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// Finishing and committing run in this order, off the UI thread. If
							// either throws, the dialog offers to skip to ChannelHome or retry.
							CommManager.getInstance().finishFirstTimeRecommendation();
							// The whole of mData goes to the server, unselected items included;
							// each item carries the flag set by the list taps.
							CommManager.getInstance().commitFirstTimeTopicSelection(
									mData);
							return true;
						} catch (Exception e) {
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean done) {
						if (done) {
							startActivity(new Intent(FirstTimeRecommend.this,
									ChannelHome.class));
							finish();
						} else {
							// Done is enabled again so the user can resend after the dialog
							// closes.
							doneButton.setEnabled(true);
							final AlertDialog alert = new AlertDialog.Builder(
									FirstTimeRecommend.this).create();
							alert.setMessage(getResources().getString(
									R.string.retry_or_cancel_selection));
							alert.setButton(
									getResources()
											.getString(R.string.skip),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											startActivity(new Intent(
													FirstTimeRecommend.this,
													ChannelHome.class));
											finish();
										}
									});
							alert.setButton2(
									getResources().getString(R.string.retry),
									new DialogInterface.OnClickListener() {
										// Retry does nothing but close the dialog; the user
										// retries by tapping Done again.
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							alert.show();
						}
					}
				}.execute();
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key is consumed and returns true, and the activity finishes only if the user
		// answers yes; every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getResources().getString(
					R.string.alert_quit_miniweb));
			alert.setButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
							FirstTimeRecommend.this.finish();
						}
					});
			alert.setButton2(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});
			alert.show();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
