package com.lormelin.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormelin.AppTestBase;
import com.lormelin.LormelinApplication;

import org.junit.Test;

public class SimSettingsTest extends AppTestBase {

    @Test
    public void onlyCallsStartedSinceTheCallLogWasTurnedOnAreSent() {
        SimSettings sim = SimSettings.getSettings(LormelinApplication.getPreferences(app, "user"), "0");
        long now = System.currentTimeMillis();
        assertFalse(sim.canSendCall(now + 1000));

        sim.setCallLogEnabled(true);
        long enabled = sim.getLastTimeEnabled();
        assertTrue(sim.canSendCall(enabled));
        assertFalse(sim.canSendCall(enabled - 1));

        sim.setCallLogEnabled(false);
        assertFalse(sim.canSendCall(enabled + 1000));
        sim.setCallLogEnabled(true);
        sim.save();
        assertTrue(SimSettings.getSettings(LormelinApplication.getPreferences(app, "user"), "0").canSendCall(sim.getLastTimeEnabled()));
    }
}
