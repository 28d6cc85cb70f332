package com.lormelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.fragment.SettingsFragment;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.apihandler.SerialRequestSender;
import cz.jalnenia.callinfo.CallWindowReceiver;

import io.realm.Realm;

import jalnenia.util.FileLogger;
import jalnenia.util.UtilContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @BeforeClass
    public static void startCrm() throws Exception {
        crm = CrmServer.start();
    }

    @AfterClass
    public static void stopCrm() {
        CrmServer.stop();
    }

    @Before
    public void setUpDevice() throws Exception {
        crm.reset();
        app = RuntimeEnvironment.getApplication();
        CallLogProvider.install();
        ContactsProvider.install();
    }

    @After
    public void clearAppState() throws Exception {
        setStatic(UserManager.class, "sInstance", null);
        setStatic(RatingManager.class, "sInstance", null);
        setStatic(SerialRequestSender.class, "instance", null);
        setStatic(SerialRequestSender.class, "isPaused", false);
        setStatic(LormelinApplication.class, "sConnectionReceiver", null);
        setStatic(FileLogger.class, "sLogFile", null);
        setStatic(CallWindowReceiver.class, "sLastState", TelephonyManager.CALL_STATE_IDLE);
        setStatic(CallWindowReceiver.class, "sSavedNumber", null);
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
     * Signs the demo user in through the app's own user manager and waits until it is stored.
     */
    protected UserInfo signIn() {
        UserManager userManager = UserManager.getInstance(app);
        userManager.login(EMAIL, PASSWORD);
        waitFor("sign-in", () -> userManager.getUserInfo() != null && userManager.getUserInfo().getToken() != null);
        return userManager.getUserInfo();
    }
}
