/*
 * Pings the API server and keeps doing so by rescheduling itself. Each broadcast starts a one-off
 * PingTask and then sets an alarm that delivers the same broadcast again. The ping request is
 * built from the logged-in user's info. A failed ping is logged and yields null, and the next
 * alarm is still scheduled, because scheduling does not wait for the ping's result.
 */
package com.lormelin.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.lormelin.LormelinApplication;
import com.lormelin.api.user.UserManager;

import cz.jalnenia.apihandler.AbstractServerTask;

import org.json.JSONObject;

/**
 * periodic broadcast receiver that ping to the api server
 */

public class PingReceiver extends BroadcastReceiver {

    /**
     * A tick duration.
     */
    private static final long INTERVAL = 30 * 60000;

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // start one time task
        new PingTask(context).start();
        // INTERVAL is 30 * 60000 ms, which is 30 minutes between pings.
        repeat(context, INTERVAL);
    }

    /**
     * Schedules a single wake-up alarm interval milliseconds ahead on the elapsed-realtime clock,
     * which ignores wall-clock changes. A null context or missing AlarmManager skips scheduling,
     * and the ping cycle then stops.
     */
    public static void repeat(Context context, long interval) {
        if(context == null)
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            Intent intent = new Intent(context, PingReceiver.class);
            // The same request code 0 and intent are used every time, so each call replaces the
            // pending ping alarm rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // From KitKat on, set() may be deferred or batched, so setExact is used there to keep
            // the tick on time.
            long nextTick = SystemClock.elapsedRealtime() + interval;
            // use wakeup ELAPSED_REALTIME alarm
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTick, pendingIntent);
            else
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTick, pendingIntent);
        }
    }

    protected static class PingTask extends AbstractServerTask<JSONObject> {

        private final Context mContext;

        public PingTask(Context context) {
            mContext = context;
        }

        @Override
        protected JSONObject doInBackground() {
            try {
                // Any exception thrown while building the params or during the exchange is caught
                // below, logged as a warning, and turned into a null result.
                JSONObject params = LormelinApplication.getBaseRequestObject(UserManager.getInstance(mContext).getUserInfo());
                JSONObject json = exchangeJSONObject("https://crm.service.example/api", "/ping", params, true);
                Log.d(getClass().getSimpleName(), "Ping response:\n" + json);
                return json;
            }
            catch(Exception e) {
                Log.w(getClass().getSimpleName(), "Failed to send ping to the api: " + e);
                return null;
            }
        }
    }
}
