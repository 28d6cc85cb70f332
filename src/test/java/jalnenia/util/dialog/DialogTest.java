/*
 * Checks the DialogBase family shown through a FragmentManager. A WarningDialog subclass records
 * which button was pressed; a custom-view dialog gets a background colour set before showing; a
 * LoadingDialog stays open until its static dismiss call. Each show is followed by idling the main
 * looper, because the fragment transaction, and so the dialog, exists only after the looper runs.
 */
package jalnenia.util.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormelin.AppTestBase;
import com.lormelin.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DialogTest extends AppTestBase {

    /**
     * A warning dialog as a caller makes one: it notes which button was pressed.
     */
    public static class ConfirmDialog extends WarningDialog {
        /**
         * Static so the test can read clicks without holding the instance. It outlives a single
         * test, which is why the test clears it first.
         */
        static final List<String> CLICKS = new ArrayList<>();

        @Override
        protected void onClickPositive(DialogInterface dialog) {
            CLICKS.add("positive");
        }

        @Override
        protected void onClickNegative(DialogInterface dialog) {
            CLICKS.add("negative");
        }
    }

    /**
     * A dialog with a view of its own.
     */
    public static class TextDialog extends DialogBase<TextView> {
        @Override
        protected TextView createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Built in code, so no layout resource is needed for the dialog's view.
            return new TextView(getContext());
        }
    }

    /**
     * Shows the dialog, runs the pending transaction and returns the platform Dialog. getDialog
     * would not yet hold it before the idle.
     */
    private Dialog show(DialogBase<?> dialog, FragmentActivity activity, String tag) {
        dialog.show(activity.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog();
    }

    @Test
    public void warningShowsItsTextsAndReportsTheButton() {
        FragmentActivity activity = launch(FragmentActivity.class);
        ConfirmDialog.CLICKS.clear();
        ConfirmDialog confirm = new ConfirmDialog();
        // The setters take either a string resource id or a plain string and return the dialog, so
        // they chain.
        confirm.setTitle(R.string.demo_expired).setMessage("Really?").setPositiveButton(R.string.no_button_text).setNegativeButton("Cancel");

        AlertDialog dialog = (AlertDialog) show(confirm, activity, "confirm");
        assertEquals(activity.getString(R.string.demo_expired), shadowOf(dialog).getTitle().toString());
        assertEquals("Really?", shadowOf(dialog).getMessage().toString());
        // With its buttons set, this warning is expected not to be cancelable. A warning carrying
        // only a message, shown afterwards, stays cancelable.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's handling is posted, so the looper must run before CLICKS holds the entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("positive"), ConfirmDialog.CLICKS);

        Dialog plain = show(new WarningDialog().setMessage("Note"), activity, "plain");
        assertTrue(shadowOf(plain).isCancelable());
    }

    @Test
    public void backgroundColorSetBeforeShowingIsApplied() {
        FragmentActivity activity = launch(FragmentActivity.class);
        TextDialog dialog = new TextDialog();
        // Set before the view exists, the colour must be kept and applied when the view is
        // created.
        dialog.setBackgroundColor(Color.DKGRAY);

        show(dialog, activity, "text");
        assertEquals(Color.DKGRAY, ((ColorDrawable) dialog.getView().getBackground()).getColor());
    }

    @Test
    public void loadingDialogStaysUntilDismissedByBroadcast() {
        FragmentActivity activity = launch(FragmentActivity.class);
        LoadingDialog loading = new LoadingDialog().setTitle("Sending");
        // Shown with only a manager, without a tag.
        loading.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = loading.getDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so the user cannot close it; it waits for the dismiss call.
        assertFalse(loading.isCancelable());

        // The dialog closes only after the looper runs, so the dismissal arrives asynchronously.
        LoadingDialog.dismissDefault(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
