/*
 * A dialog fragment base that keeps all its settings in the fragment's argument Bundle, so they
 * are restored with the fragment. onCreate registers mDismissReceiver for the actions stored under
 * "dismissActions", and onDestroy unregisters it by calling registerDismissActions with no
 * actions. onCreateView asks createDialogView for a content view. When that view is null, no view
 * is built; otherwise it is placed inside a FrameLayout painted with the stored background color.
 * When the dialog is cancelable, a tap on that frame dismisses it. Theme, background color and
 * dismiss actions are stored through the typed put overloads and read back through the matching
 * getters.
 */
package jalnenia.util.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogBase<VIEW extends View> extends DialogFragment {
    /**
     * This is set only after onCreateView succeeds, so setBackgroundColor can repaint an existing
     * view and otherwise only stores the color.
     */
    private FrameLayout mDialogContainer = null;

    private VIEW mView = null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerDismissActions(getDismissActions());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout container_view = new FrameLayout(getContext());
        // A tap on the frame around the content closes the dialog, but only for a cancelable
        // dialog.
        if (isCancelable()) {
            container_view.setOnClickListener(new DismissClickListener());
        }

        mView = createDialogView(inflater, container_view, savedInstanceState);
        if (mView == null) return null;

        // Setting a click listener, even a null one, makes the content clickable. Its taps are
        // then consumed and do not reach the frame's dismiss listener.
        mView.setOnClickListener(null);
        mDialogContainer = container_view;
        container_view.setBackgroundColor(getBackgroundColor());
        container_view.addView(mView);

        return container_view;
    }

    @Override
    public void onDestroy() {
        // Called with no arguments, so actions is an empty array and the receiver is unregistered.
        registerDismissActions();
        super.onDestroy();
    }


    @Override
    public void dismiss() {
        // A host that has saved its state still loses the dialog, else it shows again on return
        // and no later dismiss closes it. Other failures are logged instead of thrown.
        try {
            super.dismissAllowingStateLoss();
        } catch (Throwable err) {
            Log.w(getClass().getSimpleName(), "Failed to dismiss dialog: " + err);
        }
    }

    /**
     * The default returns null, so onCreateView builds no view and only the window from
     * onCreateDialog is shown.
     */
    protected VIEW createDialogView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    protected final BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any of the registered actions closes the dialog, and dismiss already logs its
                // own failures.
                dismiss();
            } catch (Throwable err) {
                Log.w(DialogBase.this.getClass().getSimpleName(), "Failed to dismiss dialog: " + err);
            }
        }
    };

    /**
     * A null array, an empty array, or an array holding only nulls unregisters the receiver. For
     * example, ("a", null) registers for "a" alone.
     */
    protected void registerDismissActions(String... actions) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        if ((actions == null) || (actions.length < 1)) {
            broadcastManager.unregisterReceiver(mDismissReceiver);
            return;
        }

        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            if (action != null) filter.addAction(action);
        }
        if (filter.countActions() < 1) {
            broadcastManager.unregisterReceiver(mDismissReceiver);
        } else {
            broadcastManager.registerReceiver(mDismissReceiver, filter);
        }
    }

    /**
     * Read only in onCreate, so actions set after creation take effect only when the fragment is
     * created again.
     */
    public String[] getDismissActions() { return getStringArray("dismissActions"); }
    public DialogBase<VIEW> setDismissActions(String... actions) { put("dismissActions", actions); return this; }

    protected void setText(TextView target, String str) {
        if (target == null) return;
        target.setText(str);
    }

    protected void setImageRes(ImageView target, @DrawableRes int res_id) {
        if (target == null) return;

        // A resource id of 0 clears the image instead of being looked up.
        if (res_id == 0) {
            target.setImageBitmap(null);
            return;
        }

        target.setImageResource(res_id);
    }



    protected final String getString(String key, String defaultValue) {
        Bundle args = getArguments();
        if (args == null) return defaultValue;

        return args.getString(key, defaultValue);
    }

    /**
     * A new Bundle is attached only while the fragment is not added; after that, only an existing
     * Bundle is changed in place.
     */
    protected final void put(String key, String value) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        args.putString(key, value);
        if (! isAdded()) setArguments(args);
    }

    protected final int getInt(String key, int defaultValue) {
        Bundle args = getArguments();
        if (args == null) return defaultValue;

        return args.getInt(key, defaultValue);
    }

    protected final void put(String key, int value) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();


        args.putInt(key, value);
        if (! isAdded()) setArguments(args);
    }

    protected final CharSequence getCharSequence(String key, CharSequence defaultValue) {
        Bundle args = getArguments();
        if (args == null) return defaultValue;

        return args.getCharSequence(key, defaultValue);
    }

    protected final void put(String key, CharSequence value) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        args.putCharSequence(key, value);
        if (! isAdded()) setArguments(args);
    }

    protected final String[] getStringArray(String key) {
        Bundle args = getArguments();
        if (args == null) return null;

        return args.getStringArray(key);
    }

    protected final void put(String key, String... value) {
        Bundle args = getArguments();
        if (args == null) args = new Bundle();

        args.putStringArray(key, value);
        if (! isAdded()) setArguments(args);
    }

    /**
     * A value may be stored as text or as a string resource id. For example, setTitle(R.string.x)
     * stores an Integer, and this method resolves it through getString(int).
     */
    protected final CharSequence getText(String key, CharSequence defaultValue) {
        Bundle args = getArguments();
        if (args == null) return defaultValue;

        Object arg = args.get(key);
        if (arg == null) return defaultValue;

        if (arg instanceof CharSequence) return (CharSequence) arg;
        if (arg instanceof Integer) {
            try {
                // A missing resource, such as id 0, or a detached fragment is logged and gives the
                // default. Any other stored type also gives the default.
                return getString((Integer) arg);
            } catch (Throwable err) {
                Log.w(getClass().getSimpleName(), "Failed to get text resource: " + err);
                return defaultValue;
            }
        }

        return defaultValue;
    }


    @Override
    public int getTheme() { return getInt("theme", super.getTheme()); }
    public void setTheme(@StyleRes int theme) { put("theme", theme); }

    public DialogBase<VIEW> setBackgroundColor(@ColorInt int color) {
        // The color is stored in the arguments, so it survives re-creation, and the frame is
        // repainted at once if it already exists.
        put("backgroundColor", color);

        if (mDialogContainer != null) mDialogContainer.setBackgroundColor(color);
        return this;
    }
    /**
     * The default of 0 is a fully transparent color.
     */
    public int getBackgroundColor() { return getInt("backgroundColor", 0); }


    /**
     * Closes the dialog on any click on the view it is set on.
     */
    protected class DismissClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
