/*
 * Click listener that runs the subclass's onlineOnClick only when the application reports a
 * connection. Otherwise it shows the no-connection message, using the clicked view's context.
 */
package com.velrivik.android.component;

import android.content.Context;
import android.view.View;

import com.velrivik.android.MiniWebApplication;
import com.velrivik.android.R;
import com.velrivik.android.activity.util.ShowMessage;

public abstract class OnClickListenerWithNetWorkStatusChecker implements android.view.View.OnClickListener
{
    private Context context;
    public abstract void onlineOnClick(View v);
    
    public void onClick(View v)
	{
		context = v.getContext();
		if (MiniWebApplication.isOnline())
		{
			onlineOnClick(v);
		} else
		{
			ShowMessage.commonMessage(context, context.getResources()
					.getString(R.string.no_connection));
		}
	}
}
