/*
 * A non-cancelable, indeterminate progress dialog that closes when ACTION_DISMISS_LOADING is sent
 * through the local broadcast manager. The constructor stores that action as a dismiss action, so
 * DialogBase.onCreate registers the receiver for it. dismissDefault sends the broadcast, which
 * closes any loading dialog whose receiver is registered with that context's manager.
 */
package jalnenia.util.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

public class LoadingDialog extends DialogBase {
    /**
     * There is no separator, so the action is the class name followed directly by the suffix, e.g.
     * jalnenia.util.dialog.LoadingDialogACTION_DISMISS_LOADING.
     */
    public static final String ACTION_DISMISS_LOADING = LoadingDialog.class.getName() + "ACTION_DISMISS_LOADING";


    public LoadingDialog() {
        // This runs before the fragment is added, so put attaches a new argument Bundle holding
        // the action.
        setCancelable(false);
        setDismissActions(ACTION_DISMISS_LOADING);
    }


    public void show(FragmentManager fragmentManager) { show(fragmentManager, "loadingDialog"); }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window takes its theme from the stored "theme" argument or from the fragment's
        // default.
        ProgressDialog dialog = new ProgressDialog(getContext(), getTheme());

        dialog.setTitle(getTitle());
        dialog.setIndeterminate(true);
        dialog.setCancelable(isCancelable());

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver here, and DialogBase.onDestroy then unregisters it a second
        // time.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDismissReceiver);
        super.onDestroy();
    }




    public CharSequence getTitle() { return getText("title", null); }
    public LoadingDialog setTitle(CharSequence title) { put("title", title); return this; }
    /**
     * The id is stored as an Integer and resolved to text by getText when the dialog is built.
     */
    public LoadingDialog setTitle(@StringRes int title) { put("title", title); return this; }


    public static void dismissDefault(Context context) {
        // A null context sends nothing.
        if (context == null) return;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(new Intent(ACTION_DISMISS_LOADING));
    }
}
