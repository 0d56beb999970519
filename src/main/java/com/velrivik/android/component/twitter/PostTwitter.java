/*
 * Activity that builds a share message from the title and url extras, lets the user edit it, and
 * posts it as a Twitter status. The post button posts directly when TwitterApp already holds an
 * access token. Otherwise it starts authorization, and the dialog listener posts once that
 * completes. Either path ends in postMessage.
 */
package com.velrivik.android.component.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.data.util.URLUtils;

public class PostTwitter extends Activity {

    private TwitterApp mTwitter = null;

    private String username = "", message = "";

    private EditText reviewEdit;

    private Context mContext;

    /**
     * Runs after authorize finishes. On success it reads the username, substituting "No Name" when
     * empty, and posts; on error it only shows the share-failure message.
     */
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
        public void onComplete(String value) {
            username = mTwitter.getUsername();
            username = (username.equals("")) ? "No Name" : username;
            postMessage();
        }

        public void onError(String value) {
            ShowMessage.commonMessage(mContext, getResources().getString(R.string.share_fail));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter_post);
        mContext = this;

        // Both extras must be present, because the length checks below read them directly.
        String title = getIntent().getExtras().getString("title");
        String url = getIntent().getExtras().getString("url");

        // Trims only when title plus url exceed 115 characters. For example, take a 120-character
        // title and a 40-character url that shortens to 20. The cap is min(115, 120) = 115, then
        // min(135 - 20, 115) = 115, so the title becomes 115 characters plus "...".
        if (title.length() + url.length() > 115) {
            int maxTitleLength = 115 + 20;
            if (url.length() > 0) {
                maxTitleLength =  Math.min(115, title.length());
            }
            String shortenURL = URLUtils.getShortenURL(url);
            // The shortened url replaces the original only when it is actually shorter.
            if (shortenURL.length() < url.length()) {
                url = shortenURL;
            }
            maxTitleLength = Math.min(Math.max(0, 115 + 20 - url.length()), maxTitleLength);
            if (title.length() > maxTitleLength) {
                title = title.substring(0, maxTitleLength) + "...";
            }
        }
        message = title + " " + url;

        mTwitter = new TwitterApp(this, "YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");
        mTwitter.setListener(mTwLoginDialogListener);

        reviewEdit = (EditText) findViewById(R.id.twitter_message);
        reviewEdit.setText(message);

        Button postBtn;
        postBtn = (Button) findViewById(R.id.twitter_post_button);
        postBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mTwitter.hasAccessToken()) {
                    postMessage();                    
                } else {
                    mTwitter.authorize();
                }
            }
        });

        Button cancelBtn;
        cancelBtn = (Button) findViewById(R.id.twitter_cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The activity finishes once the status is posted. When posting fails it shows the failure
     * and stays open with the edited text.
     */
    private void postMessage() {
        try
        {
            // Sends what is in the edit box, so the user's edits replace the built message.
            mTwitter.updateStatus(reviewEdit.getText().toString());
            ShowMessage.commonMessage(mContext, getResources().getString(R.string.share_successfully));
            finish();
        } catch ( Exception ex ) {
            ex.printStackTrace();
            ShowMessage.commonMessage(mContext, getResources().getString(R.string.share_fail));
        }
    }
}
