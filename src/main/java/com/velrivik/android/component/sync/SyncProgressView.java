/*
 * Compound sync bar that inflates the sync_progress layout into itself. It keeps references to the
 * layout's loading bar, status bar, sync and cancel buttons and offline label. Callers fetch those
 * views through the getters to wire listeners. setSyncButtonDisplayStatus switches which of them
 * is visible, and setSyncProgressStatusBarText pushes progress into the status bar.
 */
package com.velrivik.android.component.sync;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrivik.android.R;

public class SyncProgressView extends RelativeLayout {

    LoadingProgressBar backendLoadingBar;
    SyncProgressStatusBar syncStatusBar;
    ImageButton syncButton;
    ImageButton cancelSyncButton;
    TextView offlineModeText;

    public SyncProgressView(Context context) {
        this(context, null);
    }

    public SyncProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here with null attrs and defStyle 0. The context must be an
     * Activity, because it is cast to reach the layout inflater.
     */
    public SyncProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.sync_progress, this, true);
        
        // Each lookup is cast to a fixed type, so the views under these ids must be of those
        // classes. An id absent from the layout leaves a null field, which
        // setSyncButtonDisplayStatus would then dereference.
        backendLoadingBar = (LoadingProgressBar) findViewById(R.id.sync_backend_loading);
        syncStatusBar = (SyncProgressStatusBar) findViewById(R.id.sync_progress_status);
        syncButton = (ImageButton) findViewById(R.id.sync_button_sync);
        cancelSyncButton = (ImageButton) findViewById(R.id.sync_button_cancel);
        offlineModeText = (TextView) findViewById(R.id.offline_mode);
    }

    public LoadingProgressBar getBackendLoadingBar() {
        return this.backendLoadingBar;
    }

    public SyncProgressStatusBar getSyncStatusBar() {
        return this.syncStatusBar;
    }

    public ImageButton getSyncButton() {
        return this.syncButton;
    }

    public TextView getOfflineModeText() {
        return this.offlineModeText;
    }

    public ImageButton getCancelSyncButton() {
        return cancelSyncButton;
    }

    // 0: offline text only, 1: nothing shown, 2: sync progress with cancel, 3: sync button only
    public void setSyncButtonDisplayStatus(int status) {
        // A status outside 0 to 3 changes no visibility, though the view is still invalidated. The
        // backend loading bar is hidden in every listed case, so this method never shows it.
        switch (status) {
            case 0:
                backendLoadingBar.setVisibility(View.GONE);
                syncStatusBar.setVisibility(View.GONE);
                cancelSyncButton.setVisibility(View.GONE);
                syncButton.setVisibility(View.GONE);
                offlineModeText.setVisibility(View.VISIBLE);
                break;
            case 1:
                backendLoadingBar.setVisibility(View.GONE);
                syncStatusBar.setVisibility(View.GONE);
                cancelSyncButton.setVisibility(View.GONE);
                syncButton.setVisibility(View.GONE);
                offlineModeText.setVisibility(View.GONE);
                break;
            case 2:
                backendLoadingBar.setVisibility(View.GONE);
                syncStatusBar.setVisibility(View.VISIBLE);
                cancelSyncButton.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.GONE);
                offlineModeText.setVisibility(View.GONE);
                break;
            case 3:
                backendLoadingBar.setVisibility(View.GONE);
                syncStatusBar.setVisibility(View.GONE);
                cancelSyncButton.setVisibility(View.GONE);
                syncButton.setVisibility(View.VISIBLE);
                offlineModeText.setVisibility(View.GONE);
                break;
        }
        invalidate();

    }

    /**
     * Repeats the steps of SyncProgressStatusBar.setSyncProgressStatusBarText but invalidates this
     * layout instead of the bar. Max is set before progress so ProgressBar does not clamp index to
     * an old max.
     */
    public void setSyncProgressStatusBarText(String contentType, int total, int index) {
        syncStatusBar.setContentType(contentType);
        syncStatusBar.setMax(total);
        syncStatusBar.setProgress(index);
        invalidate();
    }
}
