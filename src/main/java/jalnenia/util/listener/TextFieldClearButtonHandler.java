/*
 * Links a text view to a clear button: it watches the text to show or hide the button and empties
 * the text when the button is clicked. It registers itself as the text watcher and as the button's
 * click listener, and each setter detaches it from the previous view before attaching to the new
 * one. Visibility is recomputed whenever the text, the view, the button or the hide-when-empty
 * flag changes.
 */
package jalnenia.util.listener;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import jalnenia.util.Util;

public class TextFieldClearButtonHandler implements View.OnClickListener, TextWatcher {

    private TextView mTextView = null;
    private View mClearButton = null;
    private boolean mHideWhenEmpty = true;

    public TextFieldClearButtonHandler(TextView textView, View clearButton) {
        // The text view is set while the button is still null; setClearButton then recomputes
        // visibility for the button against that text.
        setTextView(textView);
        setClearButton(clearButton);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearButtonVisibility(s);
    }


    @Override
    public void onClick(View view) {
        if(mTextView != null) {
            // Setting null text fires afterTextChanged, which hides the button when hideWhenEmpty
            // is on.
            mTextView.setText(null);
        }
    }

    protected void updateClearButtonVisibility(TextView textView) {
        if(textView == null) {
            updateClearButtonVisibility((CharSequence) null);
            return;
        }
        updateClearButtonVisibility(textView.getText());
    }

    /**
     * With hideWhenEmpty off the button is always shown; otherwise null or empty text hides it.
     */
    protected void updateClearButtonVisibility(CharSequence charSequence) {
        boolean visible = true;
        if(mHideWhenEmpty) {
            visible = !TextUtils.isEmpty(charSequence);
        }
        Util.showView(mClearButton, visible);
    }


    public TextView getTextView() {
        return mTextView;
    }
    public void setTextView(TextView textView) {
        if(mTextView != null) {
            mTextView.removeTextChangedListener(this);
        }

        mTextView = textView;
        if(textView != null) {
            mTextView.addTextChangedListener(this);
        }
        updateClearButtonVisibility(textView);
    }

    public View getClearButton() {
        return mClearButton;
    }
    public void setClearButton(View button) {
        if(mClearButton != null) {
            // The old button loses its click listener so it no longer clears this text.
            mClearButton.setOnClickListener(null);
        }
        mClearButton = button;
        if(mClearButton != null) {
            mClearButton.setOnClickListener(this);
            updateClearButtonVisibility(mTextView);
        }
    }

    public boolean hideWhenEmpty() {
        return mHideWhenEmpty;
    }
    public void hideWhenEmpty(boolean hideWhenEmpty) {
        mHideWhenEmpty = hideWhenEmpty;
        updateClearButtonVisibility(mTextView);
    }
}
