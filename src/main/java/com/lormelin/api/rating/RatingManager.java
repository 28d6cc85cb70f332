/*
 * Serves as a process-wide registry for rating data. getInstance hands out one shared
 * RatingManager, which keeps one NumberRating per phone number and attaches its own listener to
 * each, so a single ApiListener hears about every number's loads. It also owns the call type list:
 * CallTypeListTask loads it from the service, and it is cached in memory and saved as a JSON array
 * string in shared preferences. getCallTypeList reads the saved copy lazily when nothing is
 * cached, and a successful load replaces both copies through setCallTypeList.
 */
package com.lormelin.api.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.lormelin.LormelinApplication;
import com.lormelin.api.user.UserInfo;
import com.lormelin.item.CallType;

import cz.jalnenia.apihandler.AbstractServerTask;

import jalnenia.util.json.JsonSerializable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingManager {

    private final static String PREFERENCE_CALL_TYPE_LIST = "callTypeList";
    private static RatingManager sInstance = null;

    /**
     * The instance is created only once. Every call with a non-null context replaces the stored
     * context, which the preference methods then use.
     */
    public static RatingManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RatingManager.class) {
                if (sInstance == null) {
                    sInstance = new RatingManager();
                }
            }
        }

        if (context != null) {
            sInstance.setContext(context);
        }

        return sInstance;
    }

    private Context mContext = null;
    /**
     * Keyed by the phone number string exactly as given, so differently formatted forms of one
     * number get separate entries.
     */
    private final Map<String, NumberRating> mNumberRatingMap = new HashMap<>();

    private NumberRating.ApiListener mListener = null;

    private List<CallType> mCallTypeList = null;
    private AbstractServerTask mTopicListLoadTask = null;

    /**
     * A missing key gives a null string, and a malformed value gives bad JSON. Either way the
     * parse throws, the exception is caught and null is returned.
     */
    private List<CallType> getPreferenceCallTypeList() {
        final SharedPreferences preferences = LormelinApplication.getPreferences(this.mContext, null);
        if (preferences == null) {
            return null;
        }

        try {
            String callTypeList = preferences.getString(PREFERENCE_CALL_TYPE_LIST, null);
            return JsonSerializable.Factory.fromJsonArray(new JSONArray(callTypeList), CallType.class, null);
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "No call type list stored in preferences");
            return null;
        }
    }

    private void setPreferenceCallTypeList(List<CallType> list) {
        final SharedPreferences preferences = LormelinApplication.getPreferences(this.mContext, null);
        if (preferences == null) {
            return;
        }

        final SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the key, so a later read returns null rather than an empty list.
        if (list != null) {
            editor.putString(PREFERENCE_CALL_TYPE_LIST, JsonSerializable.Factory.toJsonArray(list, null).toString());
        } else {
            editor.remove(PREFERENCE_CALL_TYPE_LIST);
        }

        editor.apply();
    }

    public void loadCallTypeList(UserInfo userInfo) {
        // Only one call type load runs at a time. The task registers itself in start and clears
        // the field on cancel or on completion.
        if (this.mTopicListLoadTask != null) {
            return;
        }

        new CallTypeListTask(userInfo).start();
    }

    public Context getContext() {
        return this.mContext;
    }

    private void setContext(Context context) {
        this.mContext = context;
    }

    public NumberRating getNumberRating(String phoneNumber) {
        return this.getNumberRating(phoneNumber, null);
    }

    /**
     * The position is applied only when the entry is created, and a later call with another
     * position for the same number keeps the stored one. A null or empty number returns null and
     * creates nothing.
     */
    public NumberRating getNumberRating(String phoneNumber, Integer position) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }

        NumberRating rating = mNumberRatingMap.get(phoneNumber);
        if (rating == null) {
            rating = new NumberRating(phoneNumber);
            if (position != null) {
                if (rating.getPosition() != null) {
                    if (rating.getPosition() > position) {
                        rating.setPosition(position);
                    }
                } else {
                    rating.setPosition(position);
                }
            }
            // addListener ignores null, so entries created before setListener is called receive
            // the listener when it is set.
            rating.addListener(this.mListener);
            mNumberRatingMap.put(phoneNumber, rating);
        }

        return rating;
    }

    public void clearNumberRatingData() {
        for (NumberRating numberRating : this.mNumberRatingMap.values()) {
            if (numberRating == null) {
                continue;
            }

            // For example, an entry at position 10 keeps its data and is flagged for refresh. An
            // entry at position 70, or one with no position, is cleared, which also cancels its
            // load. In both cases the entry stays in the map.
            if (numberRating.getPosition() != null && numberRating.getPosition() < 50) {
                numberRating.setNeedRefresh(true);
            } else {
                numberRating.clear();
            }
        }
    }

    // Getters / setters

    public NumberRating.ApiListener getListener() {
        return this.mListener;
    }

    /**
     * Moves the listener over: the old one is detached from every cached rating before the new one
     * is attached, so no rating reports to both.
     */
    public void setListener(NumberRating.ApiListener listener) {
        Collection<NumberRating> numberRatingList = this.mNumberRatingMap.values();

        if (this.mListener != null) {
            for (NumberRating numberRating : numberRatingList) {
                numberRating.removeListener(this.mListener);
            }
        }

        this.mListener = listener;

        if (listener != null) {
            for (NumberRating numberRating : numberRatingList) {
                numberRating.addListener(this.mListener);
            }
        }
    }

    public List<CallType> getCallTypeList() {
        // If preferences also hold nothing, the field stays null and the next call reads
        // preferences again.
        if (this.mCallTypeList == null) {
            this.mCallTypeList = this.getPreferenceCallTypeList();
        }
        return this.mCallTypeList;
    }

    public void setCallTypeList(List<CallType> callTypeList) {
        this.setPreferenceCallTypeList(callTypeList);
        this.mCallTypeList = callTypeList;
    }

    public CallType getCallType(int id) {
        // Scans the cached or saved list by id, skips null entries and returns null when nothing
        // matches.
        List<CallType> list = this.getCallTypeList();
        if (list == null) {
            return null;
        }
        for (CallType callType : list) {
            if (callType == null) {
                continue;
            }
            if (callType.getId() == id) {
                return callType;
            }
        }
        return null;
    }

    // Task methods

    protected class CallTypeListTask extends AbstractServerTask<List<CallType>> {

        private final UserInfo mUserInfo;
        private Exception mError = null;

        public CallTypeListTask(UserInfo userInfo) {
            this.mUserInfo = userInfo;
        }

        @Override
        public AbstractServerTask<List<CallType>> start() {
            RatingManager.this.mTopicListLoadTask = this;
            return super.start();
        }

        @Override
        protected List<CallType> doInBackground() {
            try {
                final JSONObject request = LormelinApplication.getBaseRequestObject(this.mUserInfo);
                // The language is the default locale's language code, such as "en".
                request.put("lang", Locale.getDefault().getLanguage());

                final String HOST = "https://crm.rating-service.example/api";
                final String METHOD = "/getPhoneSearchCallTypeList";
                final JSONObject response = this.exchangeJSONObject(HOST, METHOD, request, true);
                JSONArray jCallTypeList = response.getJSONArray("callType");
                List<CallType> callTypeList = JsonSerializable.Factory.fromJsonArray(jCallTypeList, CallType.class, null);

                // If JSON call type list is probably old style, load the list again
                if (callTypeList.isEmpty()) {
                    // Each array entry is read as a string and wrapped in a new CallType, and an
                    // empty array stays empty.
                    int length = jCallTypeList.length();
                    for (int i = 0; i < length; i++) {
                        callTypeList.add(new CallType(jCallTypeList.getString(i)));
                    }
                }

                return callTypeList;
            } catch (Exception e) {
                Log.w(this.getClass().getSimpleName(), "Failed to load rating topic list: " + e);
                // The error is kept so that onPostExecute leaves the current list untouched.
                this.mError = e;
                return null;
            }
        }

        @Override
        public void cancel(boolean mayInterruptIfRunning) {
            super.cancel(mayInterruptIfRunning);
            RatingManager.this.mTopicListLoadTask = null;
        }

        @Override
        protected void onPostExecute(List<CallType> result) {
            super.onPostExecute(result);
            // Cleared before the result is stored, so a later loadCallTypeList call can start a
            // new load.
            RatingManager.this.mTopicListLoadTask = null;

            if (this.mError == null) {
                RatingManager.this.setCallTypeList(result);
            }
        }

    }

}
