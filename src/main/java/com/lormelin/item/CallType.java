/*
 * Pairs an id with a name and converts both to and from JSON. setJson throws when either key is
 * missing, and toString gives the name, so the object can be shown directly wherever its text is
 * used.
 */
package com.lormelin.item;

import jalnenia.util.UtilJson;
import jalnenia.util.json.JsonSerializable;

import org.json.JSONObject;

/**
 * Rating topic of a call. A negative id means no topic.
 */
public class CallType implements JsonSerializable {

    /**
     * Stays -1 for an object built from a name alone, so getJson then writes id -1.
     */
    private int mId = -1;
    private String mName = null;

    public CallType() {
    }

    public CallType(String name) {
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        UtilJson.put(json, "id", mId);
        UtilJson.put(json, "name", mName);
        return json;
    }

    @Override
    public void setJson(JSONObject json) throws Exception {
        mId = json.getInt("id");
        mName = json.getString("name");
    }

    @Override
    public String toString() {
        return mName;
    }
}
