package com.lormelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.fragment.SettingsFragment;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.apihandler.SerialRequestSender;
import cz.jalnenia.callinfo.CallWindowManager;
import cz.jalnenia.callinfo.CallWindowReceiver;

import io.realm.Realm;

import jalnenia.util.FileLogger;
import jalnenia.util.UtilContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.crm.CrmServer;
import stubs.device.CallLogProvider;
import stubs.device.ContactsProvider;

/**
 * Runs each test against the CRM stand-in and the device stand-ins, on a fresh app: the app's
 * singletons outlive a test in Robolectric's class loader, so they are cleared after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String EMAIL = "demo@lormelin.example";
    public static final String PASSWORD = "demo1234";

    protected static CrmServer crm;
    protected Application app;
    protected final List<ActivityController<?>> mControllers = new ArrayList<>();

    @AfterClass
    public static void stopCrm() {
        CrmServer.stop();
    }

    @Before
    public void setUpDevice() throws Exception {
        crm = CrmServer.start();
        crm.reset();
        app = RuntimeEnvironment.getApplication();
        CallLogProvider.install();
        ContactsProvider.install();
    }

    /**
     * Creates, starts and resumes the activity for the intent; it is destroyed after the test.
     */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }

    /**
     * Destroys the launched activities, which stops the work they started, then clears the app's
     * singletons.
     */
    @After
    public void clearAppState() throws Exception {
        for (ActivityController<?> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Background work the test started ends here, so none of its requests reach the next test.
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The main looper first, as it may start server tasks (a queued upload among them).
            shadowOf(Looper.getMainLooper()).idle();
            awaitServerTasks();
            if (asyncTasks.getActiveCount() == 0 && asyncTasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                fail("Background tasks still running");
            }
            Thread.sleep(10);
        }
        setStatic(UserManager.class, "sInstance", null);
        setStatic(RatingManager.class, "sInstance", null);
        setStatic(SerialRequestSender.class, "instance", null);
        setStatic(SerialRequestSender.class, "isPaused", false);
        setStatic(LormelinApplication.class, "sConnectionReceiver", null);
        setStatic(FileLogger.class, "sLogFile", null);
        setStatic(CallWindowReceiver.class, "sLastState", TelephonyManager.CALL_STATE_IDLE);
        setStatic(CallWindowReceiver.class, "sSavedNumber", null);
        setStatic(CallWindowManager.class, "sWindowCloseTask", null);
        setStatic(UtilContext.class, "isProcessing", false);
        ((List<?>) getStatic(UtilContext.class, "permissionQueue")).clear();
        setStatic(SettingsFragment.class, "DEMO_ENABLED", false);
        setStatic(SimSettings.class, "notificationRunning", false);
        setStatic(SimSettings.class, "manager", null);
        ((Map<?, ?>) getStatic(Realm.class, "STORES")).clear();
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    protected void grantPermissions(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void grantAllPermissions() {
        grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    /**
     * Mobile data on or off. Off, the CRM can't be reached either, so its stand-in stops (and
     * starts afresh, with its seed data, when back on).
     */
    protected void setOnline(boolean online) throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            boolean connected = online && type == ConnectivityManager.TYPE_MOBILE;
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        if (online) {
            crm = CrmServer.start();
        } else {
            CrmServer.stop();
        }
    }

    protected void insertCall(String number, long date, long duration, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, duration);
        call.put(CallLog.Calls.TYPE, type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    protected void insertContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
        contact.put(ContactsContract.PhoneLookup.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contact);
    }

    /**
     * Waits until the server tasks started so far have run; their results then wait on the main
     * looper. The executor is made with the first server task, and its one thread runs them in order.
     */
    protected static void awaitServerTasks() throws Exception {
        ExecutorService serverTasks = (ExecutorService) getStatic(AbstractServerTask.class, "executor");
        if (serverTasks != null) {
            serverTasks.submit(() -> { }).get(15, TimeUnit.SECONDS);
        }
    }

    /**
     * True once the number's rating has loaded and its listeners have heard of it on the main thread.
     */
    protected boolean ratingLoaded(String number) {
        NumberRating rating = RatingManager.getInstance(app).getNumberRating(number);
        return rating.isLoaded() && !rating.isLoading();
    }

    /**
     * Runs the main looper, letting time pass, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The demo user as a previous session left it: signed in with a token the CRM knows, last
     * updated at the given time.
     */
    protected UserInfo storeSignedInUser(long lastUpdate) {
        crm.user(EMAIL).token = "token-1";
        UserInfo userInfo = new UserInfo(EMAIL, PASSWORD);
        userInfo.setToken("token-1");
        userInfo.setLastUpdate(lastUpdate);
        LormelinApplication.getPreferences(app, null).edit().putString("user", userInfo.getJson().toString()).commit();
        return UserManager.getInstance(app).getUserInfo();
    }

    protected static void fill(Activity activity, int inputId, String text) {
        ((TextInputLayout) activity.findViewById(inputId)).getEditText().setText(text);
    }

    /**
     * Picks the entry whose label holds the text in the shown country picker.
     */
    protected static void pickCountry(FragmentActivity activity, String label) {
        waitFor("country picker", () -> activity.getSupportFragmentManager().findFragmentByTag("CountryPicker") != null);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("CountryPicker").getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().contains(label)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No country " + label);
    }

    protected static CharSequence error(Activity activity, int inputId) {
        return ((TextInputLayout) activity.findViewById(inputId)).getError();
    }
}
