package jalnenia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

/**
 * General view, intent and broadcast helpers.
 */
public final class Util {

    private Util() {
    }

    public static void showView(View view, boolean show) {
        showView(view, show, false);
    }

    /**
     * A hidden view is GONE, or INVISIBLE when it keeps its space. A null view is ignored.
     */
    public static void showView(View view, boolean show, boolean keepSpace) {
        if (view == null) {
            return;
        }
        view.setVisibility(show ? View.VISIBLE : (keepSpace ? View.INVISIBLE : View.GONE));
    }

    /**
     * Groups the digits by three, keeping a leading plus, e.g. "+420603123456" gives
     * "+420 603 123 456". Anything that is not a plain number is returned unchanged.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null || !number.matches("^\\+?\\d+$")) {
            return number;
        }

        StringBuilder formatted = new StringBuilder();
        int start = number.startsWith("+") ? 1 : 0;
        formatted.append(number, 0, start);
        for (int i = start; i < number.length(); i++) {
            if (i > start && (i - start) % 3 == 0) {
                formatted.append(' ');
            }
            formatted.append(number.charAt(i));
        }
        return formatted.toString();
    }

    /**
     * Places the call at once; the caller must hold CALL_PHONE.
     */
    public static void makeCall(Context context, String phoneNumber) {
        if (context == null || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        startActivity(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }

    public static void openUrlLink(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Lets the user pick an e-mail app for a message with the given recipients, subject, text and
     * an optional attachment.
     */
    public static void createEmail(Context context, String[] recipients, String subject, String text, Uri attachment, String chooserTitle) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, recipients)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Outside an activity the intent starts a new task. A missing target app is only logged.
     */
    private static void startActivity(Context context, Intent intent) {
        if (UtilContext.getContextActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(Util.class.getSimpleName(), "Failed to start " + intent + ": " + e);
        }
    }

    /**
     * False when nothing was registered: no context, no receiver or no action.
     */
    public static boolean registerLocalReciever(Context context, BroadcastReceiver receiver, String... actions) {
        if (context == null || receiver == null || actions == null || actions.length == 0) {
            return false;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return true;
    }

    public static boolean unregisterLocalReciever(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return false;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return true;
    }
}
