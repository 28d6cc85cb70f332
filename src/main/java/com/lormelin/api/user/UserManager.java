/*
 * A process-wide singleton that keeps the current user in memory and stores it as JSON under the
 * key "user" in the global preferences. login and updateUser start an UpdateUserTask, and its
 * callback goes to mListenerWrapper, which saves the returned user before passing the result to
 * mListener. Call-info, rating and country settings are read from a preferences file selected by
 * the user's name, so they return defaults or nothing when no user is stored. Boot-start and demo
 * settings live in the global preferences and are not tied to a user.
 */
package com.lormelin.api.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lormelin.LormelinApplication;
import com.lormelin.api.UpdateUserTask;

import jalnenia.util.json.JsonSerializable;

import org.json.JSONObject;

public class UserManager {

    protected static final String PREFERENCE_COUNTRY_NAME = "countryName";
    protected static final String PREFERENCE_COUNTRY_PREFIX = "countryPrefix";
    protected static final String PREFERENCE_COUNTRY_ISO = "countryIso";
    protected static final String PREFERENCE_RATING_TOPIC = "ratingTopic";
    protected static final String PREFERENCE_RATING_COMMENT = "ratingComment";
    protected static final String PREFERENCE_DEVICE_CONTACT_RATING = "deviceContactRating";
    protected static final String PREFERENCE_CALL_INFO = "callInfo";
	protected static final String PREFERENCE_RATING = "rating";
    protected static final String PREFERENCE_CALL_INFO_SHOW_OUTGOING = "callInfoShowOutgoing";
    protected static final String PREFERENCE_CALL_INFO_DEVICE_CONTACTS = "callInfoDeviceContacts";
    public static final String PREFERENCE_ON_BOOT_START = "onBootStart";
    protected static final String PREFERENCE_DEMO_AVAILABLE = "demoAvailable";
    protected static final String PREFERENCE_LAST_DEMO_PERMISSION = "lastDemoPermission";
    protected static final String PREFERENCE_NEXT_DEMO_DATE = "nextDemoDate";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile UserManager sInstance;

    private Context mContext = null;
	private UserInfo mUserInfo = null;

	private UpdateUserTask mUpdateUserTask = null;

	private UpdateUserTask.TokenCallback mListener = null;
	private RatingSettingsListener mRatingSettingsListener = null;

    /**
     * Only the context from the first call is used. Contexts passed on later calls are ignored.
     */
    public static UserManager getInstance(Context context) {
        if(sInstance == null) {
            synchronized (UserManager.class) {
                if(sInstance == null)
                    sInstance = new UserManager(context);
            }
        }
        return sInstance;
    }

	public UserManager(Context _context) {
		// Keeps the application context so the long-lived singleton does not hold on to a
		// shorter-lived one.
		mContext = (_context != null ? _context.getApplicationContext() : _context);
	}
	
	public void login(String _login, String _password) {
		updateUser(new UserInfo(_login, _password));
	}

	public void updateUser() {
		Log.d(getClass().getSimpleName(), "Updating user ...");
		updateUser(getUserInfo());
	}
	
	protected void updateUser(UserInfo _user) {
		// A null user is ignored. So is a user equal, by name and password, to the one a pending
		// task is already handling, so repeated calls do not start duplicate tasks.
		if(_user == null || (mUpdateUserTask != null && _user.equals(mUpdateUserTask.getUserInfo())))
			return;
		mUpdateUserTask = new UpdateUserTask(_user, mContext);
		// The task reports to the wrapper, not to mListener directly, so the result is stored
		// before outside listeners see it.
		mUpdateUserTask.start(mListenerWrapper);
	}
	
	public void cancelUserUpdate() {
		if(mUpdateUserTask != null) {
			try {
				mUpdateUserTask.cancel(true);
			} catch(Throwable e) {
				Log.w(getClass().getSimpleName(), "Failed to cancel user update task: " + e);	
			}
			// The reference is cleared even if cancel threw, so a later updateUser is not blocked.
			mUpdateUserTask = null;
		}
	}

	public void logout() {
		cancelUserUpdate();
		// Passing null removes the stored "user" entry as well as the cached object.
		setUserInfo(null);
	}
	
	public boolean isLogged() {
		// Counts as logged in only if a stored user has both a password and a token. The name is
		// not checked.
		return getUserInfo() != null && getUserInfo().getPassword() != null && getUserInfo().getToken() != null;
	}

