/*
 * Holds one settings row made of a title, an optional description and a switch. create inflates
 * settings_item without attaching it, and the constructor keeps each child only when it has the
 * expected type. Callers then drive the row through the text and checked-state accessors, which do
 * nothing or return null/false when a child is absent. An empty description collapses its view, so
 * the row shrinks to title and switch.
 */
package com.lormelin.holder;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormelin.R;

public class SettingsItemViewHolder
{
    private View mView = null;

    private TextView mTitleView = null;
    private TextView mDescriptionView = null;
    private CompoundButton mSwitch = null;

    /**
     * A null view returns early, leaving every accessor on its null or false fallback.
     */
    public SettingsItemViewHolder(View view)
    {
        if (view == null)
            return;

        mView = view;

        int viewId;
        View childView;

        // title
        viewId = R.id.title;
        childView = mView.findViewById(viewId);
        if (childView != null && childView instanceof TextView) {
            mTitleView = (TextView) childView;
        }

        // description
        viewId = R.id.description;
        childView = mView.findViewById(viewId);
        if (childView != null && childView instanceof TextView) {
            mDescriptionView = (TextView) childView;
            // A link movement method lets links inside the description text respond to taps
            // instead of showing as plain text.
            mDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // switch
        viewId = R.id.appSwitch;
        childView = mView.findViewById(viewId);
        if (childView != null && childView instanceof CompoundButton) {
            mSwitch = (CompoundButton) childView;
        }
    }

    static public SettingsItemViewHolder create(ViewGroup parent)
    {
        if (parent == null)
            return null;

        LayoutInflater lInflater = LayoutInflater.from(parent.getContext());
        View view = lInflater.inflate(R.layout.settings_item, parent, false);

        return new SettingsItemViewHolder(view);
    }

    public View getView() { return mView; }

    public TextView getTitleView() { return mTitleView; }
    public TextView getDescriptionView() { return mDescriptionView; }
    public CompoundButton getSwitch() { return mSwitch; }

    public CharSequence getTitle()
    {
        return mTitleView == null ?
            null : mTitleView.getText();
    }

    public void setTitle(CharSequence text)
    {
        if (mTitleView != null)
            mTitleView.setText(text);
    }

    public CharSequence getDescription()
    {
        return mDescriptionView == null ?
                null : mDescriptionView.getText();
    }

    /**
     * Empty or null text sets the view to GONE without touching its text, so it takes no layout
     * space. Any non-empty value makes it visible again before setting the text.
     */
    public void setDescription(CharSequence text)
    {
        if (mDescriptionView == null) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            mDescriptionView.setVisibility(View.GONE);
        } else {
            mDescriptionView.setVisibility(View.VISIBLE);
            mDescriptionView.setText(text);
        }
    }

    public boolean isChecked()
    {
        // Reports false both when the switch is off and when the layout has no CompoundButton.
        return mSwitch != null && mSwitch.isChecked();
    }

    /**
     * Has no effect when the row has no switch, so a later isChecked still returns false.
     */
    public void setChecked(boolean checked)
    {
        if (mSwitch != null)
            mSwitch.setChecked(checked);
    }
}
