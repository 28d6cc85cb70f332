/*
 * Refreshes a user's login token against the remote API on a background thread, then refreshes the
 * user's call-monitoring flag, and reports the outcome to a TokenCallback. start(callback) stores
 * the callback and launches the task; doInBackground runs updateToken then updateUserSettings, and
 * onPostExecute notifies the callback and, on success, launches RetrieveDemoPermission.
 * RetrieveDemoPermission asks the server about trial access and shows a dialog on the current
 * activity. The static helpers can also be called without a task, and every network step writes
 * its results back into the shared UserInfo through setToken and setCallMonitoring.
 */
package com.lormelin.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.lormelin.LormelinApplication;
import com.lormelin.R;
import com.lormelin.api.user.UserInfo;
import com.lormelin.api.user.UserManager;
import com.lormelin.fragment.SettingsFragment;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.apihandler.UserAuthenticationException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User token updater
 *
 */
public class UpdateUserTask extends AbstractServerTask<String> {
	/**
	 * The user whose name and password are sent and whose token and monitoring flag are
	 * overwritten by the background work.
	 */
	private UserInfo mUserInfo = null;
	private TokenCallback mCallback = null;
	private JSONObject mDeviceInfoJson = null;

	/**
	 * Set only when updateToken fails, and handed to onTokenError in onPostExecute.
	 */
	private Exception mError = null;

	private Context context;
	UserManager userManager = UserManager.getInstance(context);


	/**
	 * Needed callback interface methods
	 *
	 */
	public interface TokenCallback {
		/**
		 * Token has been updated
		 *
		 * @param userInfo
		 */
		void onTokenUpdate(UserInfo userInfo);

		/**
		 * Token could not be updated for some reason
		 *
		 * @param error
		 */
		void onTokenError(Exception error);
	}

	public UpdateUserTask(UserInfo userInfo, Context context) {
		mUserInfo = userInfo;
		this.context = context;
	}

	/**
	 * If the callback is null, onPostExecute reports nothing, though the task still runs.
	 */
	public AbstractServerTask<String> start(TokenCallback callback) {
		mCallback = callback;
		return super.start();
	}

	/**
	 * Restarts this task only when the response carries a wrong-token or invalid-login error,
	 * keeping whatever callback was stored earlier; a null return tells the caller that no refresh
	 * was started.
	 */
	public AbstractServerTask<String> checkUpdate(JSONObject responseObject) {
		if (checkInvalidTokenResponse(responseObject)) {
			start();
			return this;
		}

		return null;
	}

	@Override
	protected String doInBackground() {
		String token = null;

		// A token failure ends the work with a null result, which onPostExecute treats as an
		// error.
		try {
			token = updateToken(mUserInfo, mDeviceInfoJson);
		} catch (Exception exception) {
			Log.e(getClass().getSimpleName(), "Update token error: " + exception);
			mError = exception;
			return null;
		}

		// A settings failure is only logged, so the token is still returned and reported as a
		// success.
		try {
			updateUserSettings(mUserInfo);
		} catch (Exception exception) {
			Log.e(getClass().getSimpleName(), "Update user settings error: " + exception);
		}

		return token;
	}

	@Override
	protected void onPostExecute(String token) {
		super.onPostExecute(token);

		// RetrieveDemoPermission runs only after a successful token update.
		if (mCallback != null) {
			if (token != null) {
				mCallback.onTokenUpdate(mUserInfo);
				new RetrieveDemoPermission().execute();

			} else {
				mCallback.onTokenError(mError);
			}
		}
	}

