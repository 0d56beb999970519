/*
 * Shows a splash screen and then decides where to go. A background thread waits up to _splashTime
 * milliseconds, and a touch cuts the wait short. In offline mode or with no connection it opens
 * ChannelHome directly. Otherwise it runs CheckUpdateAsyncTask on the UI thread, which asks the
 * server for version limits and either forces an update, offers one, or goes on to ChannelHome.
 * The URI the app was launched with is passed to ChannelHome on every path that opens it.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.component.google.Analytics;
import com.velrivik.android.data.CommManager;
import com.velrivik.android.data.type.ResponseData;

/**
 * @brief an activity to display a splash screen
 */
public class SplashScreen  extends Activity {
    /**
     * Volatile because onTouchEvent writes it on the UI thread while the splash thread reads it in
     * its loop.
     */
    protected volatile boolean _active = true;
    /**
     * Splash length in milliseconds, used in 200 ms steps.
     */
    protected int _splashTime = 1000;
	Uri data;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Kept so the launch URI can be passed on to ChannelHome.
        data = getIntent().getData();

        Analytics.getInstance().trackAppOpenTime();

        // Thread for displaying the SplashScreen
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// waited grows only while _active is true, so 1000 ms takes five 200 ms
					// sleeps; after a touch the loop ends after the current sleep.
					while (_active && (waited < _splashTime)) {
						sleep(200);
						if (_active) {
							waited += 200;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {					
					
					// The finally block runs even after an interrupt, so the screen always moves
					// on.
					if (MiniWebApplication.isOfflineMode() || !MiniWebApplication.isOnline()) {
						Intent intent = new Intent(SplashScreen.this,
								ChannelHome.class);
						intent.setData(data);
						SplashScreen.this.startActivity(intent);
						SplashScreen.this.finish();
					} else {
						// AsyncTask.execute belongs on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								new CheckUpdateAsyncTask()
										.execute(new Void[] {});
							}
						});
					}
				}
			}
		};
		splashThread.start();			
    }
    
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
                ResponseData result = CommManager.getInstance()
                            .retrieveSupportedVersion();
                if (result.isSuccess()) {
                    String[] versions = (String[]) result.getResponse();
                    // Dots are removed before parsing, so "1.2.3" becomes 123; a missing element
                    // or non-numeric text throws and is caught below.
                    int supported = Integer.parseInt(versions[0].replace(".",
                            ""));
                    int partialSupported = Integer.parseInt(versions[1].replace(
                            ".", ""));
                    urlToOpen = versions[2];
                    int current = Integer
                            .parseInt("3.7.121108".replace(
                                    ".", ""));
                    // This gives three outcomes: below partialSupported forces an update; at or
                    // above it but below supported offers one; otherwise neither. With partial
                    // 100, supported 200 and current 150, only showAlert is set.
                    if (current < partialSupported) {
                        forceUpdate = true;
                    }
                    if (current >= partialSupported
                            && current < supported) {
                        showAlert = true;
                    }
                }
            } catch (Exception e) {
                // ignored: continue without an update check
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A forced update offers only quit or update; both finish the splash, and neither
            // opens ChannelHome.
            if (forceUpdate == true) {
                final AlertDialog alert = new AlertDialog.Builder(SplashScreen.this).create();
                alert.setMessage(getResources().getString(R.string.must_update));
                alert.setButton(getResources().getString(R.string.quit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
								alert.dismiss();
                                SplashScreen.this.finish();
                            }
                });
                // Update opens urlToOpen with ACTION_VIEW and then finishes the splash.
                alert.setButton2(getResources().getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                	        	alert.dismiss();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(urlToOpen));
                                SplashScreen.this.startActivity(i);
                                SplashScreen.this.finish();
                            }
                });
	            alert.show();
            } else if (showAlert == true) {
                final AlertDialog alert = new AlertDialog.Builder(SplashScreen.this).create();
                alert.setMessage(getResources().getString(R.string.alert_update));
                alert.setButton(getResources().getString(R.string.not_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
								alert.dismiss();
								Intent intent = new Intent(SplashScreen.this, ChannelHome.class);
								intent.setData(data);
								SplashScreen.this.startActivity(intent);
			                    SplashScreen.this.finish();
							}
                });
                alert.setButton2(getResources().getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
            	        	alert.dismiss();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(urlToOpen));
                        SplashScreen.this.startActivity(i);
                        SplashScreen.this.finish();
                      }
                });
	            alert.show();
            } else {
				Intent intent = new Intent(SplashScreen.this,
						ChannelHome.class);
				intent.setData(data);
				SplashScreen.this.startActivity(intent);
				SplashScreen.this.finish();
            }
       }
    }
	
    /**
     * Touching the splash screen stops the waiting counter.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN clears _active; returning true consumes every touch on the screen.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
        	_active = false;
        }
        return true;
    }
}
