/*
 * Shows the signed-in user's channels as a list and keeps it in step with the server and a
 * background update service. On start it loads the channels from the local database and then
 * reloads them from the server. If no user is stored, it first registers a guest account. After a
 * successful server load it binds and starts CheckUpdateService, whose progress broadcasts drive
 * the sync status bar and each row's refresh state. Child screens report sign-in, sign-up and
 * sign-out events through onActivityResult, which wipe local data as needed and run the load
 * again. Background tasks replace the shared channels list, and the refreshFinished flag gates the
 * sync and manage actions while a server load runs.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.velrivik.android.Constants;
import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.adapter.ChannelHomeListAdapter;
import com.velrivik.android.activity.adapter.viewholder.ChannelViewHolder;
import com.velrivik.android.activity.util.NoteUtils;
import com.velrivik.android.activity.util.ShowMessage;
import com.velrivik.android.component.OnClickListenerWithNetWorkStatusChecker;
import com.velrivik.android.component.facebook.Session;
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.component.sync.SyncProgressStatusBarOverlay;
import com.velrivik.android.data.CheckUpdateService;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.OfflineImageDownloader;
import com.velrivik.android.data.type.ChannelDescriptionItem;
import com.velrivik.android.data.type.ChannelItem;
import com.velrivik.android.data.type.MashupType;
import com.velrivik.android.data.type.ResponseData;
import com.velrivik.android.data.type.User;
import com.velrivik.android.data.util.Md5;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ChannelHome extends Activity {
    /**
     * Gates only the timing log in the list item click handler; it starts false and nothing here
     * sets it.
     */
    boolean ENABLE_LOG = false;

    static final int CHANNEL_MANAGE = 0;

    /**
     * Set to the newest instance in onCreate. onDestroy clears it only while it still points at
     * the instance being destroyed, so a newer instance keeps its reference if it was created
     * before the old one went away.
     */
    public static ChannelHome home = null;
    ImageButton settingButton;
    ImageButton syncButton;
    ImageButton cancelButton;
    ImageButton editButton;
    View editMenu;
    Button editMenuAddButton;
    Button editMenuEditButton;
    View editMenuHolder;
    SyncProgressStatusBarOverlay syncStatusBar;
    TextView offlineModeText;
    ProgressBar mProgress;
    /**
     * The adapter shows the channels list, and the ListView adds one header and two footers around
     * it, so list positions are offset from adapter indexes by the header count.
     */
    ChannelHomeListAdapter channelsAdapter;
    ListView listv;
    Button listAddButton;

    /**
     * Replaced as a whole rather than edited in place, by LoadDataTask and
     * LoadChannelFromServerTask on their background threads and by sign events on the UI thread.
     * The adapter sees a new list only after refreshView passes it on. onDestroy sets it to null.
     */
    public ArrayList<ChannelItem> channels = new ArrayList<ChannelItem>();
    private String LOG_TAG = "CHANNEL_HOME";
    private ProgressDialog mProgressDialog;

    /**
     * Data URI of the launching intent, or null for a plain launch. It is handled once, after the
     * first successful load, and handleExternalRequest then clears it.
     */
    Uri externalRequest;

    /**
     * When true, every return from a child activity tears down the update service and reloads the
     * list from the server. A successful server load sets it back to false.
     */
    public boolean isUpdated = false;
    /**
     * The mode the screen currently shows. After Setting returns, it is compared with the
     * application's mode to decide whether the screen must switch.
     */
    boolean offlineMode = false;
    /**
     * False only between the start of a server load in refreshListFromServer and the end of
     * LoadChannelFromServerTask. While it is false, the sync button ignores clicks and the manage
     * button shows a wait message instead of opening.
     */
    boolean refreshFinished = true;
    /**
     * Caps the wait message to maxWarnMsgCount showings. It is reset when a refresh starts or
     * ends, and on service phases 1 and 4, so a busy service does not keep the user from seeing it
     * again.
     */
    int refreshUnfinishedWarnMsgCount = 0;
    int maxWarnMsgCount = 5;
    View firstTimeTutorial;

    ChannelDescriptionItem toAdd = null;

    /**
     * Non-null only after onServiceConnected. Every teardown path checks it, cancels the service,
     * unbinds, stops it and sets it back to null, so the teardown runs at most once for each bind.
     */
    CheckUpdateService mBoundService;
    /**
     * The latest server load. If it is still running, it is cancelled before a new one starts and
     * again in onDestroy.
     */
    LoadChannelFromServerTask mTask;
    IntentFilter serviceFilter;
    /**
     * Handles the service's progress broadcasts, which carry an int syncPhase: 1 marks the start,
     * 2 is progress, 3 is the end and 4 is the result for one channel. For example, phase 2 with
     * contentType set, maxCount 10 and currIndex 3 sets the bar text from those three values. A
     * missing maxCount counts as 0.
     */
    BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.webnovahk.android.updateProgress")) {
                Bundle bundle = intent.getExtras();
                int syncPhase = bundle.getInt("syncPhase");
                // At the start of a sync the sync button is swapped for the cancel button, so the
                // user can stop the service but not start a second load.
                if (syncPhase == 1) {
                    syncStatusBar.setVisibility(View.VISIBLE);
                    syncButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    refreshUnfinishedWarnMsgCount = 0;
                } else if (syncPhase == 2) {
                    String type = bundle.getString("contentType");
                    int max = bundle.getInt("maxCount", 0);
                    int currIndex = bundle.getInt("currIndex");
                    syncStatusBar.setSyncProgressStatusBarText(type, max, currIndex);
                } else if (syncPhase == 3) {
                    // At the end of a sync the text is cleared and the bar hidden. The sync button
                    // comes back only outside offline mode, because offline mode keeps it hidden.
                    syncStatusBar.setSyncProgressStatusBarText("", 0, 0);
                    syncStatusBar.setVisibility(View.GONE);
                    if (!MiniWebApplication.isOfflineMode())
                        syncButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                }
                else if (syncPhase == 4) {
                    // Phase 4 passes the channel id and a success int. A value of 1 commits that
                    // channel's staged new content; any other value only ends its spinner.
                    String channelId = bundle.getString("channelId");
                    int success = bundle.getInt("success");
                    updateChannelItemStatus(channelId, success);
                    refreshUnfinishedWarnMsgCount = 0;
                }
            }
        }
    };

    /**
     * The cast to CheckUpdateService.serviceBinder gives direct access to the service object,
     * which the teardown paths use to call cancelService.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((CheckUpdateService.serviceBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a static field so other code can reach the current home screen; onDestroy
        // releases it.
        home = this;
        setContentView(R.layout.channel_home);
        // The splash dialog covers the screen while the rest of the setup and the first load run,
        // and a delayed callback removes it.
        showSplashScreen();

        // The supported-version check runs only when the app is neither in offline mode nor
        // without a connection; otherwise no update prompt can appear.
        if (!MiniWebApplication.isOfflineMode() && MiniWebApplication.isOnline())
            new CheckUpdateAsyncTask().execute();//This is to check the supported version and if update needed.

        // Stored rather than handled here, because the add prompt must wait until the channel list
        // has loaded and any guest account exists.
        externalRequest = getIntent().getData();

        channelsAdapter = new ChannelHomeListAdapter(this, channels);
        listv = (ListView) findViewById(R.id.channel_home_list);
        // Two footer areas hold the add-channel controls below the list, and an empty,
        // non-clickable header sits above it. The header is why click positions are shifted by
        // getHeaderViewsCount.
        View add_channel = getLayoutInflater().inflate(R.layout.add_channel_area, null);
        listv.addFooterView(add_channel);
        View add_channel_bottom = getLayoutInflater().inflate(R.layout.add_channel_area_bottom, null);
        listv.addFooterView(add_channel_bottom);
        View emptyHeader = getLayoutInflater().inflate(R.layout.listview_empty_header, null);
        emptyHeader.setClickable(false);
        listv.addHeaderView(emptyHeader);
        listv.setAdapter(channelsAdapter);
        listv.setItemsCanFocus(false);
        listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the list position to a channel index. With one header, position 0 is
                // the header and gives -1, which is rejected, and position 1 gives channel 0.
                // Footer positions give indexes at or past channels.size() and are rejected too.
                int currentPosition = position - listv.getHeaderViewsCount();
                if (currentPosition >= 0 && currentPosition < channels.size()) {
                    long start = System.currentTimeMillis();
                    ChannelItem ch = channels.get(currentPosition);
                    Analytics.getInstance().trackChannelOpen(ch.getTitle());
                    if (ENABLE_LOG) Log.e(LOG_TAG, "traceChannelOpen duration: " + (System.currentTimeMillis() - start));
                    if (currentPosition >= 0) {
                        // An active channel opens its RSS or web-clip screen according to its
                        // mashup type. An inactive one sends a guest to SignIn and a signed-in
                        // user to InviteFriend, both with request code 1 so onActivityResult can
                        // apply any sign event.
                        if (ch.isActive()) {
                            if (ch.getMashType() == MashupType.RSS)
                                startChannelRSS(currentPosition);
                            else
                                startChannelWebClip(currentPosition);
                        } else {
                            if (MiniWebApplication.isGuest()) {
                                startActivityForResult(new Intent(ChannelHome.this, SignIn.class), 1);
                                overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
                            } else {
                                startActivityForResult(new Intent(ChannelHome.this, InviteFriend.class), 1);
                                overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
                            }
                        }
                    }
                }
            }
        });

        listAddButton = (Button) findViewById(R.id.channel_home_button_add);
        listAddButton.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker(){
            @Override
            public void onlineOnClick(View v) {
                // Offline mode is checked again here and blocks adding with a message. Request
                // code 3 has no branch of its own in onActivityResult, so on return only the edit
                // menu is hidden and the isUpdated reload may run.
                if (MiniWebApplication.isOfflineMode()) {
                    ShowMessage.commonMessage(ChannelHome.this, getResources().getString(R.string.offline_mode_constrain));
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ChannelHome.this, AddChannelCategory.class);
                    startActivityForResult(intent, 3);
                }

            }
        });

        settingButton = (ImageButton) findViewById(R.id.button_setting);

        // A guest gets a distinct account icon; refreshView sets the icon again whenever the user
        // changes.
        if (MiniWebApplication.isGuest()) {
            settingButton.setBackgroundResource(R.drawable.icon_account_guest);
        }
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting is opened with request code 1, so its return re-checks offline mode and
                // applies sign events.
                startActivityForResult(new Intent(ChannelHome.this, Setting.class), 1);
                overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
            }
        });

        syncButton = (ImageButton) findViewById(R.id.button_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while a server load runs. With a stored user it simply
                // reloads. Without one it empties the list and registers a guest first; that task
                // then starts the reload itself.
                if (refreshFinished) {
                    String name = createGuestAccountName();
                    if (name == null) {
                        refreshListFromServer();
                    } else {
                        channels = new ArrayList<ChannelItem>();
                        refreshView();
                        new CreateGuestAccountAsyncTask().execute(name);
                    }
                }
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasting phase 3 lets the same receiver hide the bar and restore the
                // buttons, even when no service is bound. The service is torn down only if it is
                // bound.
                Intent intent = new Intent();
                intent.setAction("com.webnovahk.android.updateProgress");
                intent.putExtra("syncPhase", 3);
                sendBroadcast(intent);
                if (mBoundService != null) {
                    mBoundService.cancelService();
                    unbindService(mConnection);
                    stopService(new Intent(ChannelHome.this, CheckUpdateService.class));
                    mBoundService = null;
                }
            }
        });

        editButton = (ImageButton) findViewById(R.id.channel_home_button_edit);
        editButton.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker() {
            @Override
            public void onlineOnClick(View v) {
                // Each opening restarts the hide timer, so the menu closes DELAY_BEFORE_HIDE
                // milliseconds after the last press of the edit button.
                editMenuHolder.setVisibility(View.VISIBLE);
                resetHideEditMenuTimer();
            }
        });

        // editMenuHolder is assigned after editButton's listener is set. That listener reads the
        // field only when clicked, so the order works. A tap on the holder itself closes the menu.
        editMenuHolder = findViewById(R.id.edit_menu_holder);
        editMenuHolder.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker() {
            @Override
            public void onlineOnClick(View v) {
                if (editMenuHolder.isShown())
                    editMenuHolder.setVisibility(View.GONE);
            }
        });
        editMenu = findViewById(R.id.edit_menu);

        editMenuEditButton = (Button) findViewById(R.id.edit_menu_button_manage);
        editMenuAddButton = (Button) findViewById(R.id.edit_menu_button_add);
        editMenuEditButton.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker(){
            @Override
            public void onlineOnClick(View v) {
                if (MiniWebApplication.isOfflineMode()) {
                    ShowMessage.commonMessage(ChannelHome.this, getResources().getString(R.string.offline_mode_constrain));
                } else if (!refreshFinished) {
                    // The manager needs a settled list, so while a load runs it shows the wait
                    // message instead of opening, at most maxWarnMsgCount times.
                    if (refreshUnfinishedWarnMsgCount < maxWarnMsgCount) {
                        ShowMessage.commonMessage(ChannelHome.this, getResources().getString(R.string.wait_for_channel_refresh));
                        refreshUnfinishedWarnMsgCount++;
                    }
                } else {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    intent.setClass(ChannelHome.this, ChannelManager.class);
                    intent.putExtras(b);
                    // The current channels travel to ChannelManager as a parcelable list extra,
                    // with request code 4.
                    intent.putParcelableArrayListExtra("channels", channels);
                    startActivityForResult(intent, 4);
                }
            }
        });

        editMenuAddButton.setOnClickListener(new OnClickListenerWithNetWorkStatusChecker(){
            @Override
            public void onlineOnClick(View v) {
                if (MiniWebApplication.isOfflineMode()) {
                    ShowMessage.commonMessage(ChannelHome.this, getResources().getString(R.string.offline_mode_constrain));
                } else {
                    Intent intent = new Intent();
                    intent.setClass(ChannelHome.this, AddChannelCategory.class);
                    startActivityForResult(intent, 3);
                }
            }
        });

        offlineModeText = (TextView) findViewById(R.id.offline_mode);
        // The offline notice opens Setting with request code 1, where the mode can be changed; on
        // return onActivityResult switches the screen to match.
        offlineModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ChannelHome.this, Setting.class), 1);
                overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
            }
        });

        syncStatusBar = (SyncProgressStatusBarOverlay) findViewById(R.id.sync_progress_status_overlay);

        firstTimeTutorial = findViewById(R.id.home_tutorial);

        // The tutorial overlay is shown until tapped. The tap hides it and stores that it should
        // not appear again. The same check runs after sign events.
        if (MiniWebApplication.showHomeTutorial()) {
            firstTimeTutorial.setVisibility(View.VISIBLE);
            firstTimeTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstTimeTutorial.setVisibility(View.GONE);
                    MiniWebApplication.setShowHomeTutorial(false);
                }
            });
        }else
            firstTimeTutorial.setVisibility(View.GONE);

        // switchToOfflineMode already sets offlineMode, so the assignment only repeats it here;
        // online it is left false.
        if (MiniWebApplication.isOfflineMode()) {
            switchToOfflineMode();
            offlineMode = true;
        }
        else
            offlineMode = false;

        // The receiver is registered before loadData, so progress from the service that a
        // successful load starts is never missed. onDestroy unregisters it.
        serviceFilter = new IntentFilter();
        serviceFilter.addAction("com.webnovahk.android.updateProgress");
        registerReceiver(serviceReceiver, serviceFilter);

        mProgress = (ProgressBar) findViewById(R.id.loading_progressBar);

        loadData();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the running load keeps its onPostExecute from touching views after the
        // activity is destroyed.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        unregisterReceiver(serviceReceiver);
        channelsAdapter.cleanup();
        if (mBoundService != null) {
            mBoundService.cancelService();
            unbindService(mConnection);
            stopService(new Intent(ChannelHome.this, CheckUpdateService.class));
            mBoundService = null;
        }
        // Dropping the list releases the channel items along with the activity.
        channels = null;
        if (home == this)
            home = null;
    }

    /**
     * Stops any sync and broadcasts phase 3 through cancelSyncService, then hides every control
     * that needs the server. The sync button stays hidden because the phase 3 handler shows it
     * only outside offline mode.
     */
    void switchToOfflineMode() {
        cancelSyncService();
        syncStatusBar.setSyncProgressStatusBarText("", 0, 0);
        syncStatusBar.setVisibility(View.GONE);
        offlineMode = true;
        offlineModeText.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        syncButton.setVisibility(View.GONE);
        if (syncStatusBar.isShown())
            syncStatusBar.setVisibility(View.GONE);
    }

    /**
     * Restores only the edit and sync buttons and hides the notice. No reload starts here; the
     * cancel button and the status bar reappear only when a sync begins.
     */
    void switchToOnlineMode() {
        offlineMode = false;
        editButton.setVisibility(View.VISIBLE);
        syncButton.setVisibility(View.VISIBLE);
        offlineModeText.setVisibility(View.GONE);
    }

    /**
     * Request code 9 makes onActivityResult play the slide-right exit animation on return.
     */
    void startChannelRSS(int currentPosition) {
        Intent intent = new Intent(this, ChannelRSS.class);
        intent.putExtra("channelItem", channels.get(currentPosition));
        startActivityForResult(intent, 9);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    void startChannelWebClip(int currentPosition) {
        Intent intent = new Intent(this, ChannelWebClip.class);
        intent.putExtra("channelItem", channels.get(currentPosition));
        startActivityForResult(intent, 9);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }

    /**
     * With a stored user, the channels load from the local database. Without one, the list is
     * emptied and a guest account is created; on success that task carries on to the server load
     * or the external request.
     */
    protected void loadData() {
        String name = createGuestAccountName();
        if (name == null) {
            new LoadDataTask().execute();
        }
        else {
            channels = new ArrayList<ChannelItem>();
            refreshView();
            new CreateGuestAccountAsyncTask().execute(name);
        }
    }
    
    /**
     * Returns null when a user row exists. Otherwise it returns the saved guest name, or makes a
     * random UUID and saves it first. For example, on a first launch with no user and no saved
     * name a new UUID is stored. If registration then fails, the next call returns that same UUID
     * instead of a new one.
     */
    private String createGuestAccountName() {
        User user = MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB);
        String userName = MiniWebApplication.getGuestName();
        if (user == null) {
            if (userName == null) {
                UUID uuid = UUID.randomUUID();
                userName = uuid.toString();
                MiniWebApplication.setGuestName(userName);
            }
        } else {
            userName = null;
        }
        return userName;
    }

    /**
     * The service is stopped first so it does not go on working against a list about to be
     * replaced, and a load still running is cancelled so only one load is active. Only the online
     * branch sets refreshFinished to false; the task's onPostExecute sets it true again.
     */
    protected void refreshListFromServer() {
        if (mBoundService != null) {
            mBoundService.cancelService();
            unbindService(mConnection);
            stopService(new Intent(ChannelHome.this, CheckUpdateService.class));
            mBoundService = null;
        }
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }

        if (MiniWebApplication.isOfflineMode()) {
            refreshFinished = true;
            refreshUnfinishedWarnMsgCount = 0;
            mProgress.setVisibility(View.GONE);
        } else if (!MiniWebApplication.isOnline()){
            ShowMessage.commonMessage(this, getResources().getString(R.string.no_connection));
            refreshFinished = true;
            refreshUnfinishedWarnMsgCount = 0;
            mProgress.setVisibility(View.GONE);
        } else {
            // Device, network and version details are sent to analytics once for each server load.
            Analytics.getInstance().trackUserDevice();
            Analytics.getInstance().trackUserNetwork();
            Analytics.getInstance().trackMiniWebVersion();

            refreshUnfinishedWarnMsgCount = 0;
            mProgress.setVisibility(View.VISIBLE);
            mTask = new LoadChannelFromServerTask();
            mTask.execute();
            refreshFinished = false;
        }
    }

    /**
     * Because channels is replaced rather than edited, each new list must reach the adapter
     * through updateData before notifyDataSetChanged redraws the rows.
     */
    public void refreshView() {
        if (MiniWebApplication.isGuest()) {
            settingButton.setBackgroundResource(R.drawable.icon_account_guest);
        } else {
            settingButton.setBackgroundResource(R.drawable.icon_account);
        }
        channelsAdapter.updateData(channels);
        channelsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back asks for confirmation before finish is called. Returning true stops the default
        // back handling from closing the screen at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(ChannelHome.this.getResources().getString(R.string.alert_quit_miniweb))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            consumed = true;
        } else
            consumed = super.onKeyDown(keyCode, event);
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from a child screen closes the edit menu, whatever the request code.
        editMenuHolder.setVisibility(View.GONE);
        if (requestCode == 1) {
            overridePendingTransition(R.anim.hold, R.anim.slide_down_out);
            // Setting may have changed the application's offline mode, so the screen switches only
            // when the two differ.
            if (MiniWebApplication.isOfflineMode() != offlineMode) {
                if (MiniWebApplication.isOfflineMode()) {
                    switchToOfflineMode();
                } else {
                    switchToOnlineMode();
                }
            }

            // The event extra names what happened on the sign screens. SignIn and SignOut empty
            // the list at once because their local tables have just been wiped. The progress
            // dialog shown below stays up until LoadDataTask, LoadChannelFromServerTask or the
            // failed guest creation dismisses it.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String event = data.getExtras().getString("event");
                if (event.equals("SignUp")) {
                    performSignUp();
                } else if (event.equals("SignIn")) {
                    performSignIn();
                    channels=new ArrayList<ChannelItem>();
                    refreshView();
                } else if (event.equals("SignOut")) {
                    performSignOut();
                    channels=new ArrayList<ChannelItem>();
                    refreshView();
                }

                if (MiniWebApplication.showHomeTutorial()) {
                    firstTimeTutorial.setVisibility(View.VISIBLE);
                    firstTimeTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            firstTimeTutorial.setVisibility(View.GONE);
                            MiniWebApplication.setShowHomeTutorial(false);
                        }
                    });
                }else
                    firstTimeTutorial.setVisibility(View.GONE);
                mProgressDialog = ProgressDialog.show(ChannelHome.this, "", ChannelHome.this.getString(R.string.wait), true);
                loadData();
            }
        }

        // Request code 9 comes from the RSS and web-clip screens and pairs with their slide-left
        // entry animation.
        if (requestCode == 9) {
            overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
        }

        // A raised isUpdated flag forces a fresh server load after any child screen;
        // refreshListFromServer also tears the service down, so this block only makes the teardown
        // happen first.
        if (isUpdated) {
            if (mBoundService != null) {
                mBoundService.cancelService();
                unbindService(mConnection);
                stopService(new Intent(ChannelHome.this, CheckUpdateService.class));
                mBoundService = null;
            }
            refreshListFromServer();
        }
    }

    /**
     * Tears down the service when it is bound. It always broadcasts phase 3 afterwards, so the
     * receiver resets the bar and the buttons even when no service was running.
     */
    void cancelSyncService() {
        if (mBoundService != null) {
            unbindService(mConnection);
            mBoundService.cancelService();
            stopService(new Intent(ChannelHome.this, CheckUpdateService.class));
            mBoundService = null;
        }
        Intent intent = new Intent();
        intent.setAction("com.webnovahk.android.updateProgress");
        intent.putExtra("syncPhase", 3);
        sendBroadcast(intent);
    }

    /**
     * Stages the server values in the item's New fields and marks it refreshing, without touching
     * the shown values. updateChannelItemStatus later commits or drops them. Only the first item
     * with a matching id is changed.
     */
    void updateChannelItemContent(ChannelItem item) {
        for (int i = 0; i < channels.size(); i++) {
            ChannelItem channel = channels.get(i);

            if (channel.getId().equals(item.getId())) {
                channel.setImageNew(item.getImage());
                channel.setSubtitle1New(item.getSubtitle1());
                channel.setSubtitle2New(item.getSubtitle2());
                channel.setContentUpdateTimeNew(item.getContentUpdateTime());
                channel.setRefreshing(true);
                break;
            }
        }
    }

    /**
     * Commits the staged values only while the item is refreshing and success is 1. An empty
     * staged string means that field did not change. For example, if only the staged image is
     * non-empty, the image is swapped and viewContentUpdated becomes true. Any exception inside
     * ends the update without a message.
     */
    void updateChannelItemStatus(String id, int success) {
        try {
            int pos = findChannelPosById(channels, id);
            boolean viewContentUpdated = false;
            if (pos != -1) {
                ChannelItem c = channels.get(pos);
                if (c.isRefreshing()) {
                    if (success == 1) {
                        if (!c.getDescriptionNew().equals("")) {
                            c.setDescription(c.getDescriptionNew());
                            c.setDescriptionNew("");
                            viewContentUpdated = true;
                        }
                        if (!c.getSubtitle1New().equals("")) {
                            c.setSubtitle1(c.getSubtitle1New());
                            c.setSubtitle1New("");
                            viewContentUpdated = true;
                        }
                        if (!c.getSubtitle2New().equals("")) {
                            c.setSubtitle2(c.getSubtitle2New());
                            c.setSubtitle2New("");
                            viewContentUpdated = true;
                        }
                        if (!c.getImageNew().equals("")) {
                            c.setImage(c.getImageNew());
                            c.setImageNew("");
                            viewContentUpdated = true;
                        }
                        if (!c.getContentUpdateTimeNew().equals("")) {
                            c.setContentUpdateTime(c.getContentUpdateTimeNew());
                            c.setContentUpdateTimeNew("");
                            viewContentUpdated = true;
                        }
                        // The dirty mark is cleared only on success; a failed refresh leaves it
                        // set.
                        c.setDirty(false);
                    }
                    // Refreshing is cleared on success and failure alike, so a failed refresh also
                    // stops the row's spinner.
                    c.setRefreshing(false);
                    int firstPos = listv.getFirstVisiblePosition();
                    // Maps the item index to a visible child. For example, item 3 with one header
                    // and a first visible position of 2 gives child 2. Rows off screen are skipped
                    // here and show the item's values when they are bound again.
                    int wantedChild = pos + listv.getHeaderViewsCount() - firstPos;
                    if (wantedChild < 0 || wantedChild >= listv.getChildCount()) return;
                    View v = listv.getChildAt(wantedChild);
                    ChannelViewHolder holder = (ChannelViewHolder) v.getTag();
                    // New content redraws the whole row from the item. Otherwise only the spinner
                    // is swapped back for the arrow.
                    if (viewContentUpdated) {
                        holder.setView(OfflineImageDownloader.getInstance(), c);
                    } else {
                        holder.updating.setVisibility(View.GONE);
                        holder.arrow.setVisibility(View.VISIBLE);
                    }
                    v.postInvalidate();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A linear scan that returns the index of the first item whose id equals the given one, or -1
     * if none does, including on an empty list.
     */
    public int findChannelPosById(ArrayList<ChannelItem> channelList, String id) {
        for (int i = 0; i < channelList.size(); i++) {
            ChannelItem channel = channelList.get(i);
            if (channel.getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Empties the list and redraws it at once, without touching the database.
     */
    public void clearDataAndView() {
        channels = new ArrayList<ChannelItem>();
        refreshView();
    }

    /**
     * Stops any sync first so the service does not write to tables while they are cleared. The
     * four local tables are emptied in one transaction, so either all are cleared or none are. The
     * user row is kept, and the server channel store is cleared after the transaction.
     */
    public void performSignIn() { 
        cancelSyncService();
        // clear local channel and note data
        MiniWebApplication.MyDB.beginTransaction();
        try {
            MiniWebApplication.MyDBHelper.emptyChannelTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyNoteTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyRSSTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyWebClipTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDB.setTransactionSuccessful();
        } finally {
            MiniWebApplication.MyDB.endTransaction();
        }

        MiniWebApplication.ServerChannelDBHelper.clear(MiniWebApplication.ServerChannelDB);
    }

    public void performSignUp() {
        cancelSyncService();
    }

    /**
     * Besides the tables, this also clears the stored user and resets the note version to 0. It
     * empties the saved user name and the request id, so the next server load starts with
     * auto-login (see the empty-id check in LoadChannelFromServerTask). The Facebook logout runs
     * in the background, and only when the Facebook-login preference is set.
     */
    public void performSignOut() {
        cancelSyncService();
        MiniWebApplication.setNoteVersion(0);
        MiniWebApplication.MyDB.beginTransaction();
        try {
            MiniWebApplication.MyDBHelper.clearUser(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyChannelTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyNoteTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyRSSTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDBHelper.emptyWebClipTable(MiniWebApplication.MyDB);
            MiniWebApplication.MyDB.setTransactionSuccessful();
        } finally {
            MiniWebApplication.MyDB.endTransaction();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cur_user_name", null);
        editor.commit();
        CommManager.setRequestId("");

        Session.clearSavedSession(getApplicationContext());
        SharedPreferences facebookLogin
                = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (facebookLogin.getBoolean("cur_user_facebook_login", false)) {
            new FacebookLogoutTask(MiniWebApplication.getAppContext()).execute();
        }
    }

    /**
     * Accepts five host names. A null host throws inside the try and yields false, so a URI
     * without a host is treated as invalid.
     */
    private boolean isValidRequest(String type) {
        boolean status = false;
        try {
            if (type.equals("rss") || type.equals("clip") ||
                type.equals("sina") || type.equals("twitter") ||
                type.equals("qq"))
                status = true;
        } catch (Exception e) {
            status = false;
        }
        return status;
    }

    /**
     * A valid host shows the full URI for confirmation: yes runs the add task, which reloads when
     * it ends, and no reloads at once. An invalid host reloads directly, so every path ends in a
     * server load.
     */
    private void handleExternalRequest(final Uri external) {
        externalRequest = null; // asked once; later reloads only refresh
        String type = external.getHost();
        if (isValidRequest(type)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(external.toString())
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            new addChannelAsyncTask().execute(external);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            refreshListFromServer();
                        }
                    });
            builder.create().show();
        }
        else
            refreshListFromServer();
    }

    /**
     * Non-null only while the splash is on screen; removeSplashScreen sets it back to null.
     */
    protected Dialog mSplashDialog;

    protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.style.SplashDialog);
        mSplashDialog.setContentView(R.layout.splash);
        mSplashDialog.setCancelable(false);
        // Not cancelable, so the user cannot dismiss the splash before the delay ends.
        mSplashDialog.show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, Constants.SPLASH_DISPLAY_TIME);
    }

    /**
     * The null check makes a second call harmless, for example if the delayed callback runs after
     * the dialog was already removed.
     */
    protected void removeSplashScreen() {
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    /**
     * Delay in milliseconds before the open edit menu hides itself.
     */
    private final static int DELAY_BEFORE_HIDE = 8000;
    private final Handler hideEditMenuHandler = new Handler();
    private final Runnable hideEditMenu = new Runnable() {
        public void run() {
            if(editMenuHolder.isShown())
                editMenuHolder.setVisibility(View.GONE);
        }
    };

    /**
     * The pending hide is removed first, so an earlier timer cannot close a menu that was just
     * reopened.
     */
    private void resetHideEditMenuTimer() {
        hideEditMenuHandler.removeCallbacks(hideEditMenu);
        hideEditMenuHandler.postDelayed(hideEditMenu, DELAY_BEFORE_HIDE);
    }

    /**
     * Reads every channel from the local database off the UI thread, then redraws the list on the
     * UI thread. It then handles a pending external request or, if there is none, reloads from the
     * server.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Void> {
        private LoadDataTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void ... params) {
            channels = MiniWebApplication.MyDBHelper.getAllChannels(MiniWebApplication.MyDB);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the dialog shown after a sign event; on a plain launch no dialog exists.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            refreshView();
            if (externalRequest != null)
                handleExternalRequest(externalRequest);
            else
                refreshListFromServer();
        }
    }

    /**
     * Restores a session if needed, fetches the channel list, writes it to the local database and
     * marks the fetched channels as added in the server catalogue store. On success the UI thread
     * redraws and starts the update service; on failure it shows errorMsg. autoSignInSuccess
     * starts true and only a refused login clears it.
     */
    private class LoadChannelFromServerTask extends AsyncTask<Void, Object, Void> {
        private ArrayList<ChannelItem> oldChannels = null;
        private boolean success = false;
        private boolean autoSignInSuccess = true;
        String errorMsg = null;

        private LoadChannelFromServerTask() { }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // An empty request id means there is no live session, so the stored user is signed
                // in again before the list request.
                if (CommManager.getRequestId().equals("")) {
                    User user = MiniWebApplication.MyDBHelper.getUser(MiniWebApplication.MyDB);
                    ResponseData r = CommManager.getInstance().autoLogin(user);
                    if (!r.isSuccess()) {
                        // contains() matches this exact substring of the server message, so the
                        // text must match it character for character. A match means the stored
                        // credentials were refused: the list load still goes on and a sign-in
                        // prompt follows. Any other auto-login failure ends the task with success
                        // false and its message.
                        if (r.getErrorMessage().contains("Invaild user code or password"))
                            autoSignInSuccess = false;
                        else {
                            errorMsg = r.getErrorMessage();
                            return null;
                        }
                    }
                }

                ResponseData r = CommManager.getInstance().retrieveChannelList();
                if (r.isSuccess()) {
                    // The previous list goes to updateChannelList together with the new one, so
                    // the database helper gets both; the reference is released right after.
                    oldChannels = channels;
                    channels = (ArrayList<ChannelItem>) r.getResponse();
                    MiniWebApplication.MyDBHelper.updateChannelList(
                            MiniWebApplication.MyDB, channels, oldChannels);
                    oldChannels = null;
                    success = true;

                    // ccids collects the CCID of every channel, and rssUrls only the URLs of RSS
                    // channels. Both mark which server catalogue items the user already has.
                    ArrayList<String> ccids = new ArrayList<String>();
                    ArrayList<String> rssUrls = new ArrayList<String>();
                    for (int i = 0; i < channels.size(); i++) {
                        ChannelItem c = channels.get(i);
                        ccids.add(c.getCCID());
                        if (c.getMashType() == MashupType.RSS)
                            rssUrls.add(c.getUrl());
                    }
                    MiniWebApplication.ServerChannelDBHelper.
                            setChannelItemsAdded(MiniWebApplication.ServerChannelDB, ccids);
                    MiniWebApplication.ServerChannelDBHelper.
                            setGoogleReaderItemsAdded(MiniWebApplication.ServerChannelDB, rssUrls);
                } else {
                    success = false;
                    errorMsg = r.getErrorMessage();
                }
            } catch (Exception e) {
                success = false;
                errorMsg = getResources().getString(R.string.refresh_channel_list_failed);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The service is bound with BIND_AUTO_CREATE and also started, so it keeps running
            // after an unbind until stopService is called. Every teardown path therefore unbinds
            // and stops it.
            if (success) {
                refreshView();
                isUpdated = false;
                bindService(new Intent(ChannelHome.this,
                        CheckUpdateService.class), mConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
                startService(new Intent(ChannelHome.this, CheckUpdateService.class));
            } else {
                ShowMessage.commonMessage(ChannelHome.this, errorMsg);
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgress.setVisibility(View.GONE);

            // The last update time is saved after success and failure alike, formatted by
            // NoteUtils.
            Calendar cal = Calendar.getInstance();
            String updateTime = NoteUtils.getDateString(cal);
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = sPref.edit();
            editor.putString("last_update_time", updateTime);
            editor.commit();
            // The refresh counts as finished whatever the result, so the sync and manage buttons
            // work again after a failure.
            refreshFinished = true;
            refreshUnfinishedWarnMsgCount = 0;

            // After refused credentials the user is told and sent to SignIn with request code 1,
            // so a new sign-in goes through onActivityResult.
            if (!autoSignInSuccess) {
                AlertDialog alert = new AlertDialog.Builder(ChannelHome.this).create();
                alert.setMessage(getResources().getString(R.string.previous_credential_failed));
                alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivityForResult(new Intent(ChannelHome.this, SignIn.class), 1);
                        overridePendingTransition(R.anim.slide_up_in, R.anim.hold);
                    }
                });
                alert.show();
            }

            // Every login stores the server's firstTime flag; the account's first one offers the
            // recommended topics, which open a new home when done.
            if (success && sPref.getBoolean("cur_user_show_first_time_recommend", false)) {
                sPref.edit().putBoolean("cur_user_show_first_time_recommend", false).commit();
                startActivity(new Intent(ChannelHome.this, FirstTimeRecommend.class));
                finish();
            }
        }
    }

    /**
     * Logs out of Facebook on a background thread with the application context. Failures are only
     * printed, so sign-out carries on either way.
     */
    private class FacebookLogoutTask extends AsyncTask<Void, Object, Void> {
        private Context mContext;

        public FacebookLogoutTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                new Facebook("YOUR_FACEBOOK_APP_ID").logout(mContext);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Adds a channel named by an external URI, shows the result and reloads. errorMsg starts as
     * the generic add failure and is replaced by the server's message when an add is refused.
     */
    private class addChannelAsyncTask extends AsyncTask<Uri, Void, Void> {
        boolean success = false;
        String errorMsg = getResources().getString(R.string.channel_add_fail);

        private addChannelAsyncTask() {}

        @Override
        protected Void doInBackground(Uri... params) {
            try {
                Uri request = params[0];
                // The channel reference is the first path segment. An RSS feed URL arrives encoded
                // and is decoded first, while a clip passes the segment as is along with the whole
                // URI. A URI with no path throws, which is caught and leaves success false. The other
                // accepted hosts (sina, twitter, qq) have no add and keep the failure message.
                List<String> pathSegs = request.getPathSegments();
                String type = request.getHost();
                if (type.equals("rss")) {
                    String feedUrl = Uri.decode(pathSegs.get(0));
                    ResponseData r = CommManager.getInstance()
                        .addFeatureChannel(null, null, "gRss", feedUrl);

                    if (!r.isSuccess()) {
                        success = false;
                        errorMsg = r.getErrorMessage();
                    } else {
                        success = true;
                    }
                }
                if (type.equals("clip")) {
                    String fid = pathSegs.get(0);
                    ResponseData r = CommManager.getInstance()
                            .addChannel(fid, request.toString());
                    if (!r.isSuccess()) {
                        success = false;
                        errorMsg = r.getErrorMessage();
                    } else {
                        success = true;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (success) {
                ShowMessage.commonMessage(ChannelHome.this, getResources().getString(R.string.add_success));
            } else {
                ShowMessage.commonMessage(ChannelHome.this, errorMsg);
            }
            // The list reloads after every attempt, so a channel that was added appears at once.
            refreshListFromServer();
            super.onPostExecute(result);
        }
    }

    /**
     * Registers the guest name from createGuestAccountName. A failed registration that still
     * carries a response is retried as a login with the same name and password; one with no
     * response is reported. On success the user row, guest flag, note version and user name are
     * all stored, so later loads find a user.
     */
    private class CreateGuestAccountAsyncTask extends AsyncTask<String, Void, Void> {
        boolean success = false;
        String errorMsg;
        
        @Override
        protected Void doInBackground(String... params) {
            try {
                String username = params[0];
                // Registration and the fallback login send the same MD5 digest as the password,
                // and the same value is stored in the user row.
                String password = Md5.getMD5("YOUR_GUEST_PASSWORD".getBytes());
                ResponseData r = CommManager.getInstance().registerS(username, password, true);
                if (r.isSuccess()) {
                    success = true;
                    User user = new User();
                    user.setUserName(username);
                    user.setPassword(password);
                    user.setFacebookId("");
                    MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, user);
                    MiniWebApplication.setIsGuest(true);
                    MiniWebApplication.setNoteVersion(0);
                    MiniWebApplication.setUserName(username);
                } else if (r.getResponse() != null) {
                    r = CommManager.getInstance().loginS(username, password);
                    if (r.isSuccess()) {
                        User user = new User();
                        user.setUserName(username);
                        user.setPassword(password);
                        user.setFacebookId("");
                        MiniWebApplication.MyDBHelper.replaceUser(MiniWebApplication.MyDB, user);
                        MiniWebApplication.setIsGuest(true);
                        MiniWebApplication.setNoteVersion(0);
                        MiniWebApplication.setUserName(username);
                        success = true;
                    } else {
                        success = false;
                        errorMsg = r.getErrorMessage();
                    }
                } else {
                    success = false;
                    errorMsg = r.getErrorMessage();
                }
            } catch (Exception e) {
                success = false;
                errorMsg = getResources().getString(R.string.server_connection_fail);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the next step dismisses the progress dialog when its own load ends. On
            // failure nothing else runs, so the spinner and the dialog are hidden here.
            if (success) {
                if (externalRequest != null)
                    handleExternalRequest(externalRequest);
                else
                    refreshListFromServer();
            } else {
                ShowMessage.commonMessage(ChannelHome.this, errorMsg);
                mProgress.setVisibility(View.GONE);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Compares the built-in version with the two versions the server reports, then either forces
     * an update, suggests one, or does nothing.
     */
    private class CheckUpdateAsyncTask extends AsyncTask<Void, Void, Void> {
        boolean forceUpdate = false;
        boolean showAlert = false;
        String urlToOpen = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ResponseData result = CommManager.getInstance().retrieveSupportedVersion();
                if (result.isSuccess()) {
                    // The response holds three strings: the supported version, the partly
                    // supported version, and the download URL.
                    String[] version = (String [])result.getResponse();
                    // Dots are removed and the digits parsed as one number; for example "2.0.5"
                    // becomes 205. A malformed value or a missing entry throws, which leaves both
                    // flags false, so no dialog appears.
                    int supported = Integer.parseInt(version[0].replace(".", ""));
                    int partialSupported = Integer.parseInt(version[1].replace(".", ""));
                    urlToOpen = version[2];
                    int current = Integer.parseInt("3.7.121108".replace(".", ""));
                    // Below the partly supported version an update is forced. From that version up
                    // to, but not including, the supported one, an update is only suggested. At or
                    // above the supported version nothing is shown.
                    if (current < partialSupported)
                        forceUpdate = true;
                    if (current >= partialSupported && current < supported) {
                        showAlert = true;
                    }
                }
            } catch (Exception e) { }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Both buttons of the forced dialog finish the activity; update first opens the
            // download URL in a viewer.
            if (forceUpdate) {
                final AlertDialog alert = new AlertDialog.Builder(ChannelHome.this).create();
                alert.setMessage(getResources().getString(R.string.must_update));
                alert.setButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        finish();
                    }
                });
                alert.setButton2(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlToOpen));
                        startActivity(i);
                        finish();
                    }
                });
                alert.show();
            } else if (showAlert) {
                final AlertDialog alert = new AlertDialog.Builder(ChannelHome.this).create();
                alert.setMessage(getResources().getString(R.string.alert_update));
                alert.setButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
                alert.setButton2(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlToOpen));
                        startActivity(i);
                        finish();
                    }
                });
                alert.show();
            }
        }
    }
}
