/*
 * Shows the upgrade options: unlimited channels through InviteFriend and a subscription through
 * VASSubscription. Each is hidden or disabled according to MiniWebApplication flags. A
 * VASSubscription started with request code 11 that returns RESULT_OK makes this screen finish
 * with RESULT_OK and the same intent.
 */
package com.velrivik.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;

/**
 * @brief an activity to handle upgradation purpose
 */
public class Upgrade extends Activity {

    private Button backButton;
    private Button unlimitedChannelsButton;
    private Button vasButton;
    private Context  mContext;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade);
        
        mContext = this;
        
        backButton = (Button) findViewById(R.id.upgrade_button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // go to the previous page
                Upgrade.this.finish();
            }
        });
        
        // hide the unlimited channels option when there is no channel limit
        unlimitedChannelsButton = (Button) findViewById(R.id.unlimit_channel);        
        // View.GONE also removes the button from the layout; the click listener set below is still
        // attached but cannot be reached.
        if (MiniWebApplication.noChannelLimit()){
        	unlimitedChannelsButton.setEnabled(false);
        	unlimitedChannelsButton.setVisibility(View.GONE);
        }
        unlimitedChannelsButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent intent = new Intent(Upgrade.this, InviteFriend.class);
                Upgrade.this.startActivity(intent);
            }
        });


        vasButton = (Button) findViewById(R.id.vas);
        vasButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Intent intent = new Intent(Upgrade.this, VASSubscription.class);
                // Request code 11 is the value onActivityResult checks.
                Upgrade.this.startActivityForResult(intent, 11);
            }
        });
        
        //if the user is 3HK user, he can't go to VAS mode.
        if(MiniWebApplication.isThreeHKUser()){
        	// The text is dimmed with a partly transparent white, and the background is switched
        	// to the dim drawable, alongside disabling the button.
        	vasButton.setTextColor(Color.parseColor("#aaFFFFFF"));
        	vasButton.setClickable(false);
        	vasButton.setEnabled(false);
        	vasButton.setBackgroundResource((R.drawable.signin_btn_bg_dim));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // a finished upgrade is handed on to Setting, which closes with it
        if (requestCode == 11 && resultCode == RESULT_OK) {
            // The child's intent is passed on unchanged; any other request code or result leaves
            // this screen open.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
