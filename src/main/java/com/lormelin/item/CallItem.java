/*
 * Represents one entry of a call list and binds it into a CallItemHolder row for an AdapterList.
 * getView reuses a holder found in the recycled view's tag or inflates a new one. It then fills
 * the date, a direction icon, the caller's name or formatted number with firm names or a load
 * status, and the rating icon. Taps are routed back through onClick by view id. The rating icon
 * and arrow open the rating screen when rating is enabled for the user, and the text area asks for
 * CALL_PHONE permission before dialing the number.
 */
package com.lormelin.item;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormelin.R;
import com.lormelin.RateActivity;
import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.user.UserManager;
import com.lormelin.holder.CallItemHolder;
import com.gun0912.tedpermission.PermissionListener;

import jalnenia.util.Util;
import jalnenia.util.UtilContext;
import jalnenia.util.view.adapter.AdapterList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallItem implements AdapterList.Item, View.OnClickListener
{
    /**
     * The date goes on the first line as day, month and two-digit year, and the 24-hour time on
     * the second, because of the quoted newline. It is built once with the default locale at class
     * load.
     */
    static public final DateFormat DATE_FORMAT = new SimpleDateFormat("d. M. yy'\n'H:mm", Locale.getDefault());

    private NumberRating mRating = null;
    /**
     * Holds the call time in epoch milliseconds, as passed to new Date when bound.
     */
    private long mDate = 0;
    /**
     * A zero duration marks the call as missed when the direction icon is chosen.
     */
    private long mDuration = 0;
    private boolean mOutgoing = false;

    public CallItem(NumberRating rating, long date)
    {
        mRating = rating;
        mDate = date;
    }

    public CallItem(NumberRating rating, long date, long duration, boolean outgoing)
    {
        this(rating, date);

        mDuration = duration;
        mOutgoing = outgoing;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        View view = convertView;

        CallItemHolder holder = null;
        Object tag = view == null ? null : view.getTag();

        // A convertView whose tag is not a CallItemHolder is treated like no view, and a fresh row
        // is inflated.
        if (tag != null && tag instanceof CallItemHolder) {
            holder = (CallItemHolder) tag;
        }

        if (holder == null) {
            holder = CallItemHolder.create(parent);
            view = holder.getView();
        }

        holder.setDate(DATE_FORMAT.format(new Date(mDate)));
        // The arrow shows only when the user may rate and this call has a rating to open.
        boolean openRatingEnabled = UserManager.getInstance(parent.getContext()).isRatingEnabled() && mRating != null;
        Util.showView(holder.getArrow(), openRatingEnabled, true);

        TextView textView = holder.getTitleView();
        // The call-direction icon is drawn to the left of the title text.
        textView.setCompoundDrawablesWithIntrinsicBounds(getTypeIconResId(), 0, 0, 0);

        ImageView iconView = holder.getRatingIcon();

        if (mRating != null)
        {
            String num = Util.formatPhoneNumber(mRating.getPhoneNumber());
            String name = mRating.getContactName();
            String companies = mRating.getFirmNames(2, null);

            // A device contact name takes the title, and the number plus up to two firm names go
            // in the info line.
            if (mRating.isDeviceContactLoaded() && !TextUtils.isEmpty(name)) {

                String info = num;
                if (!TextUtils.isEmpty(companies)) {
                    info += "\n" + companies;
                }

                holder.setTitle(name);
                holder.setInfo(info);
            } else {

                // With no firm names and no finished load, the info line shows a loading or error
                // message instead. If neither state applies, it stays empty.
                if (!mRating.isLoaded() && companies.isEmpty()) {

                    if (mRating.isLoading())
                        companies = parent.getResources().getString(R.string.rating_loading);
                    else if (mRating.getLoadError() != null)
                        companies = parent.getResources().getString(R.string.load_error);
                }

                holder.setTitle(num);
                holder.setInfo(companies);
            }

            iconView.setImageResource(mRating.getRatingIcon());
        } else {
            holder.setTitle(parent.getResources().getString(R.string.call_item_unknown));
            holder.setInfo(null);

            // Calls with no rating object get the icon for a 0.0 rating with the flag set.
            iconView.setImageResource(NumberRating.getRatingIcon(0.0, true));
        }

        // The same item is the listener for all three views, so a recycled row always acts on the
        // item bound last.
        iconView.setOnClickListener(this);
        holder.getTextContainer().setOnClickListener(this);
        holder.getArrow().setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        Context c = v.getContext();
        int id = v.getId();

        // The id selects the action. The arrow and rating icon open the rating, the text area
        // starts a call, and any other id is ignored.
        switch (id)
        {
            case R.id.arrow:
            case R.id.ratingIcon:
                openRating(c); break;

            case R.id.textContainer:
                callNumber(c); break;
        }
    }

    /**
     * Rating permission is checked again at tap time, not only when the arrow was shown. The
     * rating icon stays clickable even when the arrow is hidden.
     */
    public void openRating(Context c)
    {
        NumberRating rating = getRating();
        if (c == null || rating == null || !UserManager.getInstance(c).isRatingEnabled()) {
            return;
        }

        RateActivity.open(c, rating.getPhoneNumber());
    }

    public void callNumber(final Context c)
    {
        final NumberRating rating = getRating();
        if (c == null || rating == null) {
            return;
        }

        // The call is placed only from the grant callback. A denial just logs a warning and the
        // tap does nothing.
        PermissionListener permissionListener = new PermissionListener()
        {
            @Override
            public void onPermissionGranted()
            {
                Util.makeCall(c, rating.getPhoneNumber());
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions)
            {
                String msg = "User did not give permission to the application to make call";
                Log.w(CallItem.this.getClass().getSimpleName(), msg);
            }
        };

        UtilContext.requestPermissions(c, null, permissionListener, Manifest.permission.CALL_PHONE);
    }

    /**
     * For example, an outgoing call with duration 0 gives the missed-outgoing icon, and an
     * incoming call with duration 35 gives the received icon.
     */
    protected int getTypeIconResId()
    {
        if (mOutgoing) {
            return mDuration == 0 ?
                    R.mipmap.ic_call_missed_outgoing_white_18dp : R.mipmap.ic_call_made_white_18dp;
        }

        return mDuration == 0 ?
                R.mipmap.ic_call_missed_white_18dp : R.mipmap.ic_call_received_white_18dp;
    }

    public NumberRating getRating() { return mRating; }
    public void setRating(NumberRating rating) { mRating = rating; }

    public long getDate() { return mDate; }
    public void setDate(long date) { mDate = date; }
}
