package com.lormelin.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormelin.AppTestBase;
import com.lormelin.DashboardActivity;
import com.lormelin.R;
import com.lormelin.api.user.UserManager;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.callinfo.CallWindowManager;
import cz.jalnenia.calllog.CallLogManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The second tab of the dashboard.
 */
public class SettingsFragmentTest extends AppTestBase {

    private DashboardActivity dashboard;
    private View settings;

    private void openSettings() {
        ShadowSettings.setCanDrawOverlays(true);
        dashboard = launch(DashboardActivity.class);
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        settings = ((SettingsFragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
    }

    private CompoundButton button(int id) {
        return (CompoundButton) settings.findViewById(id);
    }

    /**
     * Two active SIM cards, both readable by the app.
     */
    private void twoSims() {
        grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
    }

    /**
     * The call log switch of the SIM in the slot.
     */
    private CompoundButton simSwitch(int slot) {
        ViewGroup container = (ViewGroup) settings.findViewById(R.id.container);
        ViewGroup sim = (ViewGroup) container.getChildAt(container.getChildCount() - 2 + slot);
        return (CompoundButton) sim.findViewById(R.id.appSwitch);
    }

    @Test
    public void switchesStoreTheirValuesAndShowThemAgain() {
        storeSignedInUser(System.currentTimeMillis());
        openSettings();
        UserManager userManager = UserManager.getInstance(app);
        assertTrue(button(R.id.callInfoSwitch).isChecked());

        button(R.id.callInfoSwitch).setChecked(false);
        button(R.id.numberRatingSwitch).setChecked(false);
        button(R.id.ratingCommentSwitch).setChecked(false);
        button(R.id.onBootStartSwitch).setChecked(false);
        button(R.id.callInfoShowOutgoingSwitch).setChecked(false);

        assertFalse(userManager.isCallInfoEnabled());
        assertFalse(CallWindowManager.from(app).isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.callInfoSettings).getVisibility());
        assertFalse(userManager.isRatingEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.ratingSettings).getVisibility());
        assertFalse(userManager.isRatingCommentEnabled());
        assertFalse(userManager.isOnBootStartEnabled());
        assertFalse(userManager.isCallInfoShowOutgoingEnabled());

        openSettings();
        assertFalse(button(R.id.numberRatingSwitch).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.ratingSettings).getVisibility());
        assertFalse(button(R.id.onBootStartSwitch).isChecked());
        assertTrue(button(R.id.ratingTopicsSwitch).isChecked());
    }

    @Test
    public void countryAndPrefixFromThePickerAreStored() {
        storeSignedInUser(System.currentTimeMillis());
        openSettings();

        settings.findViewById(R.id.Country).performClick();
        pickCountry(dashboard, "(+421)");

        assertEquals("+421", ((TextView) settings.findViewById(R.id.Prefix)).getText().toString());
        UserManager userManager = UserManager.getInstance(app);
        assertEquals("SK", userManager.getCountryIso());
        assertEquals("+421", userManager.getCountryPrefix());
        assertEquals(userManager.getCountrySelected(), ((TextView) settings.findViewById(R.id.SelectedCountry)).getText().toString());
    }

    @Test
    public void simCallLogIsRefusedWhileTheCrmSaysMonitoringIsOff() {
        storeSignedInUser(System.currentTimeMillis());
        twoSims();
        openSettings();
        waitFor("SIM rows", () -> settings.findViewById(R.id.appSwitch) != null);
        ViewGroup container = (ViewGroup) settings.findViewById(R.id.container);
        assertEquals(app.getString(R.string.settings_sim) + " 2",
                ((TextView) container.getChildAt(container.getChildCount() - 1).findViewById(R.id.title)).getText().toString());

        simSwitch(0).setChecked(true);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(simSwitch(0).isChecked());
        SimSettings stored = SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "0");
        assertFalse(stored.isCallLogEnabled());
        assertFalse(CallLogManager.from(app).callLogEnabled());
    }

    /**
     * Two SIMs, and the settings shown once a refresh has brought the CRM's call monitoring.
     */
    private void openTwoSimSettingsWithMonitoring() {
        crm.user(EMAIL).monitoring = true;
        storeSignedInUser(0);
        twoSims();
        openSettings();
        waitFor("monitoring", () -> UserManager.getInstance(app).getUserInfo().callMonitoring() && settings.findViewById(R.id.appSwitch) != null);
    }

    @Test
    public void simCallLogOnStartsNotificationAndSending() {
        openTwoSimSettingsWithMonitoring();

        simSwitch(1).setChecked(true);

        assertTrue(simSwitch(1).isChecked());
        assertTrue(SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "1").isCallLogEnabled());
        assertFalse(SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "0").isCallLogEnabled());
        assertTrue(CallLogManager.from(app).callLogEnabled());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        waitFor("status sent", () -> Boolean.TRUE.equals(crm.user(EMAIL).callLogEnabled));

        // Both SIM rows use the same switch id; recreating the screen once the permission requests
        // are done leaves each slot its own value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mControllers.get(0).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "0").isCallLogEnabled());
    }

    @Test
    public void acceptedTrialTurnsTheSimCallLogsOn() {
        openTwoSimSettingsWithMonitoring();

        SettingsFragment.setDemoActivate(true);
        ((ViewPager) dashboard.findViewById(R.id.pager)).setCurrentItem(0);

        assertTrue(simSwitch(0).isChecked());
        assertTrue(simSwitch(1).isChecked());
        assertTrue(SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "0").isCallLogEnabled());
        assertTrue(CallLogManager.from(app).callLogEnabled());
    }

    @Test
    public void trialAcceptedBeforeTheSettingsOpenTurnsTheSimCallLogsOn() {
        storeSignedInUser(System.currentTimeMillis()).setCallMonitoring(true);
        twoSims();
        SettingsFragment.setDemoActivate(true);
        openSettings();
        waitFor("SIM rows", () -> settings.findViewById(R.id.appSwitch) != null);

        assertTrue(simSwitch(0).isChecked());
        assertTrue(SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "1").isCallLogEnabled());
    }
}
