/*
 * Callback contract for phone call events, with separate methods for a call received, answered,
 * ended, started outgoing and missed; each one gets the context, a CallWindowManager, the phone
 * number, the start time and a type string.
 */
package cz.jalnenia.callinfo;

import android.content.Context;

import java.util.Date;

public interface CallEventHandler
{
    String fixPhoneNumber(Context context, String number);

    void onIncomingCallReceived( Context context, CallWindowManager winManager, String phoneNumber, Date start, String type );

    void onIncomingCallAnswered( Context context, CallWindowManager winManager, String phoneNumber, Date start, String type );

    void onIncomingCallEnded( Context context, CallWindowManager winManager, String phoneNumber, Date start, Date end, String type );

    void onOutgoingCallStarted(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type);

    void onOutgoingCallEnded( Context context, CallWindowManager winManager, String phoneNumber, Date start, Date end, String type);

    /**
     * A missed call gets only a start time, unlike the two ended callbacks, which also receive an
     * end time.
     */
    void onMissedCall( Context context, CallWindowManager winManager, String phoneNumber, Date start, String type );

}
