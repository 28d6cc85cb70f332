/*
 * Holds one settings set per id, stored as a JSON string in SharedPreferences under "SimSettings."
 * + id. The set controls whether call-log entries may be sent. It also builds the switch row that
 * edits the setting and manages the ongoing notification shown while sending is on. Setters change
 * only the in-memory JSON, so save() must be called to persist them. The switch row feeds
 * onCheckedChanged, which may refuse the change with a dialog; otherwise it sets and saves the
 * flag and notifies the StateListener.
 */
package com.lormelin.settings;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lormelin.DashboardActivity;
import com.lormelin.R;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.holder.SettingsItemViewHolder;

import jalnenia.util.Util;
import jalnenia.util.UtilJson;
import jalnenia.util.UtilRes;
import jalnenia.util.net.UtilNet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SimSettings implements CompoundButton.OnCheckedChangeListener {

    public interface StateListener {
        void onStateChange(SimSettings settings);
    }

    // prefix for settings key
    private static final String PREFERENCE_KEY_PREFIX = "SimSettings.";
    /**
     * Serves as both the notification channel id and the notification tag. Showing and cancelling
     * must use this tag with id 11 to match.
     */
    private static final String NOTIFICATION_WINDOW_TAG = "EnabledSendingToServer";
    /**
     * Cached by the first call that shows the notification, and shared by all later calls in the
     * process.
     */
    public static NotificationManager manager;
    /**
     * Reset to false at the start of every callHistoryNotification call. It becomes true only
     * after notify returns.
     */
    public static Boolean notificationRunning = false;

    // where to store data
    private SharedPreferences mPreferences = null;
    // id of this settings
    private String mSettingsId = null;
    // json holding data
    private JSONObject mSettingsJson = new JSONObject();

    /**
     * Called from setCallLogEnabled after each call, even when the value is unchanged.
     */
    private StateListener mListener = null;

    /**
     * Holds the last row created by createSettingsItemView, and is null until
     * getSettingsHolderList runs.
     */
    private SettingsItemViewHolder mSettingsHolder = null;

    private SimSettings(SharedPreferences preferences, String id) {
        mPreferences = preferences;
        mSettingsId = id;
        load();
    }

    /**
     * Each call builds a new object that loads from storage. Two instances with the same id
     * therefore do not share unsaved changes.
     */
    public static SimSettings getSettings(SharedPreferences preferences, String id) {
        if(preferences == null || id == null)
            return null;

        return new SimSettings(preferences, id);
    }

    /**
     * Sets this object as the switch listener, so toggling the row calls onCheckedChanged. Returns
     * null if the holder cannot be created.
     */
    private SettingsItemViewHolder createSettingsItemView(ViewGroup parent, CharSequence title, CharSequence description, boolean isChecked) {
        mSettingsHolder = SettingsItemViewHolder.create(parent);
        if(mSettingsHolder == null)
            return null;

        mSettingsHolder.setTitle(title);
        mSettingsHolder.setDescription(description);
        mSettingsHolder.setChecked(isChecked);
        mSettingsHolder.getSwitch().setOnCheckedChangeListener(this);

        return mSettingsHolder;
    }

    public SettingsItemViewHolder getmSettingsHolder() {
        return mSettingsHolder;
    }

    /**
     * For example, id "1" gives the key "SimSettings.1".
     */
    private String getPreferenceKey() {
        return PREFERENCE_KEY_PREFIX + mSettingsId;
    }

    public void load() {
        if(mPreferences == null)
            return;

        // get json string and try to parse
        String settingsJson = mPreferences.getString(getPreferenceKey(), null);
        // If the key is missing or the stored text is malformed, parsing fails and the catch falls
        // back to an empty object, so every getter returns its default.
        try {
            mSettingsJson = new JSONObject(settingsJson);
        }
        catch(Exception e) {
            mSettingsJson = new JSONObject();
        }
    }

    public void save() {
        if(mPreferences == null)
            return;

        SharedPreferences.Editor editor = mPreferences.edit();
        // An empty object removes the key instead of storing "{}", so an absent setting and an
        // empty one read back the same.
        if(mSettingsJson.length() > 0)
            editor.putString(getPreferenceKey(), mSettingsJson.toString());
        else
            editor.remove(getPreferenceKey());

        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == null)
            return;

        Context context = buttonView.getContext();
        UserInfo user = UserManager.getInstance(context).getUserInfo();
        if(user == null) {
            Log.e(getClass().getSimpleName(), "No user logged when in dashboard trying to cahnged call log state");
            Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
            return;
        }

        // call monitoring not enabled at server, inform and switch back off
        if(isChecked && !user.callMonitoring() && UtilNet.isConnected(context)) {

            // Reached only when enabling while the user lacks call monitoring and the network is
            // connected. Offline, the change goes through to setCallLogEnabled below.
            TextView message = new TextView(context);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            int padding = UtilRes.dpToPxInt(10f, null);
            message.setPadding(padding, padding, padding, padding);
            // Occurrences of the service domain and name in the message become clickable.
            // LinkMovementMethod is what lets those spans receive taps.
            message.setText(buildLinkSpans(context.getString(R.string.history_crm_not_enabled),
                    Pattern.compile("call\\.service\\.example"),
                    Pattern.compile("Call Service" )));

            new AlertDialog.Builder(context)
                    .setView(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .show();

            // Unchecking the switch fires onCheckedChanged again with false. That call stores
            // callLog as false and saves.
            buttonView.setChecked(false);
            return;

        }

        setCallLogEnabled(isChecked);
        save();
    }

    public String getSettingsId() {
        return mSettingsId;
    }

    /**
     * Returns false when the key is absent.
     */
    public boolean isCallLogEnabled() {
        return UtilJson.getBoolean(mSettingsJson, "callLog", false);
    }

    /**
     * Enabling stamps the current time, which canSendCall uses as the cutoff. Disabling keeps the
     * old stamp.
     */
    public void setCallLogEnabled(boolean enabled) {
        UtilJson.put(mSettingsJson, "callLog", enabled);
        // store time when enabled
        if(enabled)
            setLastTimeEnabled(System.currentTimeMillis());

        if(mListener != null)
            mListener.onStateChange(this);
    }

    /**
     * With no stored stamp, the default is the current time. In canSendCall, a setting enabled at
     * time 1000 rejects a call that started at 999 and accepts one that started at 1000.
     */
    public long getLastTimeEnabled() {
        return UtilJson.getLong(mSettingsJson, "timeEnabled", System.currentTimeMillis());
    }

    public void setLastTimeEnabled(long timeEnabled) {
        UtilJson.put(mSettingsJson, "timeEnabled", timeEnabled);
    }

    public StateListener getListener() {
        return mListener;
    }

    public void setListener(StateListener listener) {
        mListener = listener;
    }

    /**
     * Can send call log entry.
     *
     * @param time Call start time.
     * @return
     */
    public boolean canSendCall(long time) {
        // can send only when this setting is enabled
        // and call start is after time our setting becoming active
        return isCallLogEnabled() && getLastTimeEnabled() <= time;
    }

    /**
     * Returns null for a null parent. Otherwise it returns a one-element list holding the call-log
     * switch row, whose description has the service domain linked.
     */
    public List<SettingsItemViewHolder> getSettingsHolderList(ViewGroup parent) {
        if(parent == null)
            return null;

        Context context = parent.getContext();
        List<SettingsItemViewHolder> list = new ArrayList<>(1);
        CharSequence description = buildLinkSpans(context.getString(R.string.call_log_description), Pattern.compile("call\\.service\\.example"));  // for callLog
        list.add(createSettingsItemView(parent, context.getString(R.string.call_log), description, isCallLogEnabled()));  // for callLog
        return list;
    }

    /* Notification
     */
    public static void callHistoryNotification(Context context, Boolean switchB) {
        notificationRunning = false;
        android.util.Log.e("LOG_DHO", "callHistoryNotification: " + switchB);
        // True builds an ongoing notification, which the user cannot swipe away. Tapping it opens
        // DashboardActivity.
        if(switchB) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_WINDOW_TAG)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification_text))
                    .setOngoing(true);

            Intent resultIntent = new Intent(context, DashboardActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent
            // and updates its extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O, notifications need a channel. Creating a channel whose id already
            // exists does not create a second one, so this can run on every call.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_WINDOW_TAG,
                        "Channel human readable title", NotificationManager.IMPORTANCE_MAX);
                manager.createNotificationChannel(channel);
                builder.setChannelId(NOTIFICATION_WINDOW_TAG);
            }

            android.util.Log.e("LOG_DHO", "notifyManager: " + manager);
            manager.notify(NOTIFICATION_WINDOW_TAG, 11, builder.build());
            notificationRunning = true;
        }
        else {
            // manager is not set yet when no notification was shown in this process
            if(manager == null)
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling must use the same tag and id that notify used.
            manager.cancel(NOTIFICATION_WINDOW_TAG, 11);
            notificationRunning = false;
        }
    }

    /**
     * Wraps the text and turns every match of each non-null pattern into a clickable span. All
     * spans open the same fixed service page, whichever pattern matched. With no patterns, it
     * returns the plain spannable.
     */
    private Spannable buildLinkSpans(CharSequence test, Pattern... patterns) {

        Spannable spannable = new SpannableString(test);

        // no more to process, done
        if(patterns == null || patterns.length == 0)
            return spannable;

        // process regex pattern matches
        Matcher matcher;
        for(Pattern p : patterns) {
            if(p == null)
                continue;

            matcher = p.matcher(test);
            // apply click span to all matches
            while(matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a match from
                // becoming part of the link.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Util.openUrlLink(widget.getContext(), "https://call.service.example");
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannable;
    }

}