	public UserInfo getUserInfo() {
		// Once loaded or set, the cached object is returned without reading the preferences again.
		if(mUserInfo != null)
			return mUserInfo;

		SharedPreferences sp = getPreferences();
		if(sp == null)
			return null;

		try {
			// If "user" is missing or is not valid JSON, the exception is logged and mUserInfo
			// stays null, so the next call tries the preferences again.
			mUserInfo = JsonSerializable.Factory.fromJson(new JSONObject(sp.getString("user", null)), UserInfo.class); 
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "User stored in preferences is not a valid json: " + e);
		}
		return mUserInfo;
	}

    protected void setUserInfo(final UserInfo userInfo) {
        // The cache is updated before the write, and apply saves asynchronously, so reads through
        // getUserInfo see the new value at once.
        mUserInfo = userInfo;
        final SharedPreferences sp = getPreferences();
        if (sp != null) {
            final SharedPreferences.Editor sp_e = sp.edit();
            if (mUserInfo != null) {
                final JSONObject user_json = mUserInfo.getJson();
                sp_e.putString("user", user_json.toString());
            } else
                sp_e.remove("user");

            sp_e.apply();
        }
    }

	public SharedPreferences getPreferences() {
		// A null name selects the global preferences. getUserPreferences passes the user's name
		// instead.
		SharedPreferences sp = LormelinApplication.getPreferences(mContext, null);
		if(sp == null)
			Log.e(getClass().getSimpleName(), "Warning, no global preferences avaialable! (context = " + mContext + ")");
		return sp; 
	}

	public SharedPreferences getUserPreferences() {
		final UserInfo userInfo = getUserInfo();
		// With no user, every per-user getter below returns false or null, and every setter does
		// nothing.
		if(userInfo == null)
			return null;
		return LormelinApplication.getPreferences(mContext, userInfo.getName());
	}

	public UpdateUserTask.TokenCallback getListener() {
		return mListener;
	}

	public void setListener(UpdateUserTask.TokenCallback _mListener) {
		this.mListener = _mListener;
	}
	
	public RatingSettingsListener getRatingSettingsListener() {
		return mRatingSettingsListener;
	}

	public void setRatingSettingsListener(RatingSettingsListener _mListener) {
		this.mRatingSettingsListener = _mListener;
	}

	public boolean isCallInfoEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		// Enabled by default until the user switches it off. The other per-user flags follow the
		// same pattern.
		return sp.getBoolean(PREFERENCE_CALL_INFO, true);
	}
	
	public void setCallInfoEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_CALL_INFO, _enabled).apply();
	}

    public String getCountrySelected() {
        SharedPreferences sp = getUserPreferences();
        if(sp == null)
            return null;
        return sp.getString(PREFERENCE_COUNTRY_NAME, null);
    }

    public String getCountryPrefix() {
        SharedPreferences sp = getUserPreferences();
        if(sp == null)
            return null;
        // An empty prefix is the default when a user exists, but the result is null when there is
        // no user.
        return sp.getString(PREFERENCE_COUNTRY_PREFIX, "");
    }

    public String getCountryIso() {
        SharedPreferences sp = getUserPreferences();
        if(sp == null)
            return null;
        return sp.getString(PREFERENCE_COUNTRY_ISO, null);
    }

    /**
     * save selected country
     * @param prefix prefix
     * @param name long name
     * @param iso iso
     */
    public void setCountry(String prefix, String name, String iso){
        SharedPreferences sp = getUserPreferences();
        if(sp == null)
            return;
        // Each value goes through its own edit and apply, so the three keys are saved separately.
        sp.edit().putString(PREFERENCE_COUNTRY_PREFIX, prefix).apply();
        sp.edit().putString(PREFERENCE_COUNTRY_NAME, name).apply();
        sp.edit().putString(PREFERENCE_COUNTRY_ISO, iso).apply();
    }

    /**
     * set prefix
     * @param prefix prefix
     */
    public void setPrefix(String prefix){
        SharedPreferences sp = getUserPreferences();
        if(sp == null)
            return;
        sp.edit().putString(PREFERENCE_COUNTRY_PREFIX, prefix).apply();
    }

	public boolean isCallInfoShowOutgoingEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		return sp.getBoolean(PREFERENCE_CALL_INFO_SHOW_OUTGOING, true);
	}
	
	public void setCallInfoShowOutgoingEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_CALL_INFO_SHOW_OUTGOING, _enabled).apply();
	}

	public boolean isCallInfoDeviceContactsEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		return sp.getBoolean(PREFERENCE_CALL_INFO_DEVICE_CONTACTS, true);
	}
	
	public void setCallInfoDeviceContactsEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_CALL_INFO_DEVICE_CONTACTS, _enabled).apply();
	}
	
	public boolean isRatingEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		return sp.getBoolean(PREFERENCE_RATING, true);
	}
	
	public void setRatingEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_RATING, _enabled).apply();
		// The listener is copied to a local first, then told about the change after the flag is
		// saved.
		RatingSettingsListener l = mRatingSettingsListener;
		if(l != null)
			l.onRatingSettingsChanged(_enabled);
	}

	public boolean isRatingTopicEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		return sp.getBoolean(PREFERENCE_RATING_TOPIC, true);
	}
	
	public void setRatingTopicEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_RATING_TOPIC, _enabled).apply();
	}

	public boolean isRatingCommentEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		return sp.getBoolean(PREFERENCE_RATING_COMMENT, true);
	}
	
	public void setRatingCommentEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_RATING_COMMENT, _enabled).apply();
	}

	public boolean isDeviceContactRatingEnabled() {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return false;
		return sp.getBoolean(PREFERENCE_DEVICE_CONTACT_RATING, true);
	}
	
	public void setDeviceContactRatingEnabled(boolean _enabled) {
		SharedPreferences sp = getUserPreferences();
		if(sp == null)
			return;
		sp.edit().putBoolean(PREFERENCE_DEVICE_CONTACT_RATING, _enabled).apply();
	}

    public boolean isOnBootStartEnabled() {
        // Global preferences, so this setting survives logout and switching users.
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return false;
        return sp.getBoolean(PREFERENCE_ON_BOOT_START, true);
    }

    public void setOnBootStartEnabled(boolean _enabled) {
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return;
        sp.edit().putBoolean(PREFERENCE_ON_BOOT_START, _enabled).apply();
    }

    public boolean hasBeenDemoActivateDialogSeen(){
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return true;
        return sp.getBoolean(PREFERENCE_DEMO_AVAILABLE, false);
    }

    public void setDemoActivateDialogSeen(boolean value){
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return;
        sp.edit().putBoolean(PREFERENCE_DEMO_AVAILABLE, value).apply();
    }

    public boolean getLastDemoPermission(){
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return false;
        return sp.getBoolean(PREFERENCE_LAST_DEMO_PERMISSION, false);
    }

    public void setLastDemoPermission(boolean value){
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return;
        sp.edit().putBoolean(PREFERENCE_LAST_DEMO_PERMISSION, value).apply();
    }

    public long getNextDemoDate() {
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return -1;
        // -1 means no next demo date has been stored.
        return sp.getLong(PREFERENCE_NEXT_DEMO_DATE, -1);
    }

    public void setNextDemoDate(long next) {
        SharedPreferences sp = getPreferences();
        if(sp == null)
            return;
        sp.edit().putLong(PREFERENCE_NEXT_DEMO_DATE, next).apply();
    }

	/**
	 * Receives results from the active UpdateUserTask and keeps mUpdateUserTask, the stored user
	 * and mListener in step.
	 */
	private final UpdateUserTask.TokenCallback mListenerWrapper = new UpdateUserTask.TokenCallback() {
		@Override
		public void onTokenUpdate(UserInfo _userInfo) {
			// A task that logout cancelled or a newer login replaced leaves the stored user alone.
			if (mUpdateUserTask == null || mUpdateUserTask.getUserInfo() != _userInfo)
				return;
			// Cleared before the user is saved, so a new updateUser call is no longer blocked by
			// the finished task.
			mUpdateUserTask = null;

			if (_userInfo!=null) {
				// Records when the token was refreshed, which is the time UserInfo.needUpdate
				// measures from.
				_userInfo.setLastUpdate (System.currentTimeMillis());
			}

			// A null result logs the user out of storage, because setUserInfo(null) removes the
			// "user" entry.
			setUserInfo(_userInfo);

			if(mListener != null)
				mListener.onTokenUpdate (_userInfo);
		}

		@Override
		public void onTokenError(Exception _e) {
			// Unlike onTokenUpdate, this does not check which task failed. It clears the pending
			// task and leaves the stored user as it was.
			mUpdateUserTask = null;
			if(mListener != null) {
				mListener.onTokenError(_e);
			}
		}
	};

	/**
	 * Receives the new value each time setRatingEnabled saves it, as long as per-user preferences
	 * exist.
	 */
	public interface RatingSettingsListener {

		void onRatingSettingsChanged(boolean _enabled);
	}
}
