/*
 * Shows a swipeable flow of images whose strings arrive as the intent's "imageList" extra, opening
 * at the "position" extra, with a back button that finishes the screen. Activity results go to the
 * share dialog's facebook callback whenever one is set.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.ImageViewFlowAdapter;
import com.velrivik.android.component.ShareAlertDialog;
import com.velrivik.android.component.viewflow.ViewFlow;

import java.util.ArrayList;

public class ArticleImageViewFlow extends Activity {
	private static final String LOG_TAG = "image_viewer";
	/**
	 * Static pointer to the live instance, cleared in onDestroy only while it still points at this
	 * instance.
	 */
	public static ArticleImageViewFlow home = null;
	/**
	 * Gates the timing log at the end of onCreate.
	 */
	boolean ENABLE_LOG = false;
	public ViewFlow viewFlow;
	ImageViewFlowAdapter imageFlowAdapter;
	ArrayList<String> imageList = null;
	private ShareAlertDialog share = null;
	private Context mContext;

	int position;

	public boolean visiblePageLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		long time = System.currentTimeMillis();
		mContext = this;
		home = this;
		setContentView(R.layout.article_image_viewflow);

		// The launching intent must carry the "imageList" string array and the "position" int.
		String[] list = getIntent().getExtras().getStringArray("imageList");
		imageList = new ArrayList<String>();
		for (int i = 0; i < list.length; i++) {
			imageList.add(list[i]);
		}

		position = getIntent().getExtras().getInt("position");
		imageFlowAdapter = new ImageViewFlowAdapter(mContext, imageList);
		viewFlow = (ViewFlow) findViewById(R.id.channel_read_body);
		// position chooses which image the flow shows first.
		viewFlow.setAdapter(imageFlowAdapter, position);
		// Passing null leaves the flow without a page indicator.
		viewFlow.setFlowIndicator(null);

		Button back = (Button) findViewById(R.id.channel_read_back);
		back.setTextColor(Color.WHITE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleImageViewFlow.this.finish();
			}
		});
		// Logs how many milliseconds onCreate took since time was taken.
		if(ENABLE_LOG)
		Log.e(LOG_TAG, "initial readability container duration:"
				+ (System.currentTimeMillis() - time));

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(home == this){
			home = null;
		}
		viewFlow = null;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the share dialog only when share is non-null.
		if (share != null)
			share.facebookCallBack(requestCode, resultCode, data);
	}

}
