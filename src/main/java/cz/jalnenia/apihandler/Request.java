/*
 * Wraps a RequestData record holding a URL, a body string, an HTTP method name, a time and an id,
 * and converts it to and from a JSON object with the keys Url, Data and Method. Constructors
 * either fill the fields directly, taking JSON bodies as their string form and defaulting the time
 * to now, or copy a RequestData, or parse stored JSON through set. Only Url, Data and Method
 * travel through toJson and set; time and id stay in the RequestData.
 */
package cz.jalnenia.apihandler;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public enum Method {
        GET, POST
    }

    /**
     * Every getter and setter reads or writes this record, and getRequestData hands out the same
     * object, so changes made through it show here.
     */
    private RequestData mRequestData;

    public Request() {
        mRequestData = new RequestData();
    }

    public Request(Date time, String url, String data, Request.Method method) {
        this();

        setTime(time);
        setUrl(url);
        setData(data);
        setMethod(method);
    }

    public Request(String url, String data, Request.Method method) {
        this(new Date(), url, data, method);
    }

    public Request(String url, JSONObject data, Request.Method method) {
        this(url, getJsonData(data), method);
    }

    public Request(Date time, String url, JSONObject data, Request.Method method) {
        this(time, url, getJsonData(data), method);
    }

    protected static String getJsonData(JSONObject data) {
        return (data != null) ? data.toString() : null;
    }

    /**
     * Copies field by field, including the id, which has no public setter here; a null argument
     * leaves a fresh, empty record.
     */
    public Request(RequestData requestData) {
        this();

        if (requestData != null) {
            mRequestData.setId(requestData.getId());
            setTime(requestData.getTime());
            setUrl(requestData.getUrl());
            setData(requestData.getData());
            setMethod(requestData.getMethod());
        }
    }

    public Request(JSONObject jsonRequest) {
        this();

        set(jsonRequest);
    }

    public Request(String jsonRequest) {
        this();

        set(jsonRequest);
    }

    /**
     * Without a URL there is nothing to send, so null is returned; a JSONException is logged and
     * also yields null.
     */
    public JSONObject toJson() {
        String url = getUrl();
        if (url != null) {
            JSONObject result = new JSONObject();

            try {
                result.put("Url", url);
                result.put("Data", getData());
                result.put("Method", getMethod());

                return result;
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "Couldn't serialize json request: " + e);
            }
        }

        return null;
    }

    public void set(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            set(jsonObject);
        } catch (Exception e) {
            // Any parse failure is logged and leaves every field unchanged.
            Log.e(getClass().getSimpleName(), "Warning, serialized request is not valid json: " + e);
        }
    }

    /**
     * Each key is read on its own, so a missing key is logged and keeps that field's current value
     * while the other keys are still applied.
     */
    public void set(JSONObject jsonRequest) {
        if (jsonRequest != null) {
            try {
                setUrl(jsonRequest.getString("Url"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "Warning, request doesn't contain valid url: " + e);
            }

            try {
                setData(jsonRequest.getString("Data"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "Warning, request doesn't contain valid data: " + e);
            }

            try {
                // Goes through the private String setter, so any method text is stored as is, not
                // only GET or POST.
                setMethod(jsonRequest.getString("Method"));
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "Warning, request doesn't contain valid method: " + e);
            }
        }
    }

    public String serialize() {
        // String concatenation turns a null from toJson into the text "null".
        return "" + toJson();
    }

    public long getId() {
        return mRequestData.getId();
    }

    public Date getTime() {
        return mRequestData.getTime();
    }

    public void setTime(Date time) {
        // A null time is replaced with the current time, so a stored request always has one.
        mRequestData.setTime((time != null) ? time : new Date());
    }

    public String getUrl() {
        return mRequestData.getUrl();
    }

    public void setUrl(String url) {
        mRequestData.setUrl(url);
    }

    public String getData() {
        return mRequestData.getData();
    }

    public void setData(String data) {
        mRequestData.setData(data);
    }

    public JSONObject getJsonData() {
        try {
            // The body is parsed afresh on each call; a body that is not a JSON object gives null
            // with a warning.
            return (getData() != null) ? new JSONObject(getData()) : null;
        } catch (JSONException e) {
            Log.w(getClass().getSimpleName(), "Request doesn't have valid JSONObject data: " + e);

            return null;
        }
    }

    public void setJsonData(JSONObject jsonData) {
        setData(getJsonData(jsonData));
    }

    /**
     * Returns 0 when the body is missing, is not a JSON object, lacks a "data" key, or holds
     * something other than an array there; for example {"data":[1,2,3]} gives 3.
     */
    public int getDataCount() {
        // The "data" array of the request's own data.
        JSONObject json = getJsonData();
        int result = 0;

        if (json != null && json.has("data")) {
            try {
                result = json.getJSONArray("data").length();
            } catch (JSONException e) {
                Log.w(getClass().getSimpleName(), "Failed to read request data array: " + e);
            }
        }

        return result;
    }

    public String getMethod() {
        return mRequestData.getMethod();
    }

    private void setMethod(String method) {
        mRequestData.setMethod(method);
    }

    /**
     * A null method leaves the stored one unchanged; otherwise the enum's name, GET or POST, is
     * stored.
     */
    public void setMethod(Method method) {
        if (method != null) {
            setMethod(method.name());
        }
    }

    public RequestData getRequestData() {
        return mRequestData;
    }

    public interface Callback {

        void success(JSONObject json);

        void fail(Exception e);
    }
}
