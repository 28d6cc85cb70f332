/*
 * Checks UtilContext under Robolectric in two ways: how permission requests reach a
 * PermissionListener, and how an Activity is found behind a Context. The first test queues three
 * requests and then advances the main looper in steps to see when each answer arrives. The second
 * test starts an intent for a result through nested wrappers, and also starts one plainly from the
 * application context.
 */
package jalnenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.gun0912.tedpermission.PermissionListener;
import com.lormelin.AppTestBase;
import com.lormelin.LoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UtilContextTest extends AppTestBase {

    /**
     * Holds one entry per callback in the order the callbacks ran, so the assertions can check
     * both the outcome and the sequence.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Tags each outcome with the given name. A denial appends the list's toString, e.g. "calls
     * denied [android.permission.CALL_PHONE]".
     */
    private PermissionListener record(String name) {
        return new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                results.add(name + " granted");
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                results.add(name + " denied " + deniedPermissions);
            }
        };
    }

    @Test
    public void permissionRequestsAreAnsweredOneAfterAnother() {
        // Only READ_CONTACTS is granted, so any request that includes CALL_PHONE ends in a denial
        // listing just that permission.
        grantPermissions(Manifest.permission.READ_CONTACTS);

        UtilContext.requestPermissions(app, null, record("contacts"), Manifest.permission.READ_CONTACTS);
        UtilContext.requestPermissions(app, "Needed", record("calls"), Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        UtilContext.requestPermissions(null, null, record("none"), Manifest.permission.CALL_PHONE);
        // Right after the three calls only the first answer is present, so the second and third
        // requests wait their turn instead of being answered at once.
        assertEquals(List.of("contacts granted"), results);

        // 300 ms of main-looper time releases the second answer, and another 300 ms releases the
        // third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("calls denied [" + Manifest.permission.CALL_PHONE + "]", results.get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Three entries, so even the request with a null context gets an answer.
        assertEquals(3, results.size());
    }

    @Test
    public void activityIsFoundThroughWrappersAndStartsForResult() {
        Activity activity = launch(LoginActivity.class);
        ContextWrapper wrapper = new ContextWrapper(new ContextWrapper(activity));
        // The lookup unwraps both ContextWrapper layers to reach the activity, while the
        // application context yields null.
        assertSame(activity, UtilContext.getContextActivity(wrapper));
        assertNull(UtilContext.getContextActivity(app));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        UtilContext.startActivityForResult(wrapper, intent, 7, null);
        // Through the wrapper the start goes to the activity, which records request code 7.
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Without an activity the intent is started plainly, which from a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK. addFlags returns the same Intent, so assertSame compares
        // against that object.
        UtilContext.startActivityForResult(app, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 8, null);
        assertSame(intent, shadowOf(app).getNextStartedActivity());
    }
}