	/**
	 * Examples: {"error":{"message":"Wrong token"}} gives true and {"error":"Invalid login"} gives
	 * true. {"error":"Timeout"}, a response without "error", or an error object lacking "message"
	 * (caught JSONException) all give false.
	 */
	public static boolean checkInvalidTokenResponse(JSONObject response) {
		String errorMessage = null;
		if (response != null) {
			if (response.has("error")) {
				try {
					Object errorObj = response.get("error");

					if (errorObj != null) {
						if (errorObj instanceof JSONObject) {
							JSONObject jsonOb = ((JSONObject) errorObj);
							errorMessage = jsonOb.getString("message");
						} else
							errorMessage = errorObj.toString();
					}

					if (errorMessage != null)
						return (errorMessage.contains("Wrong token") || errorMessage
								.contains("Invalid login"));
				} catch (JSONException e) {
					Log.e(UpdateUserTask.class.getSimpleName(),
							"Failed to check response: " + e);
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Returns null when the response does not call for a new token.
	 */
	public static String checkUpdateToken(JSONObject response, UserInfo userInfo,
										  JSONObject deviceInfoJson) throws IOException, JSONException,
			UserAuthenticationException {
		if (checkInvalidTokenResponse(response)) {
			return updateToken(userInfo, deviceInfoJson);
		}

		return null;
	}

	/**
	 * Rejects a user without a name or password, then sends the login JSON to /checkToken. A new
	 * token is fetched from /getNewToken when that check reports an error, returns a null or "0"
	 * token, or the user has no stored token. Otherwise the user's existing token is kept. Any
	 * exception is logged and rethrown.
	 */
	public static String updateToken(UserInfo userInfo, JSONObject deviceInfoJson) throws IOException,
			JSONException, UserAuthenticationException {


		String newToken = null;
		if (userInfo == null || userInfo.getName() == null) {
			throw new UserAuthenticationException("No valid user to update");
		} else if (userInfo.getPassword() == null) {
			throw new UserAuthenticationException("No password provided");
		}

		//Check user token
		JSONObject request = userInfo.getJsonLogin();

		JSONObject baseObject = LormelinApplication.getBaseRequestObject(userInfo);
		if (baseObject != null) {
			// put replaces existing keys, so base-request fields win over same-named login fields.
			for (Iterator<String> iter = baseObject.keys(); iter.hasNext(); ) {
				String key = iter.next();
				request.put(key, baseObject.get(key));
			}
		}

		try {
			JSONObject responseJson = exchangeJSONObject(
					"https://crm.vendor.example/api", "/checkToken", request, true);
			// the response carries the token, so only its presence is logged
			Log.d(UpdateUserTask.class.getSimpleName(), "Check User token response, has token: " + responseJson.has("token"));
			if (responseJson.has("error")) {
				// The old token is dropped so the new-token request goes out without it.
				request.remove("token");
				responseJson = exchangeJSONObject("https://crm.vendor.example/api",
						"/getNewToken", request, true);

				// parseToken throws a UserAuthenticationException carrying the server's error text
				// when no token is present.
				newToken = parseToken(responseJson);
				Log.d(UpdateUserTask.class.getSimpleName(), "New User token response, has token: " + responseJson.has("token"));
				userInfo.setToken(newToken);
			} else {
				String token = parseToken(responseJson);
				if (token == null || token.equals("0") || userInfo.getToken() == null) {
					request.remove("token");
					responseJson = exchangeJSONObject("https://crm.vendor.example/api",
							"/getNewToken", request, true);

					newToken = parseToken(responseJson);
					Log.d(UpdateUserTask.class.getSimpleName(), "New User token response, has token: " + responseJson.has("token"));
					userInfo.setToken(newToken);
				}
			}
		} catch (Exception e) {
			Log.w(UpdateUserTask.class.getSimpleName(), "Couldn't get new user token", e);
			throw e;
		}

		// This is either the token just stored or the one the user already had.
		return userInfo.getToken();
	}

	/**
	 * A null response yields null. A response without "token" throws an exception holding its
	 * "error" string, or a JSONException if "error" is absent too.
	 */
	public static String parseToken(JSONObject responseJson) throws JSONException,
			UserAuthenticationException {
		if (responseJson != null) {
			if (!responseJson.has("token"))
				throw new UserAuthenticationException(responseJson.getString("error"));

			return responseJson.getString("token");
		}

		return null;
	}

	/**
	 * Needs a non-empty token, so it must run after a successful updateToken.
	 */
	public static void updateUserSettings(UserInfo userInfo) throws IOException,
			JSONException, UserAuthenticationException {
		if (userInfo == null) {
			throw new UserAuthenticationException("No user stored");
		} else if (TextUtils.isEmpty(userInfo.getToken())) {
			throw new UserAuthenticationException("User does not have valid token");
		}

		// update call monitoring setting
		JSONObject request = LormelinApplication.getBaseRequestObject(userInfo);
		try {
			JSONObject responseJson = exchangeJSONObject("https://crm.vendor.example/api",
					"/hasCallMonitoring", request, true);
			Log.d(UpdateUserTask.class.getSimpleName(), "User call monitoring response: " + responseJson);

			userInfo.setCallMonitoring(parseCallMonitoring(responseJson));
		} catch (Exception e) {
			Log.w(UpdateUserTask.class.getSimpleName(), "Couldn't update user settings: ",
					e);
			throw e;
		}
	}

	/**
	 * Only a monitoring value of 1 gives true; 0, 2, a missing key or a null response give false.
	 * A non-integer value throws JSONException.
	 */
	public static boolean parseCallMonitoring(JSONObject responseJson)
			throws JSONException, UserAuthenticationException {
		if (responseJson != null) {
			if (responseJson.has("monitoring")) {
				int monitoring = responseJson.getInt("monitoring");
				return (monitoring == 1);
			}
		}

		return false;
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	/**
	 * Asks /hasCallTrialVersion whether the user has trial access, then picks at most one dialog
	 * on the UI thread and records the result for the next run.
	 */
	class RetrieveDemoPermission extends AsyncTask<Void, Void, JSONObject> {

		private Exception exception;

		@Override
		protected JSONObject doInBackground(Void... voids) {
			JSONObject responseJson = null;
			try {
				responseJson = exchangeJSONObject("https://crm.vendor.example/api",
						"/hasCallTrialVersion", LormelinApplication.getBaseRequestObject(getUserInfo()), true);
				// The result is delivered one second after the exchange finishes.
				SystemClock.sleep(1000);
			} catch (Exception e) {
				try {
					Log.w(getClass().getSimpleName(), "Failed to get demo permission: " + e);
				} catch (Exception logException) {
					exception = logException;
				}
				// A failed request yields a null response, which onPostExecute treats as no trial.
				return null;
			}
			return responseJson;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			// Trial is true only when "trial" is the string "1"; a missing key throws
			// JSONException, which is caught and leaves it false.
			boolean trial = false;
			try {
				if (response != null && response.getString("trial").equals("1"))
					trial = true;
				else if (response != null && response.getString("trial").equals("0"))
					trial = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Branch order matters. A trial shows the activation dialog once. A drop from trial to
			// no trial shows the expired dialog. Otherwise, a reminder is shown once the scheduled
			// date has passed.
			if (trial) {
				if (!userManager.hasBeenDemoActivateDialogSeen()) {
					String finalHtml =
							"<p>" +
									LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_activate_dialog_text_part1) +
									"</p>" +
									"<p>" +
									LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_activate_dialog_text_part2) +
									"</p>" +
									"<p>" +
									LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_activate_dialog_text_part3) +
									" <a href='" + LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_activate_dialog_text_link) + "'>" +
									LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_activate_dialog_text_link) + "</a>" +
									"</p>" +
									"<p>" +
									LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_activate_dialog_text_part4) +
									"</p>";
					AlertDialog.Builder builder = new AlertDialog.Builder(LormelinApplication.getCurrentAcivity());
					// The two-argument fromHtml exists only from API 24 (N); older devices use the
					// one-argument form.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						builder.setMessage(android.text.Html.fromHtml(finalHtml,Html.FROM_HTML_MODE_LEGACY));
					}
					else {
						builder.setMessage(android.text.Html.fromHtml(finalHtml));
					}
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Marking the dialog seen stops it from reappearing on later trial
							// responses.
							userManager.setDemoActivateDialogSeen(true);
							SettingsFragment.setDemoActivate(true);
						}
					});
					AlertDialog alertDialog = builder.create();
					// The dialog is shown before its message TextView is looked up below, so the
					// view exists when LinkMovementMethod is set; that makes the HTML link
					// clickable.
					alertDialog.show();


