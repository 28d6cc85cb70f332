package com.lormelin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.lormelin.AppTestBase;
import com.lormelin.LormelinApplication;
import com.lormelin.api.user.UserManager;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.calllog.CallLogManager;

import org.junit.Test;

public class BootReceiverTest extends AppTestBase {

    private void boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootWithUserRefreshesItAndResumesCallLogSending() {
        storeSignedInUser(System.currentTimeMillis());
        LormelinApplication.enableCallLogSending(app, true);

        boot();

        waitFor("user refresh", () -> crm.requests().contains("/hasCallMonitoring"));
        assertTrue(SimSettings.notificationRunning);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertTrue(CallLogManager.from(app).callLogEnabled());
    }

    @Test
    public void bootWithoutUserOrWithBootStartOffStartsNothing() {
        boot();
        storeSignedInUser(System.currentTimeMillis());
        UserManager.getInstance(app).setOnBootStartEnabled(false);
        LormelinApplication.enableCallLogSending(app, true);
        boot();

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(crm.requests().isEmpty());
        assertFalse(SimSettings.notificationRunning);
    }
}
