package com.lormelin.callinfo;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lormelin.LormelinApplication;
import com.lormelin.R;
import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.settings.SimSettings;

import cz.jalnenia.apihandler.Request;
import cz.jalnenia.apihandler.SerialRequestSender;
import cz.jalnenia.callinfo.CallEventHandler;
import cz.jalnenia.callinfo.CallInfoDefaultWindowHandler;
import cz.jalnenia.callinfo.CallWindowManager;
import cz.jalnenia.calllog.CallLogManager;

import jalnenia.util.UtilJson;

import java.util.Date;

import org.json.JSONObject;

/**
 * The app's reaction to calls: the call info pop-up while a call rings (and, when the user wants
 * it, while an outgoing one starts), and the upload of each finished or missed call of a SIM whose
 * call log is on. The type argument of the events is the SIM card id.
 */
public class LormelinCallEventHandler implements CallEventHandler {

    private static final int SIM_SLOT_COUNT = 2;

    @Override
    public String fixPhoneNumber(Context context, String number) {
        return LormelinApplication.fixNumberPrefix(context, number);
    }

    @Override
    public void onIncomingCallReceived(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
        showCallInfo(context, winManager, phoneNumber, false);
    }

    @Override
    public void onIncomingCallAnswered(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
    }

    @Override
    public void onIncomingCallEnded(Context context, CallWindowManager winManager, String phoneNumber, Date start, Date end, String type) {
        winManager.closeWindowWithDelay();
        sendCall(context, phoneNumber, start, end, "incoming", type);
    }

    @Override
    public void onOutgoingCallStarted(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
        if (UserManager.getInstance(context).isCallInfoShowOutgoingEnabled()) {
            showCallInfo(context, winManager, phoneNumber, true);
        }
    }

    @Override
    public void onOutgoingCallEnded(Context context, CallWindowManager winManager, String phoneNumber, Date start, Date end, String type) {
        winManager.closeWindowWithDelay();
        sendCall(context, phoneNumber, start, end, "outgoing", type);
    }

    @Override
    public void onMissedCall(Context context, CallWindowManager winManager, String phoneNumber, Date start, String type) {
        winManager.closeWindowWithDelay();
        sendCall(context, phoneNumber, start, start, "missed", type);
    }

    /**
     * Shows the number, the contact name when the user allows it, the firms and the rating icon.
     * A device contact gets no rating when the user turned that off.
     */
    protected void showCallInfo(Context context, CallWindowManager winManager, String phoneNumber, boolean outgoing) {
        UserManager userManager = UserManager.getInstance(context);
        UserInfo userInfo = userManager.getUserInfo();
        NumberRating rating = RatingManager.getInstance(context).getNumberRating(phoneNumber);
        if (userInfo == null || rating == null) {
            return;
        }

        rating.loadDeviceContact(context);
        String name = userManager.isCallInfoDeviceContactsEnabled() ? rating.getContactName() : null;
        boolean showRating = userManager.isRatingEnabled()
                && (rating.getContactName() == null || userManager.isDeviceContactRatingEnabled());
        if (showRating && !rating.isLoaded()) {
            rating.load(userInfo);
        }

        winManager.openWindow(CallInfoDefaultWindowHandler.createCallInfoData(R.mipmap.ic_launcher,
                phoneNumber, outgoing, name,
                showRating ? LormelinWindowHandler.getCallInfoText(context, rating) : null,
                showRating ? rating.getRatingIcon() : 0));
    }

    /**
     * Queues the call for the CRM when call log sending is on and the call's SIM has its call log
     * on since before the call started.
     */
    protected void sendCall(Context context, String phoneNumber, Date start, Date end, String direction, String simCardId) {
        UserManager userManager = UserManager.getInstance(context);
        UserInfo userInfo = userManager.getUserInfo();
        if (userInfo == null || TextUtils.isEmpty(phoneNumber) || !CallLogManager.from(context).callLogEnabled()) {
            return;
        }

        String simSlot = getSimSlot(context, simCardId);
        SimSettings simSettings = SimSettings.getSettings(userManager.getUserPreferences(), simSlot);
        if (simSettings == null || !simSettings.canSendCall(start.getTime())) {
            return;
        }

        JSONObject data = LormelinApplication.getBaseRequestObject(userInfo);
        UtilJson.put(data, "phone", phoneNumber);
        UtilJson.put(data, "start", LormelinApplication.API_DATE_FORMAT.format(start));
        UtilJson.put(data, "end", LormelinApplication.API_DATE_FORMAT.format(end));
        UtilJson.put(data, "duration", (end.getTime() - start.getTime()) / 1000);
        UtilJson.put(data, "direction", direction);
        UtilJson.put(data, "sim", simSlot);
        SerialRequestSender.getInstance(context).submit(LormelinApplication.API_URL + "/addCallLog", data, Request.Method.POST);
    }

    /**
     * The slot ("0" or "1") of the SIM with the given card id; the first slot when none matches.
     */
    protected String getSimSlot(Context context, String simCardId) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        for (int slot = 0; simCardId != null && slot < SIM_SLOT_COUNT; slot++) {
            try {
                if (simCardId.equals(manager.getDeviceId(slot))) {
                    return String.valueOf(slot);
                }
            } catch (Exception e) {
                break;
            }
        }
        return "0";
    }
}
