/*
 * Opens a web page inside the app with JavaScript on, and keeps followed links in the same
 * WebView. The back button finishes the screen. The share button opens a ShareAlertDialog for the
 * current page, and the dialog's Facebook result comes back through onActivityResult.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velrivik.android.R;
import com.velrivik.android.component.ShareAlertDialog;

/**
 * Shows the page of the "url" extra in an in-app web view, under the "title" extra. Callers may
 * pass a null title; the bar then reads read_on_web.
 */
public class ChannelOpenOnWeb extends Activity {

	private WebView webView;
	private String url;
	private String title;
	/**
	 * Kept so onActivityResult can hand the Facebook result back to the dialog.
	 */
	private ShareAlertDialog share = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_open_on_web);

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		if (title == null)
			title = getResources().getString(R.string.read_on_web);

		TextView titleView = (TextView) findViewById(R.id.channel_open_on_web_title);
		titleView.setText(title);

		webView = (WebView) findViewById(R.id.channel_open_on_web_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links followed on the page stay in this view instead of leaving for another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		findViewById(R.id.channel_open_on_web_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChannelOpenOnWeb.this.finish();
			}
		});

		// Shares the page shown now, which may be a link followed from the first one.
		findViewById(R.id.page_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getUrl is null until the view has started loading a page; in that case the url
				// from the intent is used.
				String pageUrl = webView.getUrl() != null ? webView.getUrl() : url;
				// Each tap builds a new dialog and replaces the one kept in share, so only the
				// latest dialog gets the result.
				share = new ShareAlertDialog(ChannelOpenOnWeb.this, title, pageUrl, "");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before any share tap are ignored.
		if (share != null)
			share.facebookCallBack(requestCode, resultCode, data);
	}
}
