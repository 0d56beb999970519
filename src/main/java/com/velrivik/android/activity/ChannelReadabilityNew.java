/*
 * Shows a swipeable reader over a list of articles passed in the launching Intent, opening at a
 * given index. A ViewFlow backed by an adapter renders the pages. The FlowPageIndicator holds the
 * current page, and read-later, share and the result returned on exit all take their index from
 * it. Two Handlers run delayed work on the UI thread: one hides the font zoom controls after 5
 * seconds of inactivity, and one records a view of the current article after 2 seconds. The view
 * recording retries every 2 seconds until stored readable content for that link is successful. The
 * static home field exposes the live instance to other code, and onDestroy clears it along with
 * any pending callbacks.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.ReaddabilityFlowAdapter;
import com.velrivik.android.activity.adapter.viewholder.ReadabilityPageViewHolder;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.ArticleViewCount;
import com.velrivik.android.component.OnClickListenerWithNetWorkStatusChecker;
import com.velrivik.android.component.ShareAlertDialog;
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.component.viewflow.FlowPageIndicator;
import com.velrivik.android.component.viewflow.ViewFlow;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.Article;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.type.WebContent;
import com.velrivik.android.data.util.MiniWebFont;

import java.util.ArrayList;

public class ChannelReadabilityNew extends Activity {

	/**
	 * Tag for the timing log in onCreate, which is written only while ENABLE_LOG is true.
	 */
	private static final String LOG_TAG = "read_new";

        /**
         * Milliseconds the zoom controls stay on screen after the last tap before hideFontControl
         * hides them.
         */
        private static final int DELAY_BEFORE_HIDE = 5000;
        /**
         * Milliseconds between scheduling a view-count attempt and running it; also the wait
         * before each retry while the article's readable content is not yet stored.
         */
        private static final int IVC_DELAY = 2000;
	private Context mContext;
	ViewFlow viewFlow;
	ReaddabilityFlowAdapter pageFlowAdapter;
	/**
	 * Its current position is the page index used by read-later, share and quit, rather than the
	 * position field.
	 */
	public FlowPageIndicator pageNumIndicator;

	boolean ENABLE_LOG = false;
	public String channelTitle = "";

	/**
	 * Filled from the "articles" Intent extra and indexed by both position and the indicator's
	 * position; set to null in onDestroy.
	 */
	ArrayList<Article> articles = null;

	ZoomControls fontChangeControl;

	ImageButton readLater, shareButton;
	/**
	 * Set to each new instance in onCreate; onDestroy clears it only while it still points at the
	 * instance being destroyed, so a newer instance's reference survives.
	 */
	public static ChannelReadabilityNew home;
	ImageButton changeFont;
	public ProgressBar webLoadingProgressBar;
	View firstTimeTutorial;
	View savedTutorial;
	/**
	 * True only when the Intent's "type" extra equals "note"; notes get no read-later button.
	 */
	boolean isNote = false;
	/**
	 * Index of the article the pending view-count task will record; set in onCreate from the
	 * Intent and on every resetViewCountControlTimer call.
	 */
	int position;

	/**
	 * Last share dialog created, kept so onActivityResult can hand it the Facebook result.
	 */
	private ShareAlertDialog share = null;
	public boolean visiblePageLoaded = false;
        /**
         * A no-argument Handler binds to the looper of the thread creating the activity, so both
         * runnables run on the UI thread and may touch views.
         */
        private final Handler hideFontControlHandler = new Handler();

        private final Runnable hideFontControl = new Runnable() {
            @Override
            public void run() {
                if (fontChangeControl.isShown()) {
                    fontChangeControl.hide();
                }
            }
        };

        private final Handler increaseViewCountHandler = new Handler();

        /**
         * Records one view of the article at position. If ChannelRSS.home is gone, ccid is null or
         * the link is empty or "null", it stops without rescheduling. If the readable content
         * stored for the link is missing or not successful, it reposts itself. For example,
         * position 3 whose content is still missing is checked at 2 s, 4 s, 6 s and so on, and a
         * single record is added on the first successful check.
         */
        private final Runnable increaseViewCountControl = new Runnable() {
            @Override
            public void run() {
                String url = articles.get(position).getLink();
                // can't get the ccid while the channelRSS acc has been destroyed
                if (ChannelRSS.home != null){
                    String ccid = ChannelRSS.home.ccid;

                    if (url != null && !url.equals("") && !url.equals("null") && ccid != null){

                        WebContent content = MiniWebApplication.MyReadDBHelper.getReadabilityByURL(MiniWebApplication.MyReadDB, url);

                        String userName = null;
                        boolean isFacebook = false;

                        // With a signed-in user, a non-empty Facebook id is sent and flagged as
                        // Facebook; otherwise the account user name is sent. With no user, the
                        // record goes out with a null user.
                        if (MiniWebApplication.getUserName()!=null) {
                            User user = MiniWebApplication.MyDBHelper
                                    .getUser(MiniWebApplication.MyDB);

                            if (!user.getFacebookId().equals("")) {
                                userName = user.getFacebookId();
                                isFacebook = true;
                            } else {
                                userName = user.getUserName();
                            }
                        }

                        if (content != null && content.isSuccess()){
                            ArticleViewCount vc =new ArticleViewCount();
                            vc.setUser(userName);
                            vc.setFacebook(isFacebook);
                            vc.setCcid(ccid);
                            vc.setUrl(url);
                            ArticleViewCount.addRecord(vc);
                        }else{
                            // Removing first keeps at most one copy of the runnable queued.
                            increaseViewCountHandler.removeCallbacks(increaseViewCountControl);
                            increaseViewCountHandler.postDelayed(increaseViewCountControl, IVC_DELAY);
                        }
                    }
                }
            }
        };

        /**
         * Restarts the countdown for pos by cancelling any queued run before posting a new one.
         * Rapid changes therefore record only the page that stays put for 2 seconds: a call with 2
         * followed by a call with 4 within a second leaves only position 4 to be checked.
         */
        public void resetViewCountControlTimer(int pos) {

            position = pos;
            increaseViewCountHandler.removeCallbacks(increaseViewCountControl);
            increaseViewCountHandler.postDelayed(increaseViewCountControl, IVC_DELAY);
        }

        /**
         * Each zoom tap or show pushes the hide back by a full 5 seconds from that moment.
         */
        private void resetHideFontControlTimer() {
            hideFontControlHandler.removeCallbacks(hideFontControl);
            hideFontControlHandler.postDelayed(hideFontControl, DELAY_BEFORE_HIDE);
        }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long start = System.currentTimeMillis();

		this.mContext = this;
		this.home = this;
		setContentView(R.layout.channel_readability_new);

		// The launching Intent must carry "articles", "position" and "type" extras, since "type"
		// is compared with equals directly. "title" is optional and leaves channelTitle empty when
		// absent.
		articles = getIntent().getParcelableArrayListExtra("articles");
                position = getIntent().getExtras().getInt("position");
                if (getIntent().getExtras().getString("title")!=null) {
                    channelTitle = getIntent().getExtras().getString("title");
                }

                if (getIntent().getExtras().getString("type").equals("note")) {
                    isNote = true;
                }else {
                    isNote = false;
                }

		viewFlow = (ViewFlow) this.findViewById(R.id.channel_read_body);
                pageFlowAdapter = new ReaddabilityFlowAdapter(mContext, articles);

                // Passing position makes the flow open on the chosen article instead of the first
                // one.
                this.viewFlow.setAdapter(pageFlowAdapter, position);

                // Starts the view-count countdown for the article shown on entry.
                resetViewCountControlTimer(position);

		pageNumIndicator = (FlowPageIndicator) this
				.findViewById(R.id.readability_page_indicator);
		pageNumIndicator.setCurrentPosition(position);
		pageNumIndicator.setTotalPageNum(articles.size());
                // The text is 1-based, so position 0 of 5 articles reads "1/5".
                pageNumIndicator.setText(String.valueOf(position + 1)+"/"+articles.size());
		this.viewFlow.setFlowIndicator(pageNumIndicator);

                firstTimeTutorial = findViewById(R.id.read_tutorial);

                boolean showTutorial = MiniWebApplication.showReadTutorial();

                if (showTutorial) {

                    firstTimeTutorial.setVisibility(View.VISIBLE);
                    firstTimeTutorial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                            firstTimeTutorial.setVisibility(View.GONE);
			}
                    });

                    // The flag is cleared as soon as the tutorial is shown, so later openings skip
                    // it.
                    MiniWebApplication.setShowReadTutorial(false);
                }else {
                    firstTimeTutorial.setVisibility(View.GONE);
		}

                // Only ReadItLaterAsyncTask makes this overlay visible, after a successful save;
                // here it only gets its tap-to-hide handler.
                savedTutorial = findViewById(R.id.saved_tutorial);

                savedTutorial.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            savedTutorial.setVisibility(View.GONE);
                        }
                });

		readLater = (ImageButton) this.findViewById(R.id.read_later);
		webLoadingProgressBar = (ProgressBar) this
				.findViewById(R.id.read_later_progressBar);

                // Notes cannot be saved for later, so the button and its progress bar are hidden
                // and no listener is attached.
                if (this.isNote) {
                    readLater.setVisibility(View.GONE);
                    webLoadingProgressBar.setVisibility(View.GONE);
                }else {
                    readLater.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker() {

                        public void onlineOnClick(View view) {
                            // Checks run in order: offline mode, then the "cur_user_name" entry in
                            // default shared preferences for sign-in, then the article's link or
                            // id.
                            if (MiniWebApplication.isOfflineMode()) {
                                ShowMessage.commonMessage(
                                        ChannelReadabilityNew.this,
                                        getResources()
                                        .getString(
                                        R.string.offline_mode_constrain));
                            } else {
                                String userName = PreferenceManager
                                        .getDefaultSharedPreferences(
                                        getBaseContext()).getString(
                                        "cur_user_name", null);
                                if (userName == null) {
                                    ShowMessage
                                            .commonMessage(ChannelReadabilityNew.this,
                                            getResources()
                                            .getString(
                                            R.string.signin_to_read_later));
                                } else {
                                    int pos = pageNumIndicator.getCurrentPosition();
                                    String url = articles.get(pos).getLink();
                                    String articleID = articles.get(pos).getArticleID();

                                    // Either a usable link or a non-null article id is enough, and
                                    // both values go to the task as they are. For example, a link
                                    // of "null" with id "a7" still starts a save.
                                    if (((url != null) && !url.equals("") && !url
                                            .equals("null")) || articleID != null) {
                                        // The bar stays visible until onPostExecute hides it on
                                        // success or failure.
                                        webLoadingProgressBar
                                                .setVisibility(View.VISIBLE);
                                        ReadItLaterAsyncTask readLaterTask = new ReadItLaterAsyncTask();
                                        readLaterTask.execute(url, articleID);
                                    } else {
                                        ShowMessage
                                                .commonMessage(
                                                ChannelReadabilityNew.this,
                                                getResources().getString(
                                                R.string.note_save_fail));
                                    }
                                }
                            }
                        }
                    });
                }

		shareButton = (ImageButton) this.findViewById(R.id.read_share);
		shareButton.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker() {

			public void onlineOnClick(View view) {
				if (MiniWebApplication.isOfflineMode()) {
					ShowMessage.commonMessage(mContext, getResources()
							.getString(R.string.offline_mode_constrain));
				} else {

                                    int pos = pageNumIndicator.getCurrentPosition();
                                    String url = articles.get(pos).getLink();
                                    String title = articles.get(pos).getTitle();
                                    String desc = articles.get(pos).getDescription();
                                    // Analytics is keyed by the link when it is usable and falls
                                    // back to the title otherwise.
                                    if (url != null && !url.equals("null") && !url.equals(""))
                                    {
                                        Analytics.getInstance().trackArticleShare(url);
                                    }
                                    else
                                    {
                                        Analytics.getInstance().trackArticleShare(title);
                                    }

                                    // Kept in a field so a Facebook login result arriving in
                                    // onActivityResult reaches this dialog.
                                    share = new ShareAlertDialog(mContext, title, url, desc);

				}
			}
		});

		Button back = (Button) this.findViewById(R.id.channel_read_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				quit();
			}
		});

                fontChangeControl = (ZoomControls) this.findViewById(R.id.font_change_zoom_control);

                fontChangeControl.setOnZoomInClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        resetHideFontControlTimer();

                        // increaseFont returns the new size level. Reaching LARGEST disables
                        // zoom-in, and zoom-out is always re-enabled because any step up leaves
                        // room to step down.
                        int ts = MiniWebFont.increaseFont();
                        if (ts == MiniWebFont.LARGEST) {
                            fontChangeControl.setIsZoomInEnabled(false);
                        }
                        fontChangeControl.setIsZoomOutEnabled(true);

                        // Only pages currently attached as children of the flow are updated here;
                        // each child's tag must be a ReadabilityPageViewHolder for the cast to
                        // hold.
                        int childCount = viewFlow.getChildCount();
                        ReadabilityPageViewHolder holder;

                        for (int i = 0; i < childCount; i++) {
                            holder = (ReadabilityPageViewHolder) viewFlow.getChildAt(i).getTag();
                            holder.webview.getSettings().setDefaultFontSize(MiniWebFont.getTextSize(ts));
                        }
                    }
                });

                fontChangeControl.setOnZoomOutClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        resetHideFontControlTimer();

                        // Mirrors the zoom-in handler: SMALLEST disables zoom-out, and zoom-in is
                        // re-enabled.
                        int ts = MiniWebFont.decreaseFont();
                        if (ts == MiniWebFont.SMALLEST) {
                            fontChangeControl.setIsZoomOutEnabled(false);
                        }
                        fontChangeControl.setIsZoomInEnabled(true);

                        int childCount = viewFlow.getChildCount();
                        ReadabilityPageViewHolder holder;

                        for (int i = 0; i < childCount; i++) {
                            holder = (ReadabilityPageViewHolder) viewFlow.getChildAt(i).getTag();
                            holder.webview.getSettings().setDefaultFontSize(MiniWebFont.getTextSize(ts));
                        }
                    }
                });

                // Starts hidden; the changeFont button shows it.
                fontChangeControl.hide();

                changeFont = (ImageButton) this.findViewById(R.id.change_font);

                changeFont.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        // Toggles the controls; the auto-hide timer is restarted only when they
                        // are being shown.
                        if (fontChangeControl.isShown()) {
                            fontChangeControl.hide();
                        } else {
                            fontChangeControl.show();
                            resetHideFontControlTimer();
                        }
                    }
                });


        	if (ENABLE_LOG) {
                    Log.e(LOG_TAG, "initial readability container duration:"
                                    + (System.currentTimeMillis() - start));
                }

                // offline mode -- not show share and read later current article
        	if (MiniWebApplication.isOfflineMode()) {
        	    shareButton.setVisibility(View.GONE);
        	    readLater.setVisibility(View.GONE);
        	    webLoadingProgressBar.setVisibility(View.GONE);
        	}

	}

        /**
         * Checks run in order: offline mode, then no connection, each ending with a message. After
         * that, when the out-of-domain warning setting is on, a dialog asks before opening;
         * otherwise the URL opens at once.
         */
        public void checkOpenURLOutOfDomain(final String url, final String title) {

            if (MiniWebApplication.isOfflineMode()) {
                    ShowMessage.commonMessage(ChannelReadabilityNew.this, getResources()
                                    .getString(R.string.offline_mode_constrain));
            }
            else if (!MiniWebApplication.isOnline()) {
                    ShowMessage.commonMessage(mContext, getResources().getString(
                                    R.string.no_connection));
            }
            else if (MiniWebApplication.showOutMiniWebDomainWarning()){

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getResources().getString(R.string.out_of_miniweb))
                       .setCancelable(false)
                       .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               openOriginalUrl(url, title);
                           }
                       })
                       .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            }else {
                openOriginalUrl(url, title);
            }
        }

        public void openOriginalUrl(String url, String title) {

            // Routing uses case-sensitive suffixes: "a.ogg" and "a.mp3" go to an audio viewer,
            // "a.pdf" goes to a PDF viewer, and "A.MP3" or any other URL falls through to
            // ChannelOpenOnWeb.
            if (url.endsWith(".ogg") || url.endsWith(".mp3"))
            {
                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/mp3");
                // When no installed app handles the intent, startActivity throws
                // ActivityNotFoundException, which is turned into a message here.
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    ShowMessage.commonMessage(mContext,
                        getResources().getString(R.string.no_mp3_player));
                }
            }
            else if (url.endsWith(".pdf")) {

                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    ShowMessage.commonMessage(mContext,
                        getResources().getString(R.string.no_pdf_viewer));
                }
            }
            else
            {
                // The in-app web screen receives the URL and title as "url" and "title" extras.
                Intent intent = new Intent();
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                intent.setClass(mContext, ChannelOpenOnWeb.class);

                startActivity(intent);
            }
        }

        protected void onDestroy() {

           super.onDestroy();


           if (home == this){
                home = null;
           }

           // The adapter is cleared before articles is dropped.
           viewFlow = null;
           pageNumIndicator = null;
           pageFlowAdapter.clearDataAndViews();
           articles = null;

           // Removing the queued runnables stops them from running after destroy, when articles is
           // null and the controls are no longer in use.
           hideFontControlHandler.removeCallbacks(hideFontControl);
           increaseViewCountHandler.removeCallbacks(increaseViewCountControl);


        }

        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results are forwarded only once a share dialog has been created in this activity.
            if (share != null) { share.facebookCallBack(requestCode, resultCode, data); }
        }

	/**
	 * Saves an article for later. params[0] is the link and params[1] the article id. The network
	 * call runs off the UI thread and onPostExecute runs back on it.
	 */
	private class ReadItLaterAsyncTask extends
			AsyncTask<String, Void, ResponseData> {

		protected ResponseData doInBackground(String... params) {

                        String url = params[0];
                        String pid = params[1];

			return CommManager.getInstance().readItLater(
					url, pid);
		}

		protected void onPostExecute(ResponseData result) {
			if (result.isSuccess()) {
                                int savedTutorialCount = MiniWebApplication.showSavedTutorialCount();

                                // The overlay appears on the first two successful saves (stored
                                // counts 0 and 1) and a message appears after that. For example, a
                                // stored count of 1 shows the overlay and stores 2, so the next
                                // save shows the message.
                                if (savedTutorialCount < 2) {
                                    savedTutorial.setVisibility(View.VISIBLE);
                                    MiniWebApplication.setShowSavedTutorialCount(savedTutorialCount + 1);
                                }else {
                                    ShowMessage.commonMessage(
					ChannelReadabilityNew.this, getResources()
					.getString(R.string.note_save_success));
                                }

			} else {
				// On failure the error text from the response is shown.
				ShowMessage.commonMessage(ChannelReadabilityNew.this,
						result.getErrorMessage());
			}
			// Hidden on both outcomes, which balances the VISIBLE set when the task started.
			webLoadingProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the indicator's current page under "position" with RESULT_OK. Both the on-screen
	 * back button and the system back key end the activity through here.
	 */
	private void quit() {
		Intent i = new Intent();
		i.putExtra("position", pageNumIndicator.getCurrentPosition());
		setResult(RESULT_OK, i);
		finish();
	}

        public void onBackPressed() {
            quit();
        }

        private void unbindDrawables(View view) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }


}
