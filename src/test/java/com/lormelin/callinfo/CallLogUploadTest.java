package com.lormelin.callinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lormelin.AppTestBase;
import com.lormelin.DashboardActivity;
import com.lormelin.LormelinApplication;
import com.lormelin.api.user.UserManager;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.callinfo.CallWindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

/**
 * Each finished or missed call of a SIM whose call log is on goes to the CRM.
 */
public class CallLogUploadTest extends AppTestBase {

    private static final String NUMBER = "+420602222222";

    @Before
    public void secondSimSendsItsCalls() {
        storeSignedInUser(System.currentTimeMillis());
        grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        ShadowSettings.setCanDrawOverlays(true);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId(0, "imei-1");
        shadowOf(telephony).setDeviceId(1, "imei-2");

        SimSettings sim = SimSettings.getSettings(UserManager.getInstance(app).getUserPreferences(), "1");
        sim.setCallLogEnabled(true);
        sim.setLastTimeEnabled(System.currentTimeMillis() - 60_000);
        sim.save();
        launch(DashboardActivity.class);
        LormelinApplication.enableCallLogSending(app, true);
    }

    private void call(int slot, String... states) {
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER)
                    .putExtra("simId", slot));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void finishedCallOfTheSimIsSent() throws Exception {
        call(1, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);

        waitFor("uploaded call", () -> crm.calls().size() == 1);
        JSONObject sent = crm.calls().get(0);
        assertEquals(NUMBER, sent.getString("phone"));
        assertEquals("incoming", sent.getString("direction"));
        assertEquals("1", sent.getString("sim"));
        assertEquals(EMAIL, sent.getString("login"));
        assertTrue(sent.has("start") && sent.has("end") && sent.has("duration"));
    }

    @Test
    public void callsOfOtherSimOrWithSendingOffStayHome() {
        call(0, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        LormelinApplication.enableCallLogSending(app, false);
        call(1, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        LormelinApplication.enableCallLogSending(app, true);
        call(1, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);

        waitFor("the one missed call", () -> crm.calls().size() == 1);
        assertEquals("missed", crm.calls().get(0).optString("direction"));
        assertEquals("1", crm.calls().get(0).optString("sim"));
    }

    @Test
    public void callsAreSentWithCallInfoOffAndNoPopupShows() {
        CallWindowManager.from(app).setEnabled(false);
        shadowOf(app).clearStartedServices();

        call(1, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);

        waitFor("missed call", () -> crm.calls().size() == 1);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
