/*
 * Holds one firm entry from a rating response: setJson fills the fields from a JSON object, and
 * NumberRating builds a list of these when it parses its "firmList" array. toString prints the
 * firm name, person name and date added, and formats the date with the shared API_DATE_FORMAT.
 */
package com.lormelin.api.rating;

import com.lormelin.LormelinApplication;

import jalnenia.util.UtilJson;
import jalnenia.util.json.JsonSerializable;

import java.util.Date;

import org.json.JSONObject;

public class Firm implements JsonSerializable {

    private String mId = null;
    private String mFirmId = null;
    private String mPhoneNumber = null;
    private String mFirmName = null;
    private String mPersonName = null;
    private boolean mPrivate = false;
    private Date mDateAdded = null;

    @Override
    public void setJson(JSONObject json) throws Exception {
        // The keys "id", "firmId", "phone", "private" and "dateAdded" are required, because
        // org.json's getString and getInt throw when a key is missing. In that case setJson stops
        // part way, and any fields it had already assigned keep their new values.
        this.mId = json.getString("id");
        this.mFirmId = json.getString("firmId");
        this.mPhoneNumber = json.getString("phone");
        // "firmName" and "personName" may be absent, and null is passed as their fallback.
        this.mFirmName = UtilJson.getString(json, "firmName", null);
        this.mPersonName = UtilJson.getString(json, "personName", null);
        // Only the integer 1 maps to true, so 0 or any other number gives false.
        this.mPrivate = json.getInt("private") == 1;
        // DateFormat.parse throws a ParseException when the text does not match API_DATE_FORMAT.
        this.mDateAdded = LormelinApplication.API_DATE_FORMAT.parse(json.getString("dateAdded"));
    }

    // Getters / setters

    public String getId() {
        return this.mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getFirmId() {
        return this.mFirmId;
    }

    public void setFirmId(String firmId) {
        this.mFirmId = firmId;
    }

    public String getPhoneNumber() {
        return this.mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public String getFirmName() {
        return this.mFirmName;
    }

    public void setFirmName(String firmName) {
        this.mFirmName = firmName;
    }

    public String getPersonName() {
        return this.mPersonName;
    }

    public void setPersonName(String personName) {
        this.mPersonName = personName;
    }

    public boolean isPrivate() {
        return this.mPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.mPrivate = isPrivate;
    }

    public Date getDateAdded() {
        return this.mDateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.mDateAdded = dateAdded;
    }

    // Override methods

    @Override
    public String toString() {
        final Date date = this.getDateAdded();
        // A null date prints as "null" rather than being passed to format.
        final String sDate = (date != null) ? LormelinApplication.API_DATE_FORMAT.format(date) : null;
        return this.getClass().getSimpleName() + "(" + this.getFirmName() + ", " + this.getPersonName() + ", " + sDate + ")";
    }

    @Override
    public JSONObject getJson() {
        return null;
    }

}
