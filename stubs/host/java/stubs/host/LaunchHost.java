/*
 * The host's part of starting the app, in place of Android's launcher: it starts the CRM and
 * device stand-ins, launches the app's launcher activity as Android would, follows the activities
 * it opens, and saves what the screen shows (target/launch/<activity>.png, and its visible texts
 * printed). With -Dlaunch.login=e-mail:password it then signs in on the shown sign-in screen.
 * Run by the README's start command; it is no test, so a plain test run skips it.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.crm.CrmServer;
import stubs.device.CallLogProvider;
import stubs.device.ContactsProvider;

/**
 * Runs as one Robolectric test method: it starts CrmServer and stops it in the finally block,
 * fills the call log and contacts providers through setUpDevice, and then start and follow bring
 * up the launch activity and any activity it finishes into. show draws and prints that screen, and
 * waitFor turns the main looper between steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchHost {

    @Test
    public void launch() throws Exception {
        CrmServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            setUpDevice(app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = follow(start(launch));
            show(activity);

            String login = System.getProperty("launch.login");
            if (login != null && !login.isEmpty()) {
                fill(activity, "inputEmail", login.substring(0, login.indexOf(':')));
                fill(activity, "inputPassword", login.substring(login.indexOf(':') + 1));
                activity.findViewById(id(activity, "buttonLogin")).performClick();
                Activity current = activity;
                waitFor(() -> current.isFinishing() || shownError(current));
                activity = follow(current);
                show(activity);
            }
        } finally {
            CrmServer.stop();
        }
    }

    /**
     * The phone as the user has it: permissions given, a few calls in its log, one contact.
     */
    private static void setUpDevice(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        CallLogProvider.install();
        ContactsProvider.install();

        long now = System.currentTimeMillis();
        String[][] calls = {{"+420601111111", "60"}, {"+420602222222", "0"}, {"603333333", "125"}};
        for (int i = 0; i < calls.length; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, calls[i][0]);
            call.put(CallLog.Calls.DATE, now - (i + 1) * 3600_000L);
            call.put(CallLog.Calls.DURATION, Long.parseLong(calls[i][1]));
            call.put(CallLog.Calls.TYPE, i == 0 ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Eva Svobodová");
        contact.put(ContactsContract.PhoneLookup.NUMBER, "+420603333333");
        app.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contact);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * While the shown activity finishes after opening another, the other one is shown instead.
     */
    private static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
        }
        // The condition is never true, so this runs the looper for the full three seconds, and
        // each call of follow takes about that long before it returns.
        waitFor(() -> false);
        return activity;
    }

    private static void show(Activity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        File dir = new File("target/launch");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("== " + activity.getClass().getName() + " (" + png.getPath() + ")");
        printTexts(window);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText().toString().replace('\n', ' '));
            } else if (text instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void fill(Activity activity, String input, String text) {
        ((TextInputLayout) activity.findViewById(id(activity, input))).getEditText().setText(text);
    }

    private static boolean shownError(Activity activity) {
        return ((TextInputLayout) activity.findViewById(id(activity, "inputPassword"))).getError() != null;
    }

    /**
     * Lets the app work (its looper and its background requests) until the condition holds, at
     * most three seconds.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
