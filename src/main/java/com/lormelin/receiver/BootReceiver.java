/*
 * Restores background work for a logged-in user when this broadcast arrives. It refreshes the
 * user, then restarts call-log sending and its ongoing notification if the call log is enabled.
 * After that it starts connection handling and the skip request handler. It stops early when no
 * user info is stored or the "onBootStart" preference is false.
 */
package com.lormelin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lormelin.LormelinApplication;
import com.lormelin.api.user.UserManager;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.calllog.CallLogManager;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		UserManager userManager = UserManager.getInstance(context);
		// If the preferences object is null, or the key is missing, the start is allowed, because
		// the key's default is true.
		SharedPreferences preferences = userManager.getPreferences();
		//start only with a logged user and when start on boot is allowed
		if(userManager.getUserInfo() == null || (preferences != null && !preferences.getBoolean("onBootStart", true))) {
			Log.d(getClass().getSimpleName(), "Call history: No user logged, cancelling service start");
			return;
		}
		userManager.updateUser();

		CallLogManager callLogManager = CallLogManager.from(context);
		Log.d(getClass().getSimpleName(), "Call history: Service start = " + callLogManager.callLogEnabled());
		// Only the call-log part depends on this flag. Connection handling and the skip handler
		// below start for any user who passed the earlier check.
		if(callLogManager.callLogEnabled()) {
			//notification
            SimSettings.callHistoryNotification(context.getApplicationContext(), true);
			LormelinApplication.enableCallLogSending(context.getApplicationContext(), true);
		}

		//start connection handling
        android.util.Log.d("testApp-onBoot", "Start connection handling");
		LormelinApplication.enableConnectionHandling(context.getApplicationContext());

		//start skip request handler
		LormelinApplication.enableSkipRequestHandler(context.getApplicationContext());
	}

}
