package cz.jalnenia.callinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lormelin.AppTestBase;
import com.lormelin.callinfo.LormelinCallEventHandler;
import com.lormelin.callinfo.LormelinWindowHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * How phone states become call events, and which handlers the manager builds.
 */
public class CallWindowReceiverTest extends AppTestBase {

    /**
     * Writes down the events it gets.
     */
    public static class RecordingHandler implements CallEventHandler {
        static final List<String> EVENTS = new ArrayList<>();

        @Override
        public String fixPhoneNumber(Context context, String number) {
            return number;
        }

        @Override
        public void onIncomingCallReceived(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
            EVENTS.add("received " + phoneNumber);
        }

        @Override
        public void onIncomingCallAnswered(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
            EVENTS.add("answered " + phoneNumber);
        }

        @Override
        public void onIncomingCallEnded(Context context, CallWindowManager winManager, String phoneNumber, Date start, Date end, String type) {
            EVENTS.add("incoming ended " + phoneNumber);
        }

        @Override
        public void onOutgoingCallStarted(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
            EVENTS.add("outgoing started " + phoneNumber);
        }

        @Override
        public void onOutgoingCallEnded(Context context, CallWindowManager winManager, String phoneNumber, Date start, Date end, String type) {
            EVENTS.add("outgoing ended " + phoneNumber);
        }

        @Override
        public void onMissedCall(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
            EVENTS.add("missed " + phoneNumber);
        }
    }

    private CallWindowManager manager;

    @Before
    public void recordEvents() {
        grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RecordingHandler.EVENTS.clear();
        manager = CallWindowManager.from(app);
    }

    private void states(String... states) {
        for (String state : states) {
            new CallWindowReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "123"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stateChangesBecomeCallEvents() {
        manager.setCallEventHandlerClass(RecordingHandler.class);
        manager.setEnabled(true);

        states(TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);

        assertEquals(List.of("received 123", "answered 123", "incoming ended 123",
                "outgoing started 123", "outgoing ended 123", "received 123", "missed 123"), RecordingHandler.EVENTS);
    }

    @Test
    public void outgoingCallKeepsTheDialledNumber() {
        manager.setCallEventHandlerClass(RecordingHandler.class);
        manager.setEnabled(true);

        new CallWindowReceiver().onReceive(app, new Intent("android.intent.action.NEW_OUTGOING_CALL")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "601111111"));
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            new CallWindowReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("outgoing started 601111111", "outgoing ended 601111111"), RecordingHandler.EVENTS);
    }

    @Test
    public void ringingRepeatedWithItsNumberGivesTheNumber() {
        manager.setCallEventHandlerClass(RecordingHandler.class);
        manager.setEnabled(true);

        // from Android 9 the ringing state comes twice, and the one without the number may come first
        new CallWindowReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        states(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);

        assertEquals(List.of("received null", "received 123", "missed 123"), RecordingHandler.EVENTS);
    }

    @Test
    public void disabledCallInfoGetsOnlyEndedAndMissedCalls() {
        manager.setCallEventHandlerClass(RecordingHandler.class);
        manager.setEnabled(false);

        states(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);

        assertEquals(List.of("missed 123", "incoming ended 123", "outgoing ended 123"), RecordingHandler.EVENTS);
    }

    @Test
    public void handlersAreTheClassesStoredInPreferences() {
        assertEquals(LormelinCallEventHandler.class, manager.getCallEventHandlerClass());
        assertTrue(manager.getWindowHandler() instanceof LormelinWindowHandler);

        app.getSharedPreferences(CallWindowManager.class.getName() + ".PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString(CallEventHandler.class.getName(), String.class.getName())
                .putString(WindowHandler.class.getName(), "no.such.Handler")
                .commit();
        CallWindowManager changed = CallWindowManager.from(app);
        assertNull(changed.getCallEventHandler());
        assertNull(changed.getWindowHandlerClass());
    }
}
