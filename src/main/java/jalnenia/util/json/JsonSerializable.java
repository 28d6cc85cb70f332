/*
 * Defines objects that can be written to and read from org.json objects, with a static Factory
 * that builds them reflectively and converts lists to and from JSONArray. Creation needs a
 * no-argument constructor: fromJson instantiates the class and then calls setJson, and
 * fromJsonArray runs fromJson on each element. Failures are logged and become null results or
 * skipped elements instead of exceptions.
 */
package jalnenia.util.json;

import android.util.Log;

import jalnenia.util.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonSerializable {
    public static final class Factory {
        private Factory() {
        }

        /**
         * Any failure, whether from instantiation or from setJson, is logged and yields null, so
         * callers must check the result.
         */
        public static <T extends JsonSerializable> T fromJson(JSONObject json, Class<T> cls) {
            try {
                T t = cls.newInstance();
                t.setJson(json);
                return t;
            } catch (Throwable exception) {
                Log.w(Factory.class.getSimpleName(), "Failed to create object <" + cls.getName() + ">: " + exception);
                return null;
            }
        }

        public static JSONArray toJsonArray(List<? extends JsonSerializable> list, Callback<JSONArray, JSONObject, Boolean> appendCallback) {
            JSONArray json = new JSONArray();
            if (list == null) {
                return json;
            }

            for (JsonSerializable e : list) {
                JSONObject eJson = e.getJson();
                // The callback gets the array built so far and the element's JSON; returning false
                // leaves that element out, and a null callback adds every element.
                if (appendCallback == null
                        || appendCallback.onCall(json, eJson)) {
                    json.put(eJson);
                }
            }

            return json;
        }

        public static <T extends JsonSerializable> List<T> fromJsonArray(JSONArray json, Class<T> clsICreate, Callback<JSONArray, T, Boolean> createdObjCallback) {
            List<T> set = new ArrayList<>();
            if (json == null || clsICreate == null) {
                return set;
            }
            for (int i = 0; i < json.length(); ++i) {
                JSONObject objectJson = null;
                try {
                    // Entries that are not JSON objects are logged and skipped, so the list can be
                    // shorter than the array.
                    objectJson = json.getJSONObject(i);
                } catch (Throwable exception) {
                    Log.w(Factory.class.getSimpleName(), "Failed to create object <" + clsICreate.getName() + ">: " + exception);
                    continue;
                }

                T obj = fromJson(objectJson, clsICreate);
                // Objects that failed to build are dropped; the callback receives the source
                // array, not the list being filled.
                if (obj != null
                        && (createdObjCallback == null
                        || createdObjCallback.onCall(json, obj))) {
                    set.add(obj);
                }
            }

            return set;
        }
    }


    JSONObject getJson();

    void setJson(JSONObject json) throws Exception;
}
