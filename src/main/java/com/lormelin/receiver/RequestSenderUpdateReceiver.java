/*
 * Forwards network state changes to the shared SerialRequestSender. Every change is reported
 * through connectionChanged. When the device is connected, the sender is also told to send, so it
 * can send once connectivity returns.
 */
package com.lormelin.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.jalnenia.apihandler.SerialRequestSender;

import jalnenia.util.net.ConnectionStateReciever;

public class RequestSenderUpdateReceiver extends ConnectionStateReciever {

    /**
     * Set request sender state according network state.
     *
     * @param context
     * @param intent
     * @param isConnected
     */
    @Override
    public void onStateChange(Context context, Intent intent, boolean isConnected) {

        Log.d("testApp-ifConnectionChg", "Connection changed trigger");
        SerialRequestSender.getInstance(context).connectionChanged();

        if(isConnected)
            SerialRequestSender.getInstance(context).send();
    }
}
