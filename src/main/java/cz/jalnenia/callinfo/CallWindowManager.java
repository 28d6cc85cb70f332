/*
 * Keeps the settings for a call-info overlay and turns call events into calls on two pluggable
 * handlers. A CallEventHandler and a WindowHandler are chosen by class names stored in preferences
 * and created by reflection. Each event method first asks the window handler to grant
 * READ_PHONE_STATE, then looks up the SIM slot's device id and passes it to the event handler. The
 * handler usually reacts by calling openWindow, which starts CallWindowService; that service calls
 * back into createView and destroyView so the window handler can build and remove its views.
 * Closing can be delayed through one static Timer task, which every manager shares, so a newer
 * window or close cancels an older pending close.
 */
package cz.jalnenia.callinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import jalnenia.util.listener.PermissionListenerWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CallWindowManager {

    static final String TAG = "CallWindowManager";
    /**
     * Name of the base preferences file; a per-user file adds "." and the user name to it (see
     * getPreferences).
     */
    private static final String PREFERENCES = CallWindowManager.class.getName() + ".PREFERENCES";
    private static final String PREFERENCE_USER = "User";
    private static final String PREFERENCE_CALLINFO_ENABLED = "CallWindow.Enabled";
    private static final String PREFERENCE_CALLINFO_CLOSE_DELAY = "CallWindow.CloseDelay";
    /**
     * Milliseconds, so an unset delay closes the window six seconds after closeWindowWithDelay().
     */
    protected static final long DEFAULT_CALLINFO_CLOSE_DELAY = 6000;

    /**
     * Runs on the shared Timer's thread and closes on the main thread, where windows are opened
     * and closes are scheduled, unless a newer window or close has replaced it meanwhile.
     */
    private class WindowCloseTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run executes on the Timer thread, so the identity check and the close are
            // moved to the main looper, the same thread that assigns sWindowCloseTask.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // cancel() cannot stop a run already posted to the Handler, so this compare is
                    // what drops a close whose task was cleared or replaced after it fired.
                    if (sWindowCloseTask == WindowCloseTask.this)
                        closeWindow();
                }
            });
        }
    }

    /**
     * Turns a permission result into a SIM id lookup: granted reads the id for the stored slot,
     * denied passes null, so onSimCardId is called once for each result the listener gets.
     */
    abstract class SimCardIdCallback implements PermissionListener {

        /**
         * -1 means no particular slot; getSIMCardId then reads the default one.
         */
        private int mSimSlotId = -1;

        public SimCardIdCallback(int simSlotId) {
            mSimSlotId = simSlotId;
        }

        @Override
        public void onPermissionGranted() {
            onSimCardId(getSIMCardId(mSimSlotId));
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            onSimCardId(null);
        }

        public abstract void onSimCardId(String simCardId);
    }

    private Context mContext = null;
    private SharedPreferences mPreferences = null;

    private CallEventHandler mCallEventHandler = null;
    private WindowHandler mWindowHandler = null;
    /**
     * Shared, as each call event comes through a new manager and a new window must cancel the
     * close that the previous call scheduled.
     */
    private static WindowCloseTask sWindowCloseTask = null;
    /**
     * A daemon timer, so its thread does not keep the process alive; it is static, so all managers
     * schedule on one thread.
     */
    private static final Timer sWindowCloseTimer = new Timer(true);

    private CallWindowManager(Context context) {

        // A null context leaves both fields null, so the preference getters below fall back to
        // their defaults and the setters do nothing.
        mContext = context;

        if (mContext == null)
            return;

        // The application context is kept; the preferences are still opened from the context
        // passed in.
        mContext = context.getApplicationContext();
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static CallWindowManager from(Context context) {
        // Every call creates a new manager, so the handler instances cached by getCallEventHandler
        // and getWindowHandler last only as long as that manager.
        return context == null ? null : new CallWindowManager(context);
    }

    /**
     * Reads a class name stored under classType's full name and resolves it. Null preferences, a
     * missing key, an unknown class or one not assignable to classType all give null; the last two
     * are logged.
     */
    static <T> Class<? extends T> getPreferenceClass(SharedPreferences preferences, Class<T> classType) {

        if (preferences == null || classType == null)
            return null;

        String className = preferences.getString(classType.getName(), null);
        if (className == null)
            return null;

        try {
            return Class.forName(className).asSubclass(classType);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get class for " + classType.getSimpleName() + ": " + e);
        }

        return null;
    }

    static <T> void setPreferenceClass(SharedPreferences preferences, Class<T> classType, Class<? extends T> classTypeArg) {

        if (preferences == null || classType == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();

        // A null class removes the key, so getPreferenceClass returns null afterwards.
        if (classTypeArg != null)
            editor.putString(classType.getName(), classTypeArg.getName());
        else
            editor.remove(classType.getName());

        editor.apply();
    }

    /**
     * newInstance needs an accessible no-argument constructor; any failure to create the object is
     * logged and gives null.
     */
    static <T> T getClassInstance(Class<T> classType) {

        if (classType == null)
            return null;

        try {
            return classType.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create instance for " + classType.getName() + " class: " + e);
        }

        return null;
    }

    public String getUser() {

        if (mPreferences == null)
            return null;

        return mPreferences.getString(PREFERENCE_USER, null);
    }

    public void setUser(String user) {

        if (mPreferences == null)
            return;

        SharedPreferences.Editor editor = mPreferences.edit();

        // An empty or null user removes the key, which sends getPreferences back to the base file.
        if (TextUtils.isEmpty(user))
            editor.remove(PREFERENCE_USER);
        else
            editor.putString(PREFERENCE_USER, user);

        editor.apply();
    }

    /**
     * Picks the file for per-user settings: the base file when no user is set, otherwise a
     * separate file per user. Only the enabled flag and the close delay use it; the handler
     * classes and the user name stay in the base file.
     */
    protected SharedPreferences getPreferences() {

        if (mContext == null)
            return mPreferences;

        String user = getUser();
        if (TextUtils.isEmpty(user))
            return mPreferences;

        return mContext.getSharedPreferences(PREFERENCES + "." + user, Context.MODE_PRIVATE);
    }

    /**
     * Always reports through the listener, at once unless a runtime request is needed. No
     * permissions counts as granted, and a null context denies them all.
     */
    protected static void requestPermissions(Context context, PermissionListener listener, String... permissions) {

        if (permissions == null || permissions.length == 0) {
            if (listener != null)
                listener.onPermissionGranted();
            return;
        }

        if (context == null) {
            if (listener != null)
                listener.onPermissionDenied(new ArrayList<String>(Arrays.asList(permissions)));
            return;
        }

        // From API 23 permissions are granted at runtime: if every one is already held the
        // listener runs now; otherwise TedPermission asks the user and reports later through the
        // wrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean granted = true;
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                if (listener != null)
                    listener.onPermissionGranted();
                return;
            }

            TedPermission.with(context.getApplicationContext())
                    .setPermissionListener(new PermissionListenerWrapper(listener))
                    .setPermissions(permissions)
                    .setDeniedMessage("If you reject permission, you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                    .setGotoSettingButton(true)
                    .check();

            return;
        }

        // Before API 23 permissions are fixed at install, so the check runs synchronously and
        // collects every permission that is not granted.
        PackageManager packageManager = context.getPackageManager();
        ArrayList<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions)
            if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(permission);

        if (listener != null) {

            if (deniedPermissions.isEmpty())
                listener.onPermissionGranted();
            else
                listener.onPermissionDenied(deniedPermissions);
        }
    }

    /**
     * The request goes through the window handler; with none configured the listener is never
     * called, so no call event reaches the event handler.
     */
    void requestCallInfoPermission(PermissionListener listener) {

        WindowHandler handler = getWindowHandler();
        if (handler != null)
            handler.requestAppPermision(mContext, listener, Manifest.permission.READ_PHONE_STATE);
    }

    void requestReadContactPermission(PermissionListener listener) {

        requestPermissions(mContext, listener, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Returns the shown dialog, or null when nothing is shown: a null context, an API level below
     * 23, overlay permission already granted, or a failure to show. A null title or message takes
     * the library's string resources, while an empty positive or negative label takes the platform
     * OK or Cancel.
     */
    public static AlertDialog requestWindowOverlayPermission(final Context context, CharSequence title,
                                                             CharSequence message,
                                                             CharSequence positive,
                                                             CharSequence negative) {

        if (context == null)
            return null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
            return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title == null)
            title = context.getString(R.string.call_info_popup_permission_alert_title);

        if (message == null)
            message = context.getString(R.string.call_info_popup_permission_alert_description);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(TextUtils.isEmpty(positive) ? context.getString(android.R.string.ok) : positive, new DialogInterface.OnClickListener() {

            @Override
            @SuppressLint("InlinedApi")
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system overlay settings screen for this package only; the dialog does
                // not learn whether the user grants it.
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
            }
        });

        builder.setNegativeButton(TextUtils.isEmpty(negative) ? context.getString(android.R.string.cancel) : negative, null);

        try {
            return builder.show();
        } catch (Exception e) {
            Log.w(CallWindowManager.class.getSimpleName(), "Error showing window overlay permission dialog: " + e);
        }

        return null;
    }

    public boolean isEnabled() {
        SharedPreferences preferences = getPreferences();
        // Without preferences the feature counts as enabled; with them it stays off until
        // setEnabled(true) is saved.
        return preferences == null ? true : preferences.getBoolean(PREFERENCE_CALLINFO_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return;

        preferences.edit().putBoolean(PREFERENCE_CALLINFO_ENABLED, enabled).apply();
    }

    /**
     * The value is in milliseconds and is stored per user through getPreferences.
     */
    public long getWindowAutoCloseDelay() {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? DEFAULT_CALLINFO_CLOSE_DELAY : preferences.getLong(PREFERENCE_CALLINFO_CLOSE_DELAY, DEFAULT_CALLINFO_CLOSE_DELAY);
    }

    public void setWindowAutoCloseDelay(long delay) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return;

        preferences.edit().putLong(PREFERENCE_CALLINFO_CLOSE_DELAY, delay).apply();
    }

    public Context getContext() {
        return mContext;
    }

    TelephonyManager getTelephonyManager() {

        return mContext == null ? null : (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    String getSIMCardId() {

        return getSIMCardId(-1);
    }

    /**
     * Reads TelephonyManager.getDeviceId, with the slot-specific form only for a slot of 0 or more
     * on API 23 and above. Any exception, such as a missing READ_PHONE_STATE permission, is logged
     * and gives null.
     */
    String getSIMCardId(int simSlotId) {

        String simCardId = null;

        TelephonyManager manager = getTelephonyManager();
        if (manager == null) {
            return simCardId;
        }

        try {
            if (simSlotId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                simCardId = manager.getDeviceId(simSlotId);
            else
                simCardId = manager.getDeviceId();
            Log.d(getClass().getSimpleName(), "Sim card id: " + simCardId);
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Failed to get sim card id: " + e);
        }

        return simCardId;
    }

    /**
     * All six call event methods share this shape. They do nothing when no event handler is
     * configured. The received, answered and outgoing started events also do nothing when
     * disabled; the ended and missed events reach the handler either way, so it can act on
     * finished calls apart from the window. The handler is called after the permission result
     * arrives, which may be after this method returns, with the SIM id or null.
     */
    void incomingCallReceived(final String number, final Date start, int simSlotId) {

        if (!isEnabled()) {
            Log.d(getClass().getSimpleName(), "Call info disabled");
            return;
        }

        final CallEventHandler dataApiHandler = getCallEventHandler();
        if (dataApiHandler != null) {
            // The device id is read only after READ_PHONE_STATE is granted, because getDeviceId
            // needs that permission.
            requestCallInfoPermission(new SimCardIdCallback(simSlotId) {

                @Override
                public void onSimCardId(String simCardId) {
                    dataApiHandler.onIncomingCallReceived(getContext(), CallWindowManager.this, number, start, simCardId);
                }
            });
        }
    }

    void incomingCallAnswered(final String number, final Date start, int simSlotId) {

        if (!isEnabled()) {
            Log.d(getClass().getSimpleName(), "Call info disabled");
            return;
        }

        final CallEventHandler dataApiHandler = getCallEventHandler();
        if (dataApiHandler != null) {
            requestCallInfoPermission(new SimCardIdCallback(simSlotId) {

                @Override
                public void onSimCardId(String simCardId) {
                    dataApiHandler.onIncomingCallAnswered(getContext(), CallWindowManager.this, number, start, simCardId);
                }
            });
        }
    }

    void incomingCallEnded(final String number, final Date start, final Date end, int simSlotId) {

        final CallEventHandler dataApiHandler = getCallEventHandler();
        if (dataApiHandler != null) {
            requestCallInfoPermission(new SimCardIdCallback(simSlotId) {

                @Override
                public void onSimCardId(String simCardId) {
                    dataApiHandler.onIncomingCallEnded(getContext(), CallWindowManager.this, number, start, end, simCardId);
                }
            });
        }
    }

    void outgoingCallStarted(final String number, final Date start, int simSlotId) {

        if (!isEnabled()) {
            Log.d(getClass().getSimpleName(), "Call info disabled");
            return;
        }

        final CallEventHandler dataApiHandler = getCallEventHandler();
        if (dataApiHandler != null) {
            requestCallInfoPermission(new SimCardIdCallback(simSlotId) {

                @Override
                public void onSimCardId(String simCardId) {
                    dataApiHandler.onOutgoingCallStarted(getContext(), CallWindowManager.this, number, start, simCardId);
                }
            });
        }
    }

    void outgoingCallEnded(final String number, final Date start, final Date end, int simSlotId) {

        final CallEventHandler dataApiHandler = getCallEventHandler();
        if (dataApiHandler != null) {
            requestCallInfoPermission(new SimCardIdCallback(simSlotId) {

                @Override
                public void onSimCardId(String simCardId) {
                    dataApiHandler.onOutgoingCallEnded(getContext(), CallWindowManager.this, number, start, end, simCardId);
                }
            });
        }
    }

    void missedCall(final String number, final Date start, int simSlotId) {

        final CallEventHandler dataApiHandler = getCallEventHandler();
        if (dataApiHandler != null) {
            requestCallInfoPermission(new SimCardIdCallback(simSlotId) {

                @Override
                public void onSimCardId(String simCardId) {
                    dataApiHandler.onMissedCall(getContext(), CallWindowManager.this, number, start, simCardId);
                }
            });
        }
    }

    /**
     * Called by CallWindowService while it starts and stops; with no window handler nothing is
     * built, and the service then stops itself because it holds no views.
     */
    void createView(final WindowService service, Bundle args) {

        WindowHandler handler = getWindowHandler();
        if (handler != null) {
            handler.onCreateView(service, args);
        }
    }

    void destroyView(final WindowService service) {

        WindowHandler handler = getWindowHandler();
        if (handler != null) {
            handler.onDestroyView(service);
        }
    }

    /**
     * Any pending delayed close is cancelled and a running window service is stopped first, so the
     * new start gives a fresh window for the new arguments. The arguments travel as a Bundle extra
     * that CallWindowService hands to createView.
     */
    public ComponentName openWindow(Bundle args) {

        cancelDelayedWindowClose();
        closeWindow();

        Context context = getContext();
        if (context == null) {
            return null;
        }

        Intent intent = new Intent(context, CallWindowService.class);

        if (args != null) {
            intent.putExtra(CallWindowService.EXTRA_CALL_DATA, args);
        }

        // From API 26 the service must be started in the foreground, which
        // CallWindowService.onCreate does by calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return context.startForegroundService(intent);
        else
            return context.startService(intent);
    }

    private void cancelDelayedWindowClose() {

        // The static field is cleared before cancelling, so a task that already fired and posted
        // its close fails the identity check in WindowCloseTask.
        WindowCloseTask windowCloseTask = sWindowCloseTask;
        sWindowCloseTask = null;
        if (windowCloseTask != null) {
            try {
                windowCloseTask.cancel();
            } catch (Exception e) {
                Log.w(getClass().getSimpleName(), "Couldn't cancel window close task: " + e);
            }
        }
    }

    public boolean closeWindow() {

        cancelDelayedWindowClose();

        Context context = getContext();
        if (context == null) {
            return false;
        }

        // stopService returns true only when a running service was stopped.
        return context.stopService(new Intent(context, CallWindowService.class));
    }

    /**
     * The delay is in milliseconds; zero or negative closes at once. Each call replaces an earlier
     * pending close.
     */
    public void closeWindowWithDelay(long delay) {

        cancelDelayedWindowClose();

        if (delay > 0) {
            // The task is stored before it is scheduled, so when it fires it matches
            // sWindowCloseTask unless a later open or close has replaced it; with the default
            // delay it fires after 6000 ms.
            sWindowCloseTask = new WindowCloseTask();
            sWindowCloseTimer.schedule(sWindowCloseTask, delay);
        } else {
            closeWindow();
        }
    }

    public void closeWindowWithDelay() {
        closeWindowWithDelay(getWindowAutoCloseDelay());
    }

    /**
     * Created on first use from the class stored in the base preferences and cached on this
     * manager; null when no class is set or it cannot be created.
     */
    public CallEventHandler getCallEventHandler() {
        if (mCallEventHandler == null)
            mCallEventHandler = getClassInstance(getCallEventHandlerClass());
        return mCallEventHandler;
    }

    public Class<? extends CallEventHandler> getCallEventHandlerClass() {
        return getPreferenceClass(mPreferences, CallEventHandler.class);
    }

    public void setCallEventHandlerClass(Class<? extends CallEventHandler> classType) {

        setPreferenceClass(mPreferences, CallEventHandler.class, classType);
    }

    /**
     * Looks the number up through ContactsContract.PhoneLookup with every column and returns the
     * first matching row as column name to string value. It returns null for no context, an empty
     * number, a failed query or no match.
     */
    public Map<String, String> getDeviceContact(String phoneNumber) {

        Cursor phonesCursor = null;
        if (mContext == null || TextUtils.isEmpty(phoneNumber))
            return null;

        try {
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            phonesCursor = mContext.getContentResolver().query(contactUri, null, null, null, null);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Failed to get contact for specified phone number: " + e);
        }

        if (phonesCursor == null)
            return null;

        // Column indexes are read once, before the rows, so each value is fetched by index;
        // duplicate column names keep one entry.
        Map<String, Integer> columnIndexes = new HashMap<>();
        for (String column : phonesCursor.getColumnNames()) {
            columnIndexes.put(column, phonesCursor.getColumnIndex(column));
        }

        Set<Map.Entry<String, Integer>> entrySet = columnIndexes.entrySet();

        Map<String, String> result = null;
        if (phonesCursor.moveToNext()) {
            result = new HashMap<>();
            for (Map.Entry<String, Integer> index : entrySet) {
                result.put(index.getKey(), phonesCursor.getString(index.getValue()));
            }
        }

        // Closed on both the match and no-match paths; a null cursor has already returned.
        phonesCursor.close();

        return result;
    }

    /**
     * Same lazy creation as getCallEventHandler, using the class stored under WindowHandler's
     * name.
     */
    public WindowHandler getWindowHandler() {
        if (mWindowHandler == null)
            mWindowHandler = getClassInstance(getWindowHandlerClass());
        return mWindowHandler;
    }

    public Class<? extends WindowHandler> getWindowHandlerClass() {
        return getPreferenceClass(mPreferences, WindowHandler.class);
    }

    public void setWindowHandlerClass(Class<? extends WindowHandler> classType) {

        setPreferenceClass(mPreferences, WindowHandler.class, classType);
    }
}
