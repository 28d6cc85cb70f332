/*
 * Turns call broadcasts into the manager's call events. A NEW_OUTGOING_CALL broadcast only saves
 * the dialled number, while PHONE_STATE broadcasts give a state, which onCallStateChanged compares
 * with the previous one to decide which event has happened. The last state, start time, direction
 * and number live in static fields, so they carry over between broadcasts and receiver instances.
 * Numbers are first passed through the event handler's fixPhoneNumber, and each event goes through
 * a protected hook that a subclass can override before it reaches CallWindowManager.
 */
package cz.jalnenia.callinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

public class CallWindowReceiver extends BroadcastReceiver {

    private static int sLastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date sCallStartTime;
    private static boolean sIncoming;
    private static String sSavedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        CallWindowManager windowManager = CallWindowManager.from(context);
        String stateStr;
        String number;
        int state;

        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            sSavedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");

            if (sSavedNumber != null && windowManager != null && windowManager.getCallEventHandler() != null) {
                // Saved here because the later off-hook broadcast may carry no number;
                // onCallStateChanged then reuses this one for the outgoing call.
                sSavedNumber = windowManager.getCallEventHandler().fixPhoneNumber(context, sSavedNumber);
            }

        } else {
            stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (number != null && windowManager != null && windowManager.getCallEventHandler() != null) {
                number = windowManager.getCallEventHandler().fixPhoneNumber(context, number);
            }

            // A missing or unknown state string counts as IDLE.
            state = TelephonyManager.CALL_STATE_IDLE;
            if (stateStr != null) {

                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE))
                    state = TelephonyManager.CALL_STATE_IDLE;
                else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    state = TelephonyManager.CALL_STATE_RINGING;

            }

            // -1 when the extra is absent, which getSIMCardId treats as the default slot.
            int simId = intent.getIntExtra("simId", -1);
            Log.d(getClass().getSimpleName(), "Call receive time: " + System.currentTimeMillis() + ", Sim slot id: " + simId);

            onCallStateChanged(context, state, number, simId);
        }
    }

    /**
     * Repeats of the last state are ignored, but for a ringing one that brings the number.
     * IDLE→RINGING means received; RINGING→OFFHOOK means answered; any other →OFFHOOK means
     * outgoing started; RINGING→IDLE means missed; OFFHOOK→IDLE means ended, incoming or outgoing
     * per sIncoming.
     */
    protected void onCallStateChanged(Context context, int state, String number, int simSlotId) {

        // sLastState starts at IDLE, so an IDLE broadcast before any call is skipped. A ringing
        // repeat that brings the number the first broadcast lacked is handled again.
        if (sLastState == state && !(state == TelephonyManager.CALL_STATE_RINGING && sSavedNumber == null && number != null))
            return;

        // A fresh manager for each change; a null one returns before sLastState is updated, so the
        // next broadcast is compared with the older state.
        CallWindowManager windowManager = CallWindowManager.from(context);
        if (windowManager == null)
            return;

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                sIncoming = true;
                // For incoming calls the start time is first the ring time, which a missed call
                // reports; answering resets it, so an ended incoming call measures from the
                // answer.
                sCallStartTime = new Date();
                sSavedNumber = number;

                onIncomingCallReceived(context, windowManager, sSavedNumber, sCallStartTime, simSlotId);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (sLastState != TelephonyManager.CALL_STATE_RINGING) {
                    sIncoming = false;
                    sCallStartTime = new Date();
                    // Off-hook often comes without a number; the one NEW_OUTGOING_CALL saved stays.
                    if (number != null)
                        sSavedNumber = number;

                    onOutgoingCallStarted(context, windowManager, sSavedNumber, sCallStartTime, simSlotId);
                } else {
                    sIncoming = true;
                    // The start is reset to the moment of answering, replacing the ring time
                    // stored above.
                    sCallStartTime = new Date();

                    onIncomingCallAnswered(context, windowManager, sSavedNumber, sCallStartTime, simSlotId);
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                // Checked before sIncoming, since a call that rang and was never answered also has
                // sIncoming true.
                if (sLastState == TelephonyManager.CALL_STATE_RINGING) {

                    onMissedCall(context, windowManager, sSavedNumber, sCallStartTime, simSlotId);
                } else if (sIncoming) {

                    onIncomingCallEnded(context, windowManager, sSavedNumber, sCallStartTime, new Date(), simSlotId);
                } else {

                    onOutgoingCallEnded(context, windowManager, sSavedNumber, sCallStartTime, new Date(), simSlotId);
                }
                break;
        }

        // Saved only after the event runs, so the checks above still see the previous state.
        sLastState = state;
    }

    protected void onIncomingCallReceived(Context context, CallWindowManager windowManager, String number, Date start, int simSlotId) {

        windowManager.incomingCallReceived(number, start, simSlotId);
    }

    protected void onIncomingCallAnswered(Context context, CallWindowManager windowManager, String number, Date start, int simSlotId) {

        windowManager.incomingCallAnswered(number, start, simSlotId);
    }

    protected void onIncomingCallEnded(Context context, CallWindowManager windowManager, String number, Date start, Date end, int simSlotId) {

        windowManager.incomingCallEnded(number, start, end, simSlotId);
    }

    protected void onOutgoingCallStarted(Context context, CallWindowManager windowManager, String number, Date start, int simSlotId) {

        windowManager.outgoingCallStarted(number, start, simSlotId);
    }

    protected void onOutgoingCallEnded(Context context, CallWindowManager windowManager, String number, Date start, Date end, int simSlotId) {

        windowManager.outgoingCallEnded(number, start, end, simSlotId);
    }

    protected void onMissedCall(Context context, CallWindowManager windowManager, String number, Date start, int simSlotId) {

        windowManager.missedCall(number, start, simSlotId);
    }

    public void register(Context context) {

        if (context == null)
            return;

        // The filter covers only PHONE_STATE, so NEW_OUTGOING_CALL broadcasts are not delivered
        // through this registration.
        IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
        context.registerReceiver(this, filter);
    }
}
