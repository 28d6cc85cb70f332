/*
 * Drives the call pop-up end to end through phone-state broadcasts. The @Before step stores a
 * signed-in user, grants the phone-state and contacts permissions, allows overlays and adds a
 * contact for the number. It also opens the dashboard, sets a 200 ms auto-close delay and clears
 * the recorded service starts. Each test broadcasts call states; runPopup then builds the
 * CallWindowService the app asked for and returns its first window view. The tests cover the
 * details shown, closing after the call with the window position kept, a second call outliving the
 * first one's close, the outgoing-call setting and a fresh UserManager.
 */
package com.lormelin.callinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormelin.AppTestBase;
import com.lormelin.DashboardActivity;
import com.lormelin.R;
import com.lormelin.RateActivity;
import com.lormelin.api.user.UserManager;

import cz.jalnenia.callinfo.CallWindowManager;
import cz.jalnenia.callinfo.CallWindowService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * The pop-up over other apps while a call rings, from the phone-state broadcast on.
 */
public class CallInfoPopupTest extends AppTestBase {

    private static final String NUMBER = "+420601111111";

    /**
     * Holds the service of the latest pop-up, so tests can read its foreground notification, its
     * stop state, or destroy it.
     */
    private ServiceController<CallWindowService> popup;

    @Before
    public void signedInWithCallInfo() {
        storeSignedInUser(System.currentTimeMillis());
        grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
        insertContact("Jan Novák", NUMBER);
        launch(DashboardActivity.class);
        // The short delay lets a close happen within a test; the 600 ms sleep further down is
        // three times this value.
        CallWindowManager.from(app).setWindowAutoCloseDelay(200);
        // Drops any service start caused during setup, so the next started service seen is the one
        // a phone-state broadcast causes.
        shadowOf(app).clearStartedServices();
    }

    private void phoneState(String state) {
        phoneState(state, NUMBER);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Idling the main looper delivers the broadcast and runs what its receivers post before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host runs the service that the app started, and forgets the stops that came before.
     */
    private View runPopup() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallWindowService.class.getName(), started.getComponent().getClassName());
        // The service is built from the exact intent the app sent, then created and given one
        // start command with flags 0 and start id 1.
        popup = Robolectric.buildService(CallWindowService.class, started).create().startCommand(0, 1);
        // The loop body is empty: each call removes one recorded stop until none remain.
        while (shadowOf(app).getNextStoppedService() != null) {
            continue;
        }
        // The first view in getViewArray is taken to be the pop-up window.
        return popup.get().getViewArray().get(0);
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void ringingCallShowsNumberContactFirmsAndRating() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        View window = runPopup();
        Notification foreground = shadowOf(popup.get()).getLastForegroundNotification();
        // The foreground notification must point to a channel that was actually created, since
        // Android 8 and later require a created channel for a notification.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()));
        assertNotNull(foreground.getSmallIcon());

        // The title is the incoming format string filled with the number, and the name comes from
        // the contact inserted during setup.
        assertEquals(app.getString(R.string.call_info_popup_incoming, NUMBER), text(window, R.id.title));
        assertEquals("Jan Novák", text(window, R.id.name));
        // The firm name only appears after the rating has loaded, so it is waited for rather than
        // checked at once.
        waitFor("rating", () -> text(window, R.id.callInfo).equals("Alfa Telekom s.r.o."));
        assertEquals(R.mipmap.icon_rating_usefull,
                shadowOf(((ImageView) window.findViewById(R.id.ratingIcon)).getDrawable()).getCreatedFromResId());

        window.findViewById(R.id.buttonRating).performClick();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(NUMBER, rate.getStringExtra(RateActivity.EXTRA_PHONE_NUMBER));
        // The rating button opens RateActivity for the number, and the service then stops itself.
        assertTrue(shadowOf(popup.get()).isStoppedBySelf());
    }

    @Test
    public void popupClosesAfterTheCallAndKeepsItsPlace() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        View window = runPopup();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Moving the window to 40,120 stands for a user drag; the next call's pop-up must open at
        // the same place.
        params.x = 40;
        params.y = 120;

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        Intent[] stopped = new Intent[1];
        // The close comes from the auto-close delay, so the stopped service is polled; the
        // one-element array lets the lambda hand the intent out, since it cannot assign a local
        // variable.
        waitFor("close", () -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(CallWindowService.class.getName(), stopped[0].getComponent().getClassName());
        // Destroying the first service makes the next runPopup build a fresh one, which must
        // restore the saved position on its own.
        popup.destroy();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        WindowManager.LayoutParams next = (WindowManager.LayoutParams) runPopup().getLayoutParams();
        assertEquals(40, next.x);
        assertEquals(120, next.y);
    }

    @Test
    public void nextCallsPopupOutlivesTheCloseOfTheLastOne() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        runPopup();
        // The call ends and a new one rings before the first pop-up's close delay has run out.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        runPopup();

        // longer than the close delay of the missed call
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        // The first call's close timer has fired during the sleep, yet no stop was recorded, so it
        // did not end the service showing the second call.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void outgoingCallShowsOnlyWhenAllowed() {
        // With outgoing display off, going off-hook starts no service at all.
        UserManager.getInstance(app).setCallInfoShowOutgoingEnabled(false);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        UserManager.getInstance(app).setCallInfoShowOutgoingEnabled(true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // With the setting on, the same off-hook state opens the pop-up with the outgoing title.
        assertEquals(app.getString(R.string.call_info_popup_outgoing, NUMBER), text(runPopup(), R.id.title));
    }

    @Test
    public void firstCallOfANewProcessUsesTheStoredSettings() throws Exception {
        UserManager.getInstance(app).setCountry("+420", "Czechia", "CZ");
        // Clearing sInstance makes the next UserManager.getInstance build a new instance, as in a
        // new process, which must read the country stored just before.
        setStatic(UserManager.class, "sInstance", null);

        // The number arrives without a prefix and with spaces, so "601 111 111" must become
        // "+420601111111" from the stored prefix for the title to match.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "601 111 111");
        View window = runPopup();
        assertEquals(app.getString(R.string.call_info_popup_outgoing, NUMBER), text(window, R.id.title));
        waitFor("firms", () -> text(window, R.id.callInfo).equals("Alfa Telekom s.r.o."));
    }
}
