package com.lormelin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.lormelin.api.UpdateUserTask;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.callinfo.LormelinCallEventHandler;
import com.lormelin.callinfo.LormelinWindowHandler;
import com.lormelin.receiver.PingReceiver;
import com.lormelin.receiver.RequestSenderUpdateReceiver;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.apihandler.Request;
import cz.jalnenia.apihandler.SerialRequestSender;
import cz.jalnenia.apihandler.ServerException;
import cz.jalnenia.calllog.CallLogManager;
import cz.jalnenia.callinfo.CallWindowManager;

import jalnenia.util.FileLogger;
import jalnenia.util.UtilJson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LormelinApplication extends Application {

    /**
     * Date format of the CRM API, e.g. "2024-03-05 14:07:00".
     */
    public static final DateFormat API_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final String API_URL = "https://crm.vendor.example/api";

    private static final String PREFERENCES = "com.lormelin.PREFERENCES";

    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);
    private static RequestSenderUpdateReceiver sConnectionReceiver = null;

    /**
     * Dashboard page shown when the dashboard is created again.
     */
    public int dashboardPagerPos = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        FileLogger.log(this, "Application started");

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            AbstractServerTask.setAppVersion(info.versionName, info.versionCode);
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Failed to read the app version: " + e);
        }

        CallWindowManager callWindowManager = CallWindowManager.from(this);
        callWindowManager.setCallEventHandlerClass(LormelinCallEventHandler.class);
        callWindowManager.setWindowHandlerClass(LormelinWindowHandler.class);

        setupRequestSender(this);
        enableConnectionHandling(this);
        enableSkipRequestHandler(this);

        PingReceiver.repeat(this, AlarmManager.INTERVAL_HALF_HOUR);
    }

    public static Activity getCurrentAcivity() {
        return sCurrentActivity.get();
    }

    public static void setCurentActivity(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * Preferences shared by the whole app for a null user, else the preferences of that user.
     */
    public static SharedPreferences getPreferences(Context context, String user) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(TextUtils.isEmpty(user) ? PREFERENCES : PREFERENCES + "." + user, Context.MODE_PRIVATE);
    }

    /**
     * The fields every API request carries: the login and token of the given user, none without
     * one.
     */
    public static JSONObject getBaseRequestObject(UserInfo userInfo) {
        JSONObject json = new JSONObject();
        if (userInfo != null) {
            UtilJson.put(json, "login", userInfo.getName());
            UtilJson.put(json, "token", userInfo.getToken());
        }
        return json;
    }

    /**
     * Turns the upload of finished calls on or off; {@link CallLogManager#callLogEnabled()} reports
     * it.
     */
    public static void enableCallLogSending(Context context, boolean enabled) {
        CallLogManager manager = CallLogManager.from(context);
        if (manager != null) {
            manager.setCallLogEnabled(enabled);
        }
    }

    /**
     * Tells the CRM whether the calls of the signed-in user are uploaded.
     */
    public static void sendCallLogStatus(Context context, boolean enabled) {
        UserInfo userInfo = UserManager.getInstance(context).getUserInfo();
        if (userInfo == null) {
            return;
        }
        JSONObject data = getBaseRequestObject(userInfo);
        UtilJson.put(data, "enabled", enabled ? 1 : 0);
        SerialRequestSender.getInstance(context).submit(API_URL + "/setCallLogStatus", data, Request.Method.POST);
    }

    /**
     * Sends the queued requests whenever the network comes back. Registered once a process.
     */
    public static void enableConnectionHandling(Context context) {
        if (context == null || sConnectionReceiver != null) {
            return;
        }
        sConnectionReceiver = new RequestSenderUpdateReceiver();
        sConnectionReceiver.register(context.getApplicationContext());
    }

    /**
     * Drops queued requests that no signed-in user can send any more: those queued while nobody
     * was signed in or by another user.
     */
    public static void enableSkipRequestHandler(final Context context) {
        SerialRequestSender.getInstance(context).setSkipRequestHandler(new SerialRequestSender.SkipRequestHandler() {
            @Override
            public boolean skipRequest(Request request) {
                // asked with null too, when nothing is stored
                if (request == null) {
                    return false;
                }
                UserInfo userInfo = UserManager.getInstance(context).getUserInfo();
                JSONObject data = request.getJsonData();
                return userInfo == null || data == null || !userInfo.getName().equals(UtilJson.getString(data, "login", null));
            }
        });
    }

    /**
     * Puts a number in its international form: "00" becomes "+", and a number without either gets
     * the user's country prefix in place of a leading trunk zero, e.g. "603 123 456" with "+420"
     * gives "+420603123456".
     */
    public static String fixNumberPrefix(Context context, String number) {
        if (number == null || !number.matches(".*\\d.*")) {
            return number;
        }

        String fixed = number.replaceAll("[^\\d+]", "");
        if (fixed.startsWith("00")) {
            return "+" + fixed.substring(2);
        }
        if (fixed.startsWith("+")) {
            return fixed;
        }

        String prefix = UserManager.getInstance(context).getCountryPrefix();
        if (TextUtils.isEmpty(prefix)) {
            return fixed;
        }
        return prefix + (fixed.startsWith("0") ? fixed.substring(1) : fixed);
    }

    /**
     * The queue sends each request with the current user's token, renews a token the CRM refuses
     * and keeps a request whose answer carries an error.
     */
    private static void setupRequestSender(final Context context) {
        SerialRequestSender sender = SerialRequestSender.getInstance(context);

        sender.setInterceptor(new SerialRequestSender.RequestInterceptor() {
            @Override
            public Request intercept(Request request) throws Exception {
                UserInfo userInfo = UserManager.getInstance(context).getUserInfo();
                JSONObject data = request.getJsonData();
                if (userInfo != null && data != null && data.has("token")) {
                    data.put("token", userInfo.getToken());
                    request.setJsonData(data);
                }
                return request;
            }
        });

        sender.setTokenHandler(new SerialRequestSender.TokenHandler() {
            @Override
            public String getToken(Context context) throws ServerException, IOException, JSONException {
                return UpdateUserTask.updateToken(UserManager.getInstance(context).getUserInfo(), null);
            }

            @Override
            public boolean tokenUpdateRequired(Context context, JSONObject response) {
                return UpdateUserTask.checkInvalidTokenResponse(response);
            }
        });

        sender.setValidator(new SerialRequestSender.ResponseValidator() {
            @Override
            public JSONObject validate(Request request, JSONObject response) throws Exception {
                if (response != null && response.has("error")) {
                    throw new ServerException(0, response.getString("error"));
                }
                return response;
            }
        });

        sender.setLogListener(new SerialRequestSender.LogListener() {
            @Override
            public void onLog(Context context, Object object, String message) {
                FileLogger.log(context, "<REQUEST>: " + message);
            }
        });
    }
}
