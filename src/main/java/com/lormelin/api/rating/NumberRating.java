/*
 * Loads and holds the crowd rating for one phone number. load starts a NumberRatingTask that posts
 * the number to the rating service, checks the reply with validateResponse and parses it through
 * setJson into the firm list, rating summary and comment list. The task reports start, cancel,
 * finish and error to the registered ApiListeners. mLoadTask ties these steps together: it is set
 * before a task starts and cleared on cancel or completion, and a task writes results only while
 * it is still that field's value, so a cancelled or replaced load changes nothing. The device
 * contact name and the list position used by RatingManager are kept alongside.
 */
package com.lormelin.api.rating;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.lormelin.LormelinApplication;
import com.lormelin.R;
import com.lormelin.api.user.UserInfo;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.apihandler.ServerException;
import cz.jalnenia.callinfo.CallWindowManager;

import jalnenia.util.FileLogger;
import jalnenia.util.UtilJson;
import jalnenia.util.json.JsonSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumberRating implements JsonSerializable {

    /**
     * getRatingIcon(String) matches these codes against the ratingCode that setJson reads.
     * RATING_NOT_RATED is also passed as the fallback when that key is absent.
     */
    public final static String RATING_NOT_RATED = "not_rated";
    public final static String RATING_USEFUL = "useful";
    public final static String RATING_NORMAL = "normal";
    public final static String RATING_ANNOYING = "annoying";
    public final static String RATING_DANGEROUSLY = "dangerously";

    private String mPhoneNumber = null;
    private List<Firm> mFirmList = null;
    private double mRating = 0d;
    private String mRatingCode = null;
    private int mRatingCountUsefull = 0;
    private int mRatingCountNormal = 0;
    private int mRatingCountAnnoying = 0;
    private int mRatingCountDangerous = 0;
    /**
     * True after setJson when all four rating counts are zero.
     */
    private boolean mNoRating = false;
    /**
     * RatingManager.clearNumberRatingData sets this to mark kept data as stale, and onFinish
     * resets it to false after a successful load.
     */
    private boolean mNeedRefresh = false;

    /**
     * The list position given when RatingManager created this entry. clearNumberRatingData keeps
     * the data for positions under 50 and clears the rest.
     */
    private Integer mPosition = null;
    private String mContactName = null;
    private boolean mDeviceContactLoaded = false;

    /**
     * The error from the current task's load. onPostExecute calls onError instead of onFinish when
     * it is non-null.
     */
    private Exception mLoadError = null;
    private List<RatingComment> mRatingCommentList = null;
    /**
     * Non-null while a load is in flight. Each task compares itself with this field to tell
     * whether it has been cancelled or replaced.
     */
    private AbstractServerTask mLoadTask = null;
    private final List<ApiListener> mApiListenerList = new ArrayList<>();

    public static int getRatingIcon(double rating, boolean noRating) {
        if (noRating) {
            return R.mipmap.icon_rating_questionmark;
        }

        // Math.round rounds halves up, so an average of -1.5 becomes -1 (annoying), -1.6 becomes
        // -2 (dangerous) and 0.4 becomes 0 (normal). Rounded values outside -2 to 1, such as 2,
        // return 0.
        return switch ((int) Math.round(rating)) {
            case 1 -> R.mipmap.icon_rating_usefull;
            case -1 -> R.mipmap.icon_rating_annoying;
            case 0 -> R.mipmap.icon_rating_normal;
            case -2 -> R.mipmap.icon_rating_dangerous;
            default -> 0;
        };

    }

    public static int getRatingIcon(String ratingStatus) {
       // A null or unknown code falls through to the question mark icon, the same icon as
       // RATING_NOT_RATED.
       if (ratingStatus != null) {
            switch (ratingStatus) {
                case RATING_NOT_RATED:
                    return R.mipmap.icon_rating_questionmark;
                case RATING_USEFUL:
                    return R.mipmap.icon_rating_usefull;
                case RATING_NORMAL:
                    return R.mipmap.icon_rating_normal;
                case RATING_ANNOYING:
                    return R.mipmap.icon_rating_annoying;
                case RATING_DANGEROUSLY:
                    return R.mipmap.icon_rating_dangerous;
            }
        }

        return R.mipmap.icon_rating_questionmark;
    }

    public NumberRating(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    @Override
    public void setJson(JSONObject json) throws Exception {
        JSONArray jList = UtilJson.getJSONArray(json, "firmList");
        this.mFirmList = JsonSerializable.Factory.fromJsonArray(jList, Firm.class, null);

        // getJSONObject throws if "ratingSummary" is missing, but the task calls validateResponse
        // first, which rejects such replies.
        JSONObject ratingSummary = json.getJSONObject("ratingSummary");
        this.mRating = UtilJson.getDouble(ratingSummary, "avg", 0.0d);
        this.mRatingCode = UtilJson.getString(ratingSummary, "ratingCode", RATING_NOT_RATED);
        // Each count is keyed by its rating value: "count1" is useful, "count0" normal, "count-1"
        // annoying and "count-2" dangerous. These are the same values that getRatingIcon(double,
        // boolean) maps.
        this.mRatingCountUsefull = ratingSummary.getInt("count1");
        this.mRatingCountNormal = ratingSummary.getInt("count0");
        this.mRatingCountAnnoying = ratingSummary.getInt("count-1");
        this.mRatingCountDangerous = ratingSummary.getInt("count-2");

        // For example, counts of 0, 0, 0 and 0 set mNoRating, while a single annoying vote clears
        // it.
        if (this.mRatingCountUsefull == 0 && this.mRatingCountNormal == 0 && this.mRatingCountAnnoying == 0 && this.mRatingCountDangerous == 0) {
            this.mNoRating = true;
        } else {
            this.mNoRating = false;
        }

        JSONArray jComments = UtilJson.getJSONArray(json, "ratingList");
        this.mRatingCommentList = JsonSerializable.Factory.fromJsonArray(jComments, RatingComment.class, null);
    }

    /**
     * Runs on the worker thread before setJson. doInBackground catches any exception thrown here
     * and stores it as the load error.
     */
    public void validateResponse(JSONObject response) throws Exception {
        if (response == null) {
            throw new IOException("No response returned");
        }

        if (response.has("error")) {
            // The server's error text becomes the exception message, with code 0.
            throw new ServerException(0, response.getString("error"));
        }

        if (!response.has("ratingSummary")) {
            throw new ServerException(0, "No ratingSummary found in the response");
        }
    }

    /**
     * True once setJson has set the firm list, and false again after clear.
     */
    public boolean isLoaded() {
        return (this.mFirmList != null);
    }

    public boolean isLoading() {
        return (this.mLoadTask != null);
    }

    /**
     * Synchronized on this object, which is the same lock the task takes before writing its
     * results, so a cancel and a result write cannot interleave.
     */
    public synchronized void cancelLoading() {
        if (!isLoading()) {
            return;
        }

        // The task's cancel override also sets mLoadTask to null and fires onCancel to the
        // listeners.
        this.mLoadTask.cancel(true);
        this.mLoadTask = null;
    }

    /**
     * Cancels any running load first, so a finishing task cannot refill the fields that were just
     * reset. The phone number, position and listeners are kept, so the same object can be loaded
     * again.
     */
    public synchronized void clear() {
        this.cancelLoading();
        this.mFirmList = null;
        this.mRating = 0;
        this.mRatingCountUsefull = 0;
        this.mRatingCountNormal = 0;
        this.mRatingCountAnnoying = 0;
        this.mRatingCountDangerous = 0;
        this.mNoRating = false;
        this.mContactName = null;
        this.mDeviceContactLoaded = false;
        this.mLoadError = null;
        this.mRatingCommentList = null;
    }

    /**
     * A second call while a load is running does nothing. The new task is stored before start, so
     * isLoading is already true when onStart notifies the listeners.
     */
    public void load(UserInfo userInfo) {
        if (this.isLoading()) {
            return;
        }

        this.mLoadTask = new NumberRatingTask(userInfo);
        this.mLoadTask.start();
    }

    // Task methods

    protected class NumberRatingTask extends AbstractServerTask<JSONObject> {

        private final UserInfo mUserInfo;

        public NumberRatingTask(UserInfo userInfo) {
            this.mUserInfo = userInfo;
        }

        @Override
        public AbstractServerTask<JSONObject> start() {
            NumberRating.this.onStart();
            return super.start();
        }

        @Override
        protected JSONObject doInBackground() {
            JSONObject response = null;
            try {
                // Extends the base request from LormelinApplication with the phone number and a
                // fixed country id.
                JSONObject request = LormelinApplication.getBaseRequestObject(this.mUserInfo);
                UtilJson.put(request, "phone", NumberRating.this.mPhoneNumber);
                UtilJson.put(request, "countryId", 59);

                FileLogger.log(null, "<RATING>: " + NumberRating.this + ": Loading in progress:\n" + request);

                final String HOST = "https://crm.rating-service.example/api";
                final String METHOD = "/getPhoneSearchInfo";
                response = this.exchangeJSONObject(HOST, METHOD, request, true);
                // The reply is validated before anything is written, so a rejected reply leaves
                // the previous data in place.
                NumberRating.this.validateResponse(response);
                // A load that was cancelled meanwhile (clear, cancelLoading) leaves the fields
                // to what came after it.
                synchronized (NumberRating.this) {
                    // The check runs under the lock so that a cancel from another thread cannot
                    // slip in between the identity check and the write.
                    if (NumberRating.this.mLoadTask == this) {
                        NumberRating.this.setJson(response);
                        NumberRating.this.mLoadError = null;
                    }
                }
            } catch (Exception e) {
                Log.w(this.getClass().getSimpleName(), "Failed to load number rating: " + e);
                synchronized (NumberRating.this) {
                    if (NumberRating.this.mLoadTask == this) {
                        NumberRating.this.mLoadError = e;
                    }
                }
            }

            // The raw response, or null if the exchange threw first, is passed to onPostExecute as
            // its result.
            return response;
        }

        @Override
        public void cancel(boolean mayInterruptIfRunning) {
            super.cancel(mayInterruptIfRunning);
            // Clearing the field lets a new load start at once, and it makes the old task's later
            // identity checks fail.
            NumberRating.this.mLoadTask = null;
            NumberRating.this.onCancel();

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // A cancelled load has told its listeners already, and a newer one may be running.
            if (NumberRating.this.mLoadTask != this) {
                return;
            }
            // Clearing the field before notifying means listeners see isLoading as false and can
            // start a new load from inside their callback.
            NumberRating.this.mLoadTask = null;

            if (NumberRating.this.mLoadError == null) {
                NumberRating.this.onFinish(result);
            } else {
                NumberRating.this.onError(NumberRating.this.mLoadError);
            }
        }
    }

    /**
     * Runs from the task's start on the thread that called it. Every dispatch method skips null
     * entries in the listener list.
     */
    protected void onStart() {
        for (ApiListener listener : this.mApiListenerList) {
            if (listener == null) {
                continue;
            }

            listener.onStart(this);
        }
    }

    protected void onCancel() {
        for (ApiListener listener : this.mApiListenerList) {
            if (listener == null) {
                continue;
            }

            listener.onCancel(this);
        }
    }

    protected void onFinish(JSONObject response) {
        FileLogger.log(null, "<RATING>: " + this + ": Loading finished:\n" + response);

        // A successful load clears the stale flag that RatingManager.clearNumberRatingData sets.
        this.mNeedRefresh = false;

        for (ApiListener listener : this.mApiListenerList) {
            if (listener == null) {
                continue;
            }

            listener.onFinish(this, response);
        }
    }

    protected void onError(Exception error) {
        FileLogger.log(null, "<RATING>: " + this + ": Loading failed:\n" + error);

        for (ApiListener listener : this.mApiListenerList) {
            if (listener == null) {
                continue;
            }

            listener.onError(this, error);
        }
    }

    /**
     * A null context leaves both the contact name and the loaded flag unchanged.
     */
    public void loadDeviceContact(Context context) {
        if (context == null) {
            return;
        }

        final CallWindowManager callWindowManager = CallWindowManager.from(context);
        final Map<String, String> contact = callWindowManager.getDeviceContact(this.mPhoneNumber);

        // The flag is set even when no contact matches, so callers can tell "looked up, none
        // found" apart from "not looked up".
        this.mDeviceContactLoaded = true;
        if (contact == null) {
            this.mContactName = null;
            return;
        }

        this.mContactName = contact.get(ContactsContract.Contacts.DISPLAY_NAME);
    }

    // Listeners

    public interface ApiListener {

        public void onStart(NumberRating sender);

        public void onCancel(NumberRating sender);

        public void onFinish(NumberRating sender, JSONObject json);

        public void onError(NumberRating sender, Exception error);

    }

    /**
     * Null listeners and listeners already in the list (compared with equals) are ignored, so each
     * listener hears each event once.
     */
    public void addListener(ApiListener listener) {
        if (listener == null) {
            return;
        }

        if (this.mApiListenerList.contains(listener)) {
            return;
        }

        this.mApiListenerList.add(listener);
    }

    public void removeListener(ApiListener listener) {
        if (listener == null) {
            return;
        }

        this.mApiListenerList.remove(listener);
    }

    // Getters / setters

    public String getPhoneNumber() {
        return this.mPhoneNumber;
    }

    public int getFirmCount() {
        if (this.mFirmList == null) {
            return 0;
        }

        return this.mFirmList.size();
    }

    public Firm getFirm(int index) {
        // An out-of-range index returns null rather than throwing, and so does any index when no
        // firm list is loaded.
        if (index < 0 || index >= this.getFirmCount()) {
            return null;
        }

        return this.mFirmList.get(index);
    }

    public String getFirmName(int index) {
        Firm firm = this.getFirm(index);
        if (firm == null) {
            return null;
        }

        return firm.getFirmName();
    }

    /**
     * A null or empty separator falls back to ", ".
     */
    public String getFirmNames(CharSequence separator) {
        if (TextUtils.isEmpty(separator)) {
            separator = ", ";
        }

        StringBuilder names = new StringBuilder();
        String name = this.getFirmName(0);
        // The walk stops at the first firm whose name is null or empty, so firm names A, null and
        // C give just "A".
        for (int i = 0; !TextUtils.isEmpty(name); i++) {
            if (i > 0) {
                names.append(separator);
            }

            names.append(name);

            // Load next name
            name = this.getFirmName(i + 1);
        }

        return names.toString();
    }

    /**
     * Returns null for a maxCount of zero or less, but an empty string when there are no firms.
     * For example, firm names A, B and C with maxCount 2 and a null separator give "A, B".
     */
    public String getFirmNames(int maxCount, CharSequence separator) {
        if (maxCount <= 0) {
            return null;
        }

        if (TextUtils.isEmpty(separator)) {
            separator = ", ";
        }

        StringBuilder names = new StringBuilder();
        String name = null;
        for (int i = 0; i < maxCount; i++) {
            name = this.getFirmName(i);

            // If no other name is available, stop
            if (TextUtils.isEmpty(name)) {
                break;
            }

            // Add separator if not first item
            if (i > 0) {
                names.append(separator);
            }

            // Append the name
            names.append(name);
        }

        return names.toString();
    }

    public String getRatingCode() {
        return this.mRatingCode;
    }

    public double getRating() {
        return this.mRating;
    }

    public int getRatingCountUsefull() {
        return this.mRatingCountUsefull;
    }

    public int getRatingCountNormal() {
        return this.mRatingCountNormal;
    }

    public int getRatingCountAnnoying() {
        return this.mRatingCountAnnoying;
    }

    public int getRatingCountDangerous() {
        return this.mRatingCountDangerous;
    }

    public List<RatingComment> getRatingCommentList() {
        return this.mRatingCommentList;
    }

    public String getContactName() {
        return this.mContactName;
    }

    public boolean isDeviceContactLoaded() {
        return this.mDeviceContactLoaded;
    }

    public Exception getLoadError() {
        return this.mLoadError;
    }

    /**
     * The icon comes from the rating code, not from the numeric average.
     */
    public int getRatingIcon() {
        return getRatingIcon(this.getRatingCode());
    }

    public Integer getPosition() {
        return this.mPosition;
    }

    public void setPosition(Integer position) {
        this.mPosition = position;
    }

    public boolean getNeedRefresh() {
        return this.mNeedRefresh;
    }

    public void setNeedRefresh(boolean refresh) {
        this.mNeedRefresh = refresh;
    }

    // Override methods

    @Override
    public String toString() {
        final String state;
        // An object that is loaded reports "loaded" even while a reload is running, because that
        // check comes first.
        if (this.isLoaded()) {
            state = "loaded";
        } else if (this.isLoading()) {
            state = "loading";
        } else {
            state = "not loaded";
        }

        final String firms;
        if (this.mFirmList != null) {
            // Each firm is printed through Firm.toString.
            firms = "[" + TextUtils.join(", ", this.mFirmList) + "]";
        } else {
            firms = null;
        }

        return this.getClass().getSimpleName() + "(" + this.getPhoneNumber() + ", status=" + state + ", Device contact=(" + this.isDeviceContactLoaded() + ", " + this.getContactName() + "), " + firms + ")";
    }

    @Override
    public JSONObject getJson() {
        return null;
    }

}
