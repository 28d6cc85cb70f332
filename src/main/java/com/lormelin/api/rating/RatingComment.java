/*
 * Represents one rating entry for a number, parsed by NumberRating from its "ratingList" array and
 * shown as a list row. getView binds the call type, the formatted date, the comment and a rating
 * icon into a RateCommentHolder. getJson writes rating, call type, comment and date back out,
 * using the API date format for the date.
 */
package com.lormelin.api.rating;

import android.view.View;
import android.view.ViewGroup;

import com.lormelin.LormelinApplication;
import com.lormelin.holder.RateCommentHolder;

import jalnenia.util.UtilJson;
import jalnenia.util.json.JsonSerializable;
import jalnenia.util.view.adapter.AdapterList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RatingComment implements JsonSerializable, AdapterList.Item {

    /**
     * Used only for display: day and month are printed without leading zeros and the time uses a
     * 24-hour clock. The locale is fixed when the class loads, and the API uses
     * LormelinApplication.API_DATE_FORMAT instead.
     */
    public final static DateFormat DATE_FORMAT = new SimpleDateFormat("d. M. yyyy H:mm", Locale.getDefault());
    private int mRating = 0;
    private String mCallType = null;
    private String mComment = null;
    /**
     * Starts as the construction time, so an entry built with the no-argument constructor already
     * has a date before setJson runs.
     */
    private Date mDate = new Date();
    private boolean mNoRating = false;

    public RatingComment() {
        // Nothing to do
    }

    public RatingComment(int rating, String callType, String comment, Date date, boolean noRating) {
        this.mRating = rating;
        this.mCallType = callType;
        this.mComment = comment;
        this.mDate = date;
        this.mNoRating = noRating;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RateCommentHolder holder = null;
        // Reuses the holder stored in the recycled view's tag. A missing tag or one of another
        // type leads to a fresh holder and view.
        if (convertView != null) {
            Object tag = convertView.getTag();
            if (tag != null && tag instanceof RateCommentHolder) {
                holder = (RateCommentHolder)tag;
            }
        }
        if (holder == null) {
            holder = RateCommentHolder.create(parent);
            convertView = holder.getView();
        }

        holder.setTitle(this.mCallType);
        holder.setDate(DATE_FORMAT.format(this.mDate));
        holder.setComment(this.mComment);
        // The int rating widens to a double, so the rounding in getRatingIcon leaves it unchanged.
        // When mNoRating is true, the question mark icon is shown whatever the rating is.
        holder.getRatingIcon().setImageResource(NumberRating.getRatingIcon(this.mRating, this.mNoRating));

        return convertView;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        UtilJson.put(json, "rating", this.mRating);
        UtilJson.put(json, "callType", this.mCallType);
        UtilJson.put(json, "comment", this.mComment);
        UtilJson.put(json, "dateAdded", LormelinApplication.API_DATE_FORMAT.format(this.mDate));

        return json;
    }

    @Override
    public void setJson(JSONObject json) throws Exception {
        // "rating", "callType" and "dateAdded" are required and throw when missing, while
        // "comment" may be absent and is then set to null.
        this.mRating = json.getInt("rating");
        this.mCallType = json.getString("callType");
        this.mComment = UtilJson.getString(json, "comment", null);
        this.mDate = LormelinApplication.API_DATE_FORMAT.parse(json.getString("dateAdded"));
    }

    // GETTERS / SETTERS

    public int getRating() {
        return this.mRating;
    }

    public void setRating(int rating) {
        this.mRating = rating;
    }

    public Date getDate() {
        return this.mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public String getCallType() {
        return this.mCallType;
    }

    public void setCallType(String callType) {
        this.mCallType = callType;
    }

    public String getComment() {
        return this.mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

}
