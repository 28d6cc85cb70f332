package jalnenia.util;

import android.util.Log;

import jalnenia.util.json.JsonSerializable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Utility
 * ex) get, put
 *
 * @class public final class UtilJson
 */
public final class UtilJson {
    /**
     * Only static helpers live here, so the constructor is private.
     */
    private UtilJson() {
    }

    /**
     * Get String from Json
     *
     * @param json         Json Object
     * @param key          key
     * @param defaultValue Default Value
     * @return String
     * @method public static String getString
     * @static
     */
    public static String getString(
            JSONObject json,
            String key,
            String defaultValue) {
        /* validate - json */
        if (json == null) {
            /* return */
            return defaultValue;
        }

        /* null */
        else if (json.isNull(key) == true)
            return defaultValue;

        // A missing key or JSON null has already returned the default. org.json converts numbers
        // and booleans to their text here.
        try {
            /* return */
            return json.getString(key);
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to get value [" + key + "] from json: " + e);
        }

        /* return */
        return defaultValue;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value String
     * @return Boolean isSuccess
     * @method public static boolean put
     * @static
     */
    public static boolean put(
            JSONObject json,
            String key,
            String value) {
        /* validate - json */
        if (json == null) {
            /* return */
            return false;
        }

        try {
            /* not null */
            if (value != null) {
                json.put(key, value);
            }

            /* null */
            else {
                // Storing JSONObject.NULL keeps the key present; putting a plain null removes the
                // key in org.json.
                json.put(key, JSONObject.NULL);
            }

            /* return */
            return true;
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to put value [" + key + "] to json: " + e);
        }

        /* return */
        return false;
    }

    /**
     * Get Int
     *
     * @param json         Json Object
     * @param key          key
     * @param defaultValue Default Value
     * @return int
     * @method public static int getInt
     * @static
     */
    public static int getInt(
            JSONObject json,
            String key,
            int defaultValue) {
        /* validate - json */
        if (json == null) {
            /* return */
            return defaultValue;
        }

        // Unlike getString, JSON null is not checked first. A null, missing or non-numeric value
        // throws and yields the default with a warning. Numeric strings are parsed and doubles
        // truncated, so 3.9 gives 3.
        try {
            /* return */
            return json.getInt(key);
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to get value [" + key + "] from json: " + e);
        }

        /* return */
        return defaultValue;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value int
     * @return Boolean isSuccess
     * @method public static boolean put
     * @static
     */
    public static boolean put(
            JSONObject json,
            String key,
            int value) {
        /* validate - json */
        if (json == null) {
            /* return */
            return false;
        }

        try {
            /* put */
            json.put(key, value);

            /* return */
            return true;
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to put value [" + key + "] to json: " + e);
        }

        /* return */
        return false;
    }

    /**
     * Get Long
     *
     * @param json         Json Object
     * @param key          key
     * @param defaultValue Default Value
     * @return long
     * @method public static long getLong
     * @static
     */
    public static long getLong(
            JSONObject json,
            String key,
            long defaultValue) {
        /* validate - json */
        if (json == null) {
            /* return */
            return defaultValue;
        }

        // Same rules as getInt: numeric strings are parsed, doubles truncated, and anything else
        // gives the default.
        try {
            /* return */
            return json.getLong(key);
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to get value [" + key + "] from json: " + e);
        }

        /* return */
        return defaultValue;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value long
     * @return Boolean isSuccess
     * @method public static boolean put
     * @static
     */
    public static boolean put(
            JSONObject json,
            String key,
            long value) {
        /* validate - json */
        if (json == null) {
            /* return */
            return false;
        }

        try {
            /* put */
            json.put(key, value);

            /* return */
            return true;
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to put value [" + key + "] to json: " + e);
        }

        /* return */
        return false;
    }

    /**
     * Get Double
     *
     * @param json         Json Object
     * @param key          key
     * @param defaultValue Default Value
     * @return double
     * @method public static double getDouble
     * @static
     */
    public static double getDouble(
            JSONObject json,
            String key,
            double defaultValue) {
        /* validate - json */
        if (json == null) {
            /* return */
            return defaultValue;
        }

        // Numeric strings are parsed; a missing, null or non-numeric value gives the default.
        try {
            /* return */
            return json.getDouble(key);
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to get value [" + key + "] from json: " + e);
        }

        /* return */
        return defaultValue;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value double
     * @return Boolean isSuccess
     * @method public static boolean put
     * @static
     */
    public static boolean put(
            JSONObject json,
            String key,
            double value) {
        /* validate - json */
        if (json == null) {
            /* return */
            return false;
        }

        // org.json rejects NaN and infinite doubles with a JSONException, which makes this return
        // false.
        try {
            /* put */
            json.put(key, value);

            /* return */
            return true;
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to put value [" + key + "] to json: " + e);
        }

        /* return */
        return false;
    }

    /**
     * Get Boolean
     *
     * @param json         Json Object
     * @param key          key
     * @param defaultValue Default Value
     * @return Boolean
     * @method public static boolean getBoolean
     * @static
     */
    public static boolean getBoolean(
            JSONObject json,
            String key,
            boolean defaultValue) {
        /* validate - json */
        if (json == null) {
            /* return */
            return defaultValue;
        }

        // org.json also accepts the strings "true" and "false" in any case; any other value gives
        // the default.
        try {
            /* return */
            return json.getBoolean(key);
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to get value [" + key + "] from json: " + e);
        }

        /* return */
        return defaultValue;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value Boolean
     * @return Boolean isSuccess
     * @method public static boolean put
     * @static
     */
    public static boolean put(
            JSONObject json,
            String key,
            boolean value) {
        /* validate - json */
        if (json == null) {
            /* return */
            return false;
        }

        try {
            /* put */
            json.put(key, value);

            /* return */
            return true;
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to put value [" + key + "] to json: " + e);
        }

        /* return */
        return false;
    }

    /**
     * Get Object
     *
     * @param json Json Objec
     * @param key  key
     * @return Object
     * @method public static Object get
     * @static
     */
    public static Object get(
            JSONObject json,
            String key) {
        /* validate - json */
        if (json == null) {
            /* return */
            return null;
        }

        // A missing key yields Java null, but a stored JSON null comes back as JSONObject.NULL.
        try {
            /* return */
            return json.get(key);
        }

        /* exception */
        catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to get value [" + key + "] from json: " + e);
        }

        /* return */
        return null;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value Object
     * @return Boolean isSuccess
     * @method public static boolean put
     * @static
     */
    public static boolean put(
            JSONObject json,
            String key,
            Object value) {
        /* validate - json */
        if (json == null) {
            /* return */
            return false;
        }

        try {
            /* not null */
            if (value != null) {
                // Values are stored as given, so a JSONObject.NULL returned by get is kept as JSON
                // null. This is what lets copy carry nulls over.
                json.put(key, value);
            }

            /* null */
            else {
                json.put(key, JSONObject.NULL);
            }

            /* return */
            return true;
        } catch (JSONException e) {
            Log.w(UtilJson.class.getSimpleName(), "Failed to put value [" + key + "] to json: " + e);
        }

        /* return */
        return false;
    }

    /**
     * Put
     *
     * @param json  Json Object
     * @param key   key
     * @param value JsonSerializable
     * @return Boolean isSuccess
     * @see JsonSerializable
     * @method public static boolean put
     * @static
     */
    public static boolean put(JSONObject json, String key, JsonSerializable value) {
        // A null value is stored as JSON null without calling getJson.
        return put(json, key, value != null ? value.getJson() : null);
    }

    /**
     * Get json object
     *
     * @param json Json Object
     * @param key  key
     * @return JSONObject
     * @see JSONObject
     * @method public static JSONObject getJSONObject
     * @static
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        // validate json
        if (json == null) {
            return null;
        }

        try {
            // A JSON null or a value of another type throws too, so null covers missing, null and
            // wrong-type entries alike.
            return json.getJSONObject(key);
        } catch (JSONException e) {
            Log.w(
                UtilJson.class.getSimpleName(),
                "Failed to get value [" + key + "] from json: " + e
            );
        }

        // return null
        return null;
    }

    /**
     * put json object
     *
     * @param json  Json Object
     * @param key   key
     * @param value JSONObject
     * @return boolean isSuccess
     * @see JSONObject
     * @method public static boolean put
     * @static
     */
    public static boolean put(JSONObject json, String key, JSONObject value) {
        // validate json
        if (json == null) {
            return false;
        }

        try {
            // put not null
            if (value != null) {
                json.put(key, value);

            } else {
                // put null
                json.put(key, JSONObject.NULL);
            }

            return true;
        } catch (JSONException e) {
            Log.w(
                UtilJson.class.getSimpleName(),
                "Failed to put value [" + key + "] to json: " + e
            );
        }

        return false;
    }

    /**
     * get json array
     *
     * @param json Json Object
     * @param key  key
     * @return JSONArray
     * @see JSONArray
     * @see JSONObject
     * @method public static JSONArray getJSONArray
     * @static
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        // validate json
        if (json == null) {
            return null;
        }

        try {
            // As with getJSONObject, a missing, null or non-array value gives null.
            return json.getJSONArray(key);
        } catch (JSONException e) {
            Log.w(
                UtilJson.class.getSimpleName(),
                "Failed to get value [" + key + "] from json: " + e
            );
        }

        // return
        return null;
    }

    /**
     * put json array
     *
     * @param json  Json Object
     * @param key   key
     * @param value JSONArray
     * @see JSONArray
     * @see JSONObject
     * @method public static boolean put
     * @static
     */
    public static boolean put(JSONObject json, String key, JSONArray value) {
        // validate json
        if (json == null) {
            return false;
        }

        try {
            // put not null
            if (value != null) {
                json.put(key, value);
            } else {
                // put null
                json.put(key, JSONObject.NULL);
            }

            // return
            return true;
        } catch (JSONException e) {
            Log.w(
                UtilJson.class.getSimpleName(),
                "Failed to put value [" + key + "] to json: " + e
            );
        }

        // return
        return false;
    }

    /**
     * copy json object
     *
     * @param data source data
     * @return JSONObject
     * @see JSONObject
     * @method public static JSONObject copy
     * @static
     */
    public static JSONObject copy(JSONObject data) {
        // Always copies into a fresh object.
        return copy(data, null);
    }

    /**
     * copy json object
     *
     * @param data       source data
     * @param dst_result target data
     * @return JSONObject
     * @method public static JSONObject copy
     * @static
     */
    public static JSONObject copy(JSONObject data, JSONObject dst_result) {
        // source data is null
        if (data == null) {
            // A null source returns null even when a target was passed, leaving that target
            // untouched.
            return null;
        }

        // result is null new object append
        if (dst_result == null) {
            dst_result = new JSONObject();
        }

        // append data for iterator
        Iterator<String> data_iter = data.keys();
        String key;

        while (data_iter.hasNext() == true) {
            // This is a shallow copy: nested JSONObject and JSONArray values are the same
            // instances in both objects. Keys already in dst_result are overwritten; its other
            // keys are kept.
            key = data_iter.next();

            // put object
            put(dst_result, key, get(data, key));
        }

        // return
        return dst_result;
    }
}