					((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else if (userManager.getLastDemoPermission()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LormelinApplication.getCurrentAcivity());
				builder.setTitle(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_expired));
				builder.setMessage(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.demo_expired_dialog_text));

				builder.setPositiveButton(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.do_you_want_to_know_more_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LormelinApplication.getCurrentAcivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://call.vendor.example/#verze")));
					}
				});

				builder.setNegativeButton(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.no_button_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();

				// Schedules the monthly reminder one calendar month ahead. For example, 31 January
				// becomes the last day of February, because Calendar clamps the day.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MONTH, 1);
				long nextDayBasicMonthLong = calendar.getTimeInMillis();
				userManager.setNextDemoDate(nextDayBasicMonthLong);
			} else if (userManager.getNextDemoDate() > 0 && Calendar.getInstance().getTimeInMillis() > userManager.getNextDemoDate()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LormelinApplication.getCurrentAcivity());
				builder.setMessage(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.monthly_dialog_text));

				builder.setPositiveButton(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.do_you_want_to_know_more_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LormelinApplication.getCurrentAcivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://call.vendor.example/#verze")));
					}
				});

				builder.setNegativeButton(LormelinApplication.getCurrentAcivity().getResources().getString(R.string.no_button_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MONTH, 1);
				long nextDayBasicMonthLong = calendar.getTimeInMillis();
				userManager.setNextDemoDate(nextDayBasicMonthLong);
			}
			// Storing this run's result lets the next run detect the change from trial to no
			// trial, so the expired dialog appears only on that change.
			boolean lastDemo = trial;
			if (lastDemo)
				userManager.setLastDemoPermission(true);
			else
				userManager.setLastDemoPermission(false);
		}
	}
}
