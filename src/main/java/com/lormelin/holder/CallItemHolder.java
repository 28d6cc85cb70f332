/*
 * Wraps one call-list row and keeps references to its child views, so binding code does not search
 * the row hierarchy on each pass. create inflates list_item_call, and the constructor then looks
 * up each child by id and stores it only when it has the expected widget type. A missing or
 * mismatched child leaves its field null. The text getters then return null and the setters do
 * nothing, while the raw view getters hand the null back to the caller.
 */
package com.lormelin.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormelin.R;

public class CallItemHolder
{
    private View mView = null;

    private TextView mTitleView = null;
    private TextView mDateView = null;
    private TextView mInfoView = null;

    private ImageView mRatingIcon = null;
    private View mTextContainer = null;

    private ImageView mArrow = null;

    /**
     * A null view returns at once and leaves every field null, so getView and all view getters
     * return null.
     */
    public CallItemHolder(View view)
    {
        if (view == null)
            return;

        mView = view;

        // The parameter is reused as a scratch variable, so later lookups go through mView, which
        // still holds the row.
        view = view.findViewById(R.id.title);
        if (view != null && view instanceof TextView) {
            mTitleView = (TextView) view;
        }

        view = mView.findViewById(R.id.date);
        if (view != null && view instanceof TextView) {
            mDateView = (TextView) view;
        }

        view = mView.findViewById(R.id.info);
        if (view != null && view instanceof TextView) {
            mInfoView = (TextView) view;
        }

        view = mView.findViewById(R.id.ratingIcon);
        if (view != null && view instanceof ImageView) {
            mRatingIcon = (ImageView) view;
        }

        view = mView.findViewById(R.id.textContainer);
        // Any view type is accepted here because the container is only used as a click target.
        if (view != null) {
            mTextContainer = view;
        }

        view = mView.findViewById(R.id.arrow);
        if (view != null && view instanceof ImageView) {
            mArrow = (ImageView) view;
        }
    }

    static public CallItemHolder create(ViewGroup parent)
    {
        // A null parent yields a null holder rather than an exception, so callers must check the
        // result.
        if (parent == null)
            return null;

        LayoutInflater lInflater = LayoutInflater.from(parent.getContext());
        // Passing false uses the parent only for layout parameters, so the caller's adapter
        // attaches the row itself.
        View view = lInflater.inflate(R.layout.list_item_call, parent, false);

        return new CallItemHolder(view);
    }

    public View getView() { return mView; }

    public TextView getTitleView() { return mTitleView; }
    public TextView getDateView() { return mDateView; }
    public TextView getInfoView() { return mInfoView; }

    public ImageView getRatingIcon() { return mRatingIcon; }
    public View getTextContainer() { return mTextContainer; }

    public ImageView getArrow() { return mArrow; }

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

    public CharSequence getDate()
    {
        return mDateView == null ?
                null : mDateView.getText();
    }

    public void setDate(CharSequence text)
    {
        if (mDateView != null)
            mDateView.setText(text);
    }

    public CharSequence getInfo()
    {
        return mInfoView == null ?
                null : mInfoView.getText();
    }

    public void setInfo(CharSequence text)
    {
        if (mInfoView != null)
            mInfoView.setText(text);
    }
}
