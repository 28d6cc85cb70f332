/*
 * Drives the dashboard through its menu, its resume-time user refresh and the ping receiver,
 * checking preferences, the UserManager singleton, the started intents and the requests the CRM
 * server records. Each test first stores the demo user with a last update of now, counted as
 * fresh, or 0, counted as stale. Server answers arrive on the main looper, so a test either waits
 * for a condition with waitFor, or runs awaitServerTasks and then idles the looper before it
 * asserts.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.lormelin.api.user.UserManager;
import com.lormelin.fragment.SettingsFragment;
import com.lormelin.receiver.PingReceiver;

import cz.jalnenia.callinfo.CallWindowManager;
import cz.jalnenia.calllog.CallLogManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * Sign out, the refresh of a stale user with the trial dialogs that follow it, and the ping.
 */
public class DashboardAccountTest extends AppTestBase {

    private UserManager userManager;

    @Before
    public void overlayAllowed() {
        // Overlay drawing is reported as permitted for every test in this class.
        ShadowSettings.setCanDrawOverlays(true);
        userManager = UserManager.getInstance(app);
    }

    private DashboardActivity openDashboard() {
        return launch(DashboardActivity.class);
    }

    @Test
    public void signOutForgetsUserAndOpensSignIn() {
        storeSignedInUser(System.currentTimeMillis());
        DashboardActivity dashboard = openDashboard();
        // Turned on only after launch, so the later assertion shows that sign-out switches
        // call-log sending off, not that it was never on.
        LormelinApplication.enableCallLogSending(app, true);

        shadowOf(dashboard).clickMenuItem(R.id.logout);

        assertNull(userManager.getUserInfo());
        assertNull(LormelinApplication.getPreferences(app, null).getString("user", null));
        assertFalse(CallWindowManager.from(app).isEnabled());
        assertFalse(CallLogManager.from(app).callLogEnabled());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Both flags are masked out of the intent's flags, so the sign-in screen must start as a
        // fresh task while any other flags stay allowed.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clearTask, next.getFlags() & clearTask);
    }

    @Test
    public void debugLogGoesByMailAndLinksOpen() throws Exception {
        storeSignedInUser(System.currentTimeMillis());
        DashboardActivity dashboard = openDashboard();

        shadowOf(dashboard).clickMenuItem(R.id.sendDebugLog);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attachment Uri's path is opened as a plain file, so the stream must point straight
        // at the log file, which already holds lines logged at app start.
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Application started"));

        shadowOf(dashboard).clickMenuItem(R.id.privacyPolicy);
        // Read from the application's shadow, not the activity's, so the link is expected to start
        // through the application context.
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://call.service.example/ochrana-informaci", policy.getDataString());
        shadowOf(dashboard).clickMenuItem(R.id.termsAndConditions);
        assertEquals("http://call.service.example/vseobecne-obchodni-podminky/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void freshUserIsNotRefreshed() {
        storeSignedInUser(System.currentTimeMillis());
        openDashboard();

        // The call-type request marks the dashboard's start-up requests as sent; by then a refresh
        // of this fresh user would have begun with /checkToken.
        waitFor("call types", () -> crm.requests().contains("/getPhoneSearchCallTypeList"));
        assertFalse(crm.requests().contains("/checkToken"));
    }

    @Test
    public void signOutDuringRefreshStaysSignedOut() throws Exception {
        storeSignedInUser(System.currentTimeMillis());
        DashboardActivity dashboard = openDashboard();
        // as a resume does for a stale user; the answer then waits on the main looper
        userManager.updateUser();
        awaitServerTasks();

        // Sign-out runs after the refresh answer is queued but before it is handled; idling then
        // hands that late answer over, and the user must stay forgotten.
        shadowOf(dashboard).clickMenuItem(R.id.logout);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(userManager.getUserInfo());
        assertNull(LormelinApplication.getPreferences(app, null).getString("user", null));
    }

    @Test
    public void staleUserGetsNewTokenOnResume() {
        storeSignedInUser(0);
        // The stored token-1 no longer matches the server's, so the refresh has to ask for a new
        // token.
        crm.user(EMAIL).token = "token-of-another-session";
        openDashboard();

        // The stored last update was 0, so any positive value shows the refresh has finished.
        waitFor("refresh", () -> userManager.getUserInfo().getLastUpdate() > 0);
        assertTrue(crm.requests().containsAll(List.of("/checkToken", "/getNewToken", "/hasCallMonitoring")));
        assertEquals(crm.user(EMAIL).token, userManager.getUserInfo().getToken());
    }

    /**
     * A stale user makes the resume refresh; which dialog appears depends on the demo state each
     * caller sets before this.
     */
    private AlertDialog refreshShowsDialog() {
        storeSignedInUser(0);
        openDashboard();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void trialIsOfferedUntilAccepted() {
        crm.user(EMAIL).trial = "1";
        AlertDialog dialog = refreshShowsDialog();

        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.demo_activate_dialog_text_part1)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(userManager.hasBeenDemoActivateDialogSeen());
        assertTrue(userManager.getLastDemoPermission());
    }

    @Test
    public void endedTrialShowsExpiredDialogAndSetsMonthlyDate() {
        userManager.setLastDemoPermission(true);
        AlertDialog dialog = refreshShowsDialog();

        assertEquals(app.getString(R.string.demo_expired), shadowOf(dialog).getTitle().toString());
        assertFalse(userManager.getLastDemoPermission());
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // The next demo date is set during the refresh, a little before this calendar is read,
        // hence the 60 000 ms tolerance around one month from now.
        assertEquals(nextMonth.getTimeInMillis(), userManager.getNextDemoDate(), 60_000);
    }

    @Test
    public void passedMonthlyDateShowsReminderAndMovesIt() {
        // One second in the past, so the date has already passed when the refresh checks it.
        userManager.setNextDemoDate(System.currentTimeMillis() - 1000);
        AlertDialog dialog = refreshShowsDialog();

        assertEquals(app.getString(R.string.monthly_dialog_text), shadowOf(dialog).getMessage().toString());
        assertTrue(userManager.getNextDemoDate() > System.currentTimeMillis());
    }

    @Test
    public void pingPostsUserAndSchedulesNextInHalfAnHour() {
        storeSignedInUser(System.currentTimeMillis());
        long now = SystemClock.elapsedRealtime();

        new PingReceiver().onReceive(app, new Intent(app, PingReceiver.class));

        waitFor("ping", () -> crm.user(EMAIL).pings == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // An exact match needs the alarm set from the clock as it stood before waitFor, whose
        // idleFor steps move the looper clock by 100 ms; INTERVAL_HALF_HOUR is 1 800 000 ms.
        assertEquals(now + AlarmManager.INTERVAL_HALF_HOUR, alarm.getTriggerAtMs());
        // The alarm fires PingReceiver again, so pings repeat.
        assertEquals(PingReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
