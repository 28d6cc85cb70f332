/*
 * Wraps one rating-comment row and keeps its title, date, comment and rating icon views. It
 * follows the same pattern as the other holders. create inflates list_item_rate_comment, and the
 * constructor keeps each child only if it exists with the expected type. The text accessors check
 * for null, so a layout without a given child reads as null and ignores writes.
 */
package com.lormelin.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormelin.R;

public class RateCommentHolder
{
    private View mView = null;

    private TextView mTitleView = null;
    private TextView mDateView = null;
    private TextView mCommentView = null;

    private ImageView mRatingIcon = null;

    /**
     * A null view leaves all fields null. After the first lookup the scratch variable no longer
     * points to the row, so later searches start from mView.
     */
    public RateCommentHolder(View view)
    {
        if (view == null)
            return;

        mView = view;

        view = view.findViewById(R.id.title);
        if (view != null && view instanceof TextView) {
            mTitleView = (TextView) view;
        }

        view = mView.findViewById(R.id.date);
        if (view != null && view instanceof TextView) {
            mDateView = (TextView) view;
        }

        view = mView.findViewById(R.id.comment);
        if (view != null && view instanceof TextView) {
            mCommentView = (TextView) view;
        }

        view = mView.findViewById(R.id.ratingIcon);
        if (view != null && view instanceof ImageView) {
            mRatingIcon = (ImageView) view;
        }
    }

    /**
     * Returns null for a null parent. Otherwise it inflates without attaching, leaving the adapter
     * to place the row.
     */
    static public RateCommentHolder create(ViewGroup parent)
    {
        if (parent == null)
            return null;

        LayoutInflater lInflater = LayoutInflater.from(parent.getContext());
        View view = lInflater.inflate(R.layout.list_item_rate_comment, parent, false);

        return new RateCommentHolder(view);
    }

    public View getView() { return mView; }

    public TextView getTitleView() { return mTitleView; }
    public TextView getDateView() { return mDateView; }
    public TextView getCommentView() { return mCommentView; }

    /**
     * Only the reference is exposed; the holder never sets an image, so callers assign the rating
     * drawable themselves.
     */
    public ImageView getRatingIcon() { return mRatingIcon; }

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

    public CharSequence getComment()
    {
        return mCommentView == null ?
                null : mCommentView.getText();
    }

    public void setComment(CharSequence text)
    {
        if (mCommentView != null)
            mCommentView.setText(text);
    }
}
