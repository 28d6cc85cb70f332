/*
 * An alert dialog whose title, message and up to three button labels are stored as fragment
 * arguments, either as text or as string resource ids. onCreateDialog builds an AlertDialog from
 * them and adds a button only when its label is set. Each button's clicks go to onClick, which
 * calls onClickPositive, onClickNegative or onClickNeutral by button constant. The base versions
 * of these hooks do nothing, so subclasses override them to react. Whether the dialog can be
 * cancelled is decided each time the dialog is built.
 */
package jalnenia.util.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;

public class WarningDialog extends DialogBase implements DialogInterface.OnClickListener{
    /**
     * Shows the dialog under a fixed fragment tag.
     */
    public void show(FragmentManager fragmentManager) { show(fragmentManager, "warningDialog"); }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing title or message arguments come back as null.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), getTheme())
                .setTitle(getTitle())
                .setMessage(getMessage());

        // Only a dialog without any button may be cancelled
        boolean default_cancelable = true;
        {
            CharSequence button = getPositiveButton();
            if (button != null) {
                default_cancelable = false;
                dialog.setPositiveButton(button, this);
            }
        }

        {
            CharSequence button = getNegativeButton();
            if (button != null) {
                default_cancelable = false;
                dialog.setNegativeButton(button, this);
            }
        }

        {
            CharSequence button = getNeutralButton();
            if (button != null) {
                default_cancelable = false;
                dialog.setNeutralButton(button, this);
            }
        }

        AlertDialog alertDialog = dialog.create();
        // Set on the fragment, which passes it to its dialog and would otherwise reset it.
        setCancelable(default_cancelable);
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other value, such as a list item position, is ignored.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                onClickPositive(dialog);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                onClickNegative(dialog);
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                onClickNeutral(dialog);
                break;
        }
    }

    protected void onClickPositive(DialogInterface dialog) { }
    protected void onClickNegative(DialogInterface dialog) { }
    protected void onClickNeutral(DialogInterface dialog) { }


    public CharSequence getTitle() { return getText("title", null); }
    public WarningDialog setTitle(CharSequence title) { put("title", title); return this; }
    public WarningDialog setTitle(@StringRes int title) { put("title", title); return this; }

    public CharSequence getMessage() { return getText("message", null); }
    public WarningDialog setMessage(CharSequence message) { put("message", message); return this; }
    public WarningDialog setMessage(@StringRes int message) { put("message", message); return this; }

    /**
     * A null label means no button. For example, setting only the positive label gives one button
     * and a dialog that cannot be cancelled.
     */
    public CharSequence getPositiveButton() { return getText("positiveButton", null); }
    public WarningDialog setPositiveButton(CharSequence positiveButton) { put("positiveButton", positiveButton); return this; }
    /**
     * A resource id that cannot be resolved, such as 0, is logged by getText and read as null, so
     * that button is left out.
     */
    public WarningDialog setPositiveButton(@StringRes int positiveButton) { put("positiveButton", positiveButton); return this; }

    public CharSequence getNegativeButton() { return getText("negativeButton", null); }
    public WarningDialog setNegativeButton(CharSequence negativeButton) { put("negativeButton", negativeButton); return this; }
    public WarningDialog setNegativeButton(@StringRes int negativeButton) { put("negativeButton", negativeButton); return this; }

    public CharSequence getNeutralButton() { return getText("neutralButton", null); }
    public WarningDialog setNeutralButton(CharSequence neutralButton) { put("neutralButton", neutralButton); return this; }
    public WarningDialog setNeutralButton(@StringRes int neutralButton) { put("neutralButton", neutralButton); return this; }
}
