package com.velrivik.android.component.weibo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.util.URLUtils;

/**
 * PostWeibo class is responsible for posting a message to Weibo
 */

public class PostWeibo extends Activity {

	private WeiboApp mWeibo;
	private String username = "";
	private String message = "";

	/**
	 * To use this context
	 */
	private Context mContext;

	/**
	 * EditText to load the title and submit comments.
	 */
	private EditText reviewEdit;

	/**
	 * Method that get invoked when the view gets created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.weibo_post);
		// storing the current context
		mContext = this;

		// The starting intent must carry extras holding "title" and "url".
		String title = getIntent().getExtras().getString("title");
		String url = getIntent().getExtras().getString("url");
		// Trimming applies only when both are present and together exceed 115 characters. Example:
		// a 120-character title with a URL shortened to 20 keeps max_len at 115, giving a
		// 118-character title with "...".
		if (title != null && url != null
				&& title.length() + url.length() > 115) {
			// Url shorten
			int max_len = 135;
			if (url.length() > 0) {
				max_len = Math.min(115, title.length());
			}
			// The shortened URL replaces the original only if it is shorter. The title may then
			// use at most 135 minus the URL's length.
			String shortenURL = URLUtils.getShortenURL(url);
			if (shortenURL.length() < url.length()) {
				url = shortenURL;
			}
			max_len = Math.min(Math.max(0, 135 - url.length()), max_len);

			if (title.length() > max_len) {
				title = title.substring(0, max_len) + "...";
			}
		}

		message = title + " " + url;
		mWeibo = new WeiboApp(this, "YOUR_WEIBO_APP_KEY",
				"YOUR_WEIBO_APP_SECRET");
		mWeibo.setListener(mWeiboLoginDialogListener);

		// Loading the message into the Edit text view.
		reviewEdit = (EditText) findViewById(R.id.twitter_message);
		reviewEdit.setText(message);

		Button postBtn = (Button) findViewById(R.id.twitter_post_button);
		postBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWeibo.hasAccessToken()) {
					postMessage();
				} else {
					mWeibo.authorize();
				}
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.twitter_cancel_button);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			/**
			 * On clicking the cancel btn the page will finish.
			 */

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private final WeiboApp.WeiboDialogListener mWeiboLoginDialogListener = new WeiboApp.WeiboDialogListener() {
		public void onComplete(String values) {
			username = mWeibo.getUsername();
			// An empty name falls back to "No Name", and the post goes out at once after
			// authorization.
			username = (username.equals("")) ? "No Name" : username;
			postMessage();
		}

		public void onError(String value) {
			ShowMessage.commonMessage(mContext, getResources().getString(
					R.string.share_fail));
		}
	};

	/**
	 * Posts the edited message as a status update
	 */
	private void postMessage() {
		// The activity closes once the post is made. A failed post shows the failure and keeps
		// the activity open with the edited text.
		try {
			mWeibo.updateStatus(reviewEdit.getText().toString());
			ShowMessage.commonMessage(mContext, getResources().getString(
					R.string.share_successfully));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			ShowMessage.commonMessage(mContext, getResources().getString(
					R.string.share_fail));
		}
	}
}
