/*
 * Holds one user's name, password, session token, call-monitoring flag and last-update time, and
 * converts them to and from JSON through getJson and setJson. getJsonLogin builds a smaller
 * payload with only the credentials. needUpdate compares the time since mLastUpdate with a
 * five-minute interval. Equality looks only at name and password.
 */
package com.lormelin.api.user;

import jalnenia.util.UtilJson;
import jalnenia.util.json.JsonSerializable;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UserInfo implements JsonSerializable {

	/**
	 * Five minutes, which is 300000 ms, the age after which needUpdate reports true.
	 */
	protected static final long 	UPDATE_INTERVAL_MS_MIN  = TimeUnit.MINUTES.toMillis(5);  // 1 minute := 60000 ms

	
	private String 		mName        = null;
	private String 		mPassword    = null;  
	private String 		mToken       = null;
	private boolean 	mCallMonitoring = false;
	/**
	 * Starts at construction time, so a new instance reports no need to update for five minutes.
	 */
	private long		mLastUpdate  = System.currentTimeMillis(); 
	

	public UserInfo() {
	}

	public UserInfo(String _name, String _password) {
		mName = _name;
		mPassword = _password;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String _name) {
		this.mName = _name;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String _pwd) {
		this.mPassword = _pwd;
	}
	
	public String getToken() {
		return mToken;
	}
	
	public void setToken(String _token) {
		this.mToken = _token;
	}
	
	public boolean callMonitoring() {
		return mCallMonitoring;
	}
	
	public void setCallMonitoring(boolean _enabled) {
		this.mCallMonitoring = _enabled;
	}
	
	public long getLastUpdate() {
		return mLastUpdate;
	}
	
	public void setLastUpdate(long _v) {
		mLastUpdate = _v;
	}
	
	
	public boolean needUpdate() {
		// The comparison is strict: with 300000 ms elapsed it returns false, and with 300001 ms it
		// returns true.
		return System.currentTimeMillis() - mLastUpdate > UPDATE_INTERVAL_MS_MIN;
	}

	/**
	 * @return : user info
	 */
	@Override
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		UtilJson.put(json, "name", mName);
		UtilJson.put(json, "password", mPassword);
		UtilJson.put(json, "token", mToken);
		UtilJson.put(json, "callMonitoring", mCallMonitoring);
		UtilJson.put(json, "lastUpdate", mLastUpdate);
		return json; 
	}
	
	@Override
	public void setJson(JSONObject _json) throws Exception {
		// org.json getString and getBoolean throw when a key is missing, so name, password, token
		// and callMonitoring are all required.
		mName 			= _json.getString("name");
		mPassword 		= _json.getString("password");
		mToken 			= _json.getString("token");
		mCallMonitoring = _json.getBoolean("callMonitoring");
		// lastUpdate is optional; when it is absent, the value set at construction is kept.
		mLastUpdate     = UtilJson.getLong(_json, "lastUpdate", mLastUpdate);
	}
	
	/**
	 * @return : login info
	 */
	public JSONObject getJsonLogin() {
		JSONObject json = new JSONObject();
		// The name is sent under the key "login", not "name".
		UtilJson.put(json, "login", mName);        
		UtilJson.put(json, "password", mPassword);
		return json; 
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof UserInfo))
			return false;
		UserInfo tmp = (UserInfo) o; 
		
		// A null name or password on this side makes equals false, even against the same object.
		// Token, flag and time are ignored.
		String thisName = getName();
		if(thisName == null || !thisName.equals(tmp.getName()))
			return false;
		
		String thisPwd = getPassword();
		if(thisPwd == null || !thisPwd.equals(tmp.getPassword()))
			return false;
		
		return true;
	}

    @Override
    public String toString() {
        // The password is left out of the string.
        return getClass().getSimpleName() + "(name=" + getName() + ", token=" + getToken() + ", callMonitoring=" + callMonitoring() + ")";
    }
}
