package cz.jalnenia.calllog;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.gun0912.tedpermission.PermissionListener;

import jalnenia.util.UtilContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device call log and keeps whether the app's call log service is enabled.
 */
public class CallLogManager {

    private static final String PREFERENCES = CallLogManager.class.getName() + ".PREFERENCES";
    private static final String PREFERENCE_ENABLED = "CallLog.Enabled";

    private final Context mContext;

    private CallLogManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null for a null context.
     */
    public static CallLogManager from(Context context) {
        return context == null ? null : new CallLogManager(context);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean callLogEnabled() {
        return getPreferences().getBoolean(PREFERENCE_ENABLED, false);
    }

    public void setCallLogEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(PREFERENCE_ENABLED, enabled).apply();
    }

    /**
     * Asks for READ_CALL_LOG and then reads the calls made at or before {@code from}
     * (inReverseOrder) or at or after it, newest first, skipping {@code offset} calls and taking at
     * most {@code count} (0 takes all). Each row maps the projection's columns to their values. The
     * read runs on the calling thread, or on a thread of its own when async. A denied permission
     * reaches the callback as a SecurityException.
     */
    public void getCallLogData(final CallLogCallback callback, final long from, final boolean inReverseOrder,
                               final int count, final int offset, final boolean async, final String[] projection) {
        UtilContext.requestPermissions(mContext, null, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Runnable read = new Runnable() {
                    @Override
                    public void run() {
                        readCallLog(callback, from, inReverseOrder, count, offset, projection);
                    }
                };
                if (async) {
                    new Thread(read).start();
                } else {
                    read.run();
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                callback.onError(new SecurityException("Permission denied: " + deniedPermissions));
            }
        }, Manifest.permission.READ_CALL_LOG);
    }

    private void readCallLog(CallLogCallback callback, long from, boolean inReverseOrder, int count, int offset, String[] projection) {
        Uri.Builder uri = CallLog.Calls.CONTENT_URI.buildUpon();
        if (count > 0) {
            uri.appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, String.valueOf(count))
                    .appendQueryParameter(CallLog.Calls.OFFSET_PARAM_KEY, String.valueOf(offset));
        }
        String selection = CallLog.Calls.DATE + (inReverseOrder ? " <= ?" : " >= ?");

        List<Map<String, String>> callDataList = new ArrayList<>();
        try (Cursor cursor = mContext.getContentResolver().query(uri.build(), projection, selection,
                new String[]{String.valueOf(from)}, CallLog.Calls.DATE + " DESC")) {
            if (cursor == null) {
                throw new IllegalStateException("No call log available");
            }
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (String column : cursor.getColumnNames()) {
                    row.put(column, cursor.getString(cursor.getColumnIndex(column)));
                }
                callDataList.add(row);
            }
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess(callDataList);
    }
}
