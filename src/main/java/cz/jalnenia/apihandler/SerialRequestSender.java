/*
 * Keeps a persistent queue of JSON requests in a Realm database and uploads them one at a time,
 * oldest "time" first. Adding a request, directly or through a main-looper post, runs a Realm
 * transaction. Its success passes the open Realm to sendRequest(Realm), which reads the queue head
 * and, when canSend() allows, stores it in mRequest, clears canSend and starts the inherited task.
 * The overridden doInBackground uploads the request with optional interception, token refresh and
 * validation. onPostExecute then deletes the stored row if the response was accepted, or schedules
 * a retry of the queue on the main looper if it was not, and restores canSend; each Realm passes
 * along the chain of transactions and is closed by the step that ends it.
 */
package cz.jalnenia.apihandler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is both the background task and a Request.Callback, so its success and fail overrides
 * fan results out to listeners and drive retries.
 */
public class SerialRequestSender extends AbstractServerTask<JSONObject> implements Request.Callback
{
    @NonNull
    protected static Context mContext = null;
    /**
     * Retry delay in milliseconds used when no RetryHandler is set: 1000 * 30 = 30000 ms.
     */
    protected static final long mDefaulRetryDelay = 1000 * 30;
    protected static final String REQUEST_STORAGE_PATH = "cache/request/requestStore.txt";
    protected static SerialRequestSender instance = null;

    private Request mRequest = null;

    private Exception mError = null;

    /**
     * False while one request is uploading and set back to true in onPostExecute; together with
     * isPaused it gates every start of a new upload, which keeps sending serial.
     */
    private boolean canSend = true;
    /**
     * Static and changed only through startOrStopSending, so a pause applies to every instance.
     */
    private static boolean isPaused;

    private TokenHandler mTokenHandler = null;
    private RetryHandler mRetryHandler = null;
    private LogListener mLogListener = null;
    private SkipRequestHandler mSkipRequestHandler = null;
    private ConnectionHandler mConnectionHandler = null;
    /**
     * Notified in registration order by success and fail; addListener does not check for
     * duplicates, so one listener can be called twice.
     */
    private List<Request.Callback> mListenerList = new ArrayList<>();

    private RequestInterceptor mInterceptor = null;
    private ResponseValidator mValidator = null;

    public SerialRequestSender(@NonNull Context context)
    {
        mContext = (null != context) ? context.getApplicationContext() : context;
    }

    /**
     * Lazily creates one shared instance; later calls ignore their context and return the first
     * instance, while a null context yields null even when an instance exists.
     */
    public static SerialRequestSender getInstance(Context context)
    {
        if(null != context)
        {
            if(null == instance) { instance = new SerialRequestSender(context); }
        }
        else
        {
            return null;
        }
        return instance;
    }

    /**
     * Opens the request store with schema version 1 and wipes it instead of migrating when the
     * schema changes. If opening throws IllegalArgumentException, the file is deleted and opened
     * again with the same settings, so stored requests are lost and sending can continue. The
     * returned Realm is handed to a transaction, which closes it.
     */
    protected Realm buildRealm()
    {
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder(mContext)
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();

        Realm realm;
        try
        {
            realm = Realm.getInstance(realmConfiguration);
        }
        catch (IllegalArgumentException e)
        {
            realm = null;
        }
        // realm is null only when the catch above ran.
        if(null == realm)
        {
            Realm.deleteRealm(realmConfiguration);
            realm = Realm.getInstance(new RealmConfiguration.Builder(mContext)
                    .schemaVersion(1)
                    .deleteRealmIfMigrationNeeded()
                    .build());
        }
        return realm;
    }

    protected void removeRequest(Request request)
    {
        // The removal's success continues into sendRequest(Realm), so removing a request also
        // tries to start the next one.
        new RequestRemoveTransaction(buildRealm(), request).run();
    }

    public boolean canSend()
    {
        // Both the per-upload flag and the global pause must allow sending.
        return canSend && !isPaused;
    }

    public void startOrStopSending(boolean enable)
    {

        // Resuming tries to send the queue head at once; pausing does not stop an upload that is
        // already running.
        isPaused=!enable;
        if(enable) send();
        Log.d("testApp-pausing", "startOrStopSending: "+isPaused);

    }

    /**
     * Only forwards the current connection state to the ConnectionHandler; it does not resume
     * sending itself.
     */
    public void connectionChanged()
    {
        if(null != mConnectionHandler)
        {
          Log.d("testApp-connectionChang", "connectionChanged");
            mConnectionHandler.connectionChanged(this, isConnected());
        }
    }

    /**
     * Returns true only when it gave the Realm to a RequestSendTransaction, which then closes it.
     * On false the caller still holds the Realm and must close it, as send(Request) does and as
     * the transaction hooks do by returning false.
     */
    private boolean sendRequest(Realm realm)
    {
        if(canSend() && null != realm && !realm.isClosed())
        {
            Log.d(getClass().getSimpleName(), "Stored requests sending start succeed");
            reportLog(this, "Stored requests sending start succeed");
            Log.d("testApp-sending", "sending realm");
            new RequestSendTransaction(realm).run();
            return true;
        }
        Log.d(getClass().getSimpleName(), "Stored requests sending start failed");
        reportLog(this, "Stored requests sending start failed");
        return false;
    }

    /**
     * Receives the queue head read by RequestSendTransaction. The check and the clearing of
     * canSend happen under the instance lock, so two callbacks cannot both start an upload. A
     * skipped request is deleted instead of sent, and the deletion's success goes on with the next
     * head.
     */
    private void sendRequest(Request request)
    {
        String msg;
        synchronized(SerialRequestSender.this)
        {
            if(canSend())
            {
                if(skipRequest(request))
                {
                    Log.d("testApp-skip","skipRequest");
                    removeRequest(request);
                    Log.d("testApp-remove","skipRequest: "+request.toString());
                    return;
                }
                Log.d("testApp-sending","sending request");
                mRequest = request;
                if(null != mRequest)
                {
                    Log.d("testApp-sendingReq", "sendRequest: "+request.toString());
                    canSend = false;
                    msg = "Request upload start succeed: (" + "id=" + mRequest.getId() + ", url=" + mRequest.getUrl() + ")";
                    Log.d(getClass().getSimpleName(), msg);
                    reportLog(this, msg);
                    // Hands the upload of mRequest to the inherited task, whose doInBackground and
                    // onPostExecute are overridden below.
                    SerialRequestSender.this.start();
                }
                else {
                    Log.d("testApp-sendingReq", "sendRequest: null");
                    msg = "Request upload start succeed: null (setting canSend = true)";
                    Log.d(getClass().getSimpleName(), msg);
                    reportLog(this, msg);
                    // An empty queue leaves sending allowed, so the next added request can start
                    // at once.
                    canSend = true;
                }
                return;
            }
        }
        // Reached when sending is paused or an upload is running; the request stays stored and is
        // read again by a later run of the chain or by a retry.
        if(null != request)
        {
            Log.d(getClass().getSimpleName(), msg = "Request upload start failed: (" + "id=" + request.getId() + ", url=" + request.getUrl() + ")");
            reportLog(this, msg);
        }
        else
        {
            Log.d(getClass().getSimpleName(), msg = "Request upload start failed: " + "null");
            reportLog(this, msg);
        }
    }



    /**
     * Callback for getRequestQueue; both methods do nothing by default, so callers override only
     * what they need.
     */
    public static class RequestListCallback
    {
        public void onFinish(List<Request> requestList) {}
        public void onException(Exception e) {}
    }
    /**
     * Reports a snapshot of all stored requests ordered by id, including one that is uploading;
     * the store is not changed.
     */
    public void getRequestQueue(RequestListCallback callback)
    {
        new RequestListTransaction(buildRealm(), callback).run();
    }

    public void clear()
    {
        // Deletes every stored request without touching an upload in flight; that upload's later
        // removal then finds no row.
        new RequestClearTransaction(buildRealm()).run();
    }


    /**
     * The request currently uploading, or null when idle; set in sendRequest(Request) and cleared
     * in onPostExecute.
     */
    protected Request getRequest()
    {
        return mRequest;
    }

    /**
     * Posts send(null) to the main looper, which only tries to start the stored queue.
     */
    public void submit()
    {
        submit(null);
    }

    public void submit(String urlPath, JSONObject jsonData, Request.Method method)
    {
        submit(new Request(urlPath, jsonData, method));
    }

    /**
     * Defers send(request) to the main looper, so storing and the sending start run on the main
     * thread whatever thread calls this; whether the post succeeded is not reported.
     */
    public void submit(Request request)
    {
        new RequestSubmitter(request).submit(new Handler(SerialRequestSender.this.mContext.getMainLooper()));
    }

    public void submitAsFirst(Request request)
    {
        if(null == request) { return; }
        // The queue is ordered by time and an uploading request is still stored at its head, so
        // index 1 skips it and the new request is placed just before the first request that is
        // waiting.
        int indexFromTop = (null != getRequest())?1:0;
        new GetFirstRequestTransaction(buildRealm(), indexFromTop, new GetFirstRequestCallback() {
            @Override
            public void onFinish(final Request firstRequest)
            {
                if(null != firstRequest)
                {
                    // Example: if the chosen request has time 10000 ms, the new one gets 9000 ms
                    // and sorts ahead of it; with no such request it keeps its own time.
                    request.setTime(new Date(firstRequest.getTime().getTime() - 1000));
                }
                submit(request);
            }
        }).run();
    }

    public void send()
    {
        send(null);
    }

    public void send(String urlPath, JSONObject jsonData, Request.Method method)
    {
        new RequestAddTransaction(buildRealm(), new Request(urlPath, jsonData, method)).run();
    }

    /**
     * A null request only tries to start the queue. A non-null one is stored first, and the add's
     * success then starts the queue head, which need not be this request.
     */
    public void send(Request request)
    {
        Realm realm = buildRealm();
        if(null != request)
        {
            new RequestAddTransaction(realm, request).run();
        }
        else if(!sendRequest(realm)) { realm.close(); }
    }



    /**
     * The result replaces only the local variable in doInBackground, not mRequest.
     */
    private Request interceptRequest(Request request) throws Exception
    {
        if(null != mInterceptor)
        {
            request = mInterceptor.intercept(request);
        }
        return request;
    }

    /**
     * A validator may replace or reject the response; a null response, even with no validator set,
     * is thrown as an Exception so doInBackground records it as a failure.
     */
    private JSONObject handleResponse(Request request, JSONObject response) throws Exception
    {
        if(null != mValidator)
        {
            response = mValidator.validate(request, response);
        }
        if(null == response) { throw new Exception("Validation did not accepted the response"); }
        return response;
    }



    /**
     * Uploads mRequest and returns the accepted response, or null on any failure with the cause
     * kept in mError for onPostExecute. A token is fetched when the first exchange throws
     * UserAuthenticationException or when the TokenHandler says the response requires it. With a
     * token, the request is intercepted again and sent once more; a second authentication failure
     * is not retried and ends in the invalid-login branch.
     */
    @Override
    protected JSONObject doInBackground()
    {
        JSONObject response = null;
        Request request = getRequest();
        if(null != request)
        {

            String msg;
            try
            {
                String token = null;
                request = interceptRequest(request);
                Log.d(getClass().getSimpleName(), msg = "Request uploading (" + "id=" + request.getId() + ", url=" + request.getUrl() + "):\n" + request.getData());
                reportLog(this, msg);

                try
                {
                    // The last argument is true only when the stored method name equals POST.
                    response = exchangeJSONObject(request.getUrl(), request.getJsonData(), Request.Method.POST.name().equals(request.getMethod()));
                    Log.d(getClass().getSimpleName(), msg = "Request recieved response " + "(id=" + request.getId() + ", url=" + request.getUrl() + "):\n" + response);
                    reportLog(this, msg);
                }
                catch (UserAuthenticationException e)
                {
                    // The failed exchange leaves response null.
                    token = updateToken();
                }

                // Also runs when updateToken returned null after an authentication error, so
                // tokenUpdateRequired can receive a null response.
                if (null == token) { token = checkUpdateToken(response); }

                if (null != token)
                {
                    // Intercepting again lets the interceptor apply the new token before the
                    // resend.
                    request = interceptRequest(request);

                    response = exchangeJSONObject(request.getUrl(), request.getJsonData(), Request.Method.POST.name().equals(request.getMethod()));
                    Log.d(getClass().getSimpleName(), msg = "Request recieved response after token update " + "(id=" + request.getId() + ", url=" + request.getUrl() + "):\n" + response);
                    reportLog(this, msg);
                }

                response = handleResponse(request, response);
                mError = null;
                Log.d(getClass().getSimpleName(), msg = "Request response accepted " + "(id=" + request.getId() + ", url=" + request.getUrl() + "):\n" + response);
                reportLog(this, msg);
                return response;
            }
            catch (UserAuthenticationException e)
            {
                // UserAuthenticationException is a subclass of ServerException, so it has to be
                // caught first to get its own log label.
                response = null;
                onResponseError(e, "(invalid login)");
            }
            catch (ServerException e)
            {
                response = null;
                onResponseError(e, "(server error)");
            }
            catch (IOException e)
            {
                response = null;
                onResponseError(e, "(connection error)");
            }
            catch (Exception e)
            {
                response = null;
                // Covers interceptor and validator exceptions, including the rejection thrown by
                // handleResponse.
                onResponseError(e, null);
            }
        }
        return response;
    }

    /**
     * Only an accepted response deletes the stored row, and it uses the id of mRequest, not the
     * intercepted copy; any other outcome keeps the row for a retry. canSend is restored last,
     * after success or fail has run.
     */
    @Override
    protected void onPostExecute(JSONObject response)
    {
        Request request = getRequest();
        if(null != response && null != request)
        {
            // The removal's success tries to start the next stored request.
            new RequestRemoveTransaction(buildRealm(), request).run();
            success(response);
        }
        else
        {
            // mError can be null here, for example when there was no current request.
            fail(mError);
            mError = null;
        }
        mRequest = null;
        canSend = true;
    }

    /**
     * Records the cause for onPostExecute and logs it with the given label, or with none when the
     * label is null.
     */
    protected void onResponseError(Exception e, String message)
    {
        mError = e;
        String msg;
        Log.e(getClass().getSimpleName(), msg = "Request upload failed " + ((null == message)?"":message) + ":" + e);
        reportLog(this, msg);
    }

    /**
     * False while no context has been set.
     */
    protected static boolean isConnected()
    {
        return ((null != mContext) &&
                SerialRequestSender.isConnected((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)));
    }

    /**
     * Connected when the mobile or the Wi-Fi network reports isConnected; other network types are
     * not checked.
     */
    protected static boolean isConnected(ConnectivityManager connectivityManager)
    {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (    (null != networkInfo && networkInfo.isConnected())
                ||
                    (SerialRequestSender.isWifiConnected(connectivityManager))
                );
    }

    public static boolean isWifiConnected(ConnectivityManager connectivityManager)
    {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (null != networkInfo && networkInfo.isConnected());
    }

    /**
     * Fetches a token only when a TokenHandler exists and says the response needs one; otherwise
     * returns null, and no resend happens.
     */
    protected String checkUpdateToken(JSONObject response) throws ServerException, IOException, JSONException
    {
        String token = null;
        if(null != mTokenHandler && mTokenHandler.tokenUpdateRequired(mContext, response))
        {
            token = updateToken();
        }
        return token;
    }

    protected String updateToken() throws ServerException, IOException, JSONException
    {
        return (null == mTokenHandler)?null:mTokenHandler.getToken(mContext);
    }

    protected long getRetryDelay()
    {
        // Values from a RetryHandler keep their meaning in fail: zero retries at once, a negative
        // value gives up.
        return (null == mRetryHandler)?mDefaulRetryDelay:mRetryHandler.failureRetry(mContext);
    }

    protected void reportLog(Object object, String message)
    {
        if(null != mLogListener)
        {
            mLogListener.onLog(mContext, object, message);
        }
    }

    protected boolean skipRequest(Request request)
    {
        // Without a handler no request is skipped.
        return (null != mSkipRequestHandler) && (mSkipRequestHandler.skipRequest(request));
    }

    /**
     * Called from onPostExecute after the row deletion has started; listeners get the response as
     * the validator returned it.
     */
    @Override
    public void success(JSONObject response)
    {
        for(Request.Callback listener : mListenerList)
        {
            listener.success(response);
        }
    }

    /**
     * Schedules a retry only while a network is reported; offline, nothing is scheduled and
     * sending resumes only on a later send or submit call.
     */
    @Override
    public void fail(Exception e)
    {


        if(isConnected())
        {
            // Example: with no RetryHandler the delay is 30000 ms, so send(null) runs on the main
            // looper 30 s later and re-reads the queue head, which is still the failed request
            // unless it was removed meanwhile.
            long delay = getRetryDelay();
            if(0 < delay)
            {
                new RequestSubmitter(null).submit(new Handler(SerialRequestSender.this.mContext.getMainLooper()), delay);
            }
            else if(0 == delay)
            {
                new RequestSubmitter(null).submit(new Handler(SerialRequestSender.this.mContext.getMainLooper()));
            }
        }
        // Listeners are told even when no retry was scheduled.
        for(Request.Callback listener : mListenerList)
        {
            listener.fail(e);
        }
    }


    /**
     * Methods for user
     */

    /**
     * Getter and setter for request interceptor - RequestInterceptor.class
     *
     * The interceptor is called before every upload of a request, including the repeated upload after a token update,
     * and may return a modified request (e.g. with changed data or URL).
     */
    public RequestInterceptor getInterceptor() { return mInterceptor; }
    public void setInterceptor(RequestInterceptor interceptor) { mInterceptor = interceptor; }

    /**
     * Getter and setter of response validator - ResponseValidator.class
     *
     * If the validator returns null (or throws), the response is not accepted and the request stays stored for a later retry.
     */
    public ResponseValidator getValidator() { return mValidator; }
    public void setValidator(ResponseValidator validator) { mValidator = validator; }

    /**
     * Use for add/remove object that will be notified (thru inherited methods) about status of request
     * fail - failed request, but can be retried
     * success - request was accepted (by sender and validator, if is set)
     *
     * Removing null clears all listeners.
     * In both cases is recommended remove listener on destroy activity/fragment what hold reference to this listener callback
     * Example in Activity:
     *
     * @Override protected void onCreate(){ ... SerialRequestSender.getInstance(this).addListener(this); ... }
     * @Override protected void onDestroy(){ ... SerialRequestSender.getInstance(this).removeListener(this); ... }
     */
    public void addListener(Request.Callback listener) { if(null != listener) { mListenerList.add(listener); } }
    public void removeListener(Request.Callback listener) { if(null != listener) { mListenerList.remove(listener); } else { mListenerList.clear(); } }

    /**
     * Getter and setter for the handler that provides a new token when the server rejects the login
     * or when the response requires a token update.
     * If is set null, or getToken return null, the request is not uploaded again with the new token.
     */
    public TokenHandler getTokenHandler() { return mTokenHandler; }
    public void setTokenHandler(TokenHandler handler) { mTokenHandler = handler; }

    /**
     * Getter and setter for the handler that decides the delay of a retry after a failed request.
     * If is set null, the default delay is used.
     * @see RetryHandler
     */
    public RetryHandler getRetryHandler() { return mRetryHandler; }
    public void setRetryHandler(RetryHandler handler) { mRetryHandler = handler; }

    /**
     * Listener for actions, that can be used for notification about activity (like write to the file, or just log)
     */
    public LogListener getLogListener() { return mLogListener; }
    public void setLogListener(LogListener listener) { mLogListener = listener; }

    /**
     * Listener for determine if request should be sent or deleted
     */
    public void setSkipRequestHandler(SkipRequestHandler skipRequestHandler) { mSkipRequestHandler = skipRequestHandler; }

    /**
     * Handler for user, that can be used for get information about connection change and perform apropriate reaction
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) { mConnectionHandler = connectionHandler; }


    /**
     *  Listener interface
     */
    public interface RequestInterceptor
    {
        /**
         * Called before each upload attempt, twice when a token refresh leads to a resend;
         * throwing ends the upload as a failure.
         */
        Request intercept(Request request) throws Exception;
    }

    public interface ResponseValidator
    {
        JSONObject validate(Request request, JSONObject response) throws Exception;
    }

    public interface TokenHandler
    {
        /**
         * A thrown exception ends the upload as a failure; returning null means no resend.
         */
        String getToken(Context context) throws ServerException, IOException, JSONException;
        /**
         * response is null when the first exchange failed with an authentication error and
         * getToken returned null.
         */
        boolean tokenUpdateRequired(Context context, JSONObject response);
    }

    public interface RetryHandler
    {
        /**
         * @return time for retry. If is minus value, retrying will be aborted
         * If return zero, next request will be performed on the main thread
         * If return positive value, it represents delay on that time on main thread
         */
        long failureRetry(Context context);
    }

    public interface LogListener
    {
        void onLog(Context context, Object object, String message);
    }

    public interface SkipRequestHandler
    {
        /**
         * Returning true deletes the request without sending it.
         */
        boolean skipRequest(Request request);
    }

    public interface ConnectionHandler
    {
        /**
         * Receives the state that isConnected() reports when connectionChanged() is called.
         */
        void connectionChanged(SerialRequestSender sender, boolean isConnected);
    }

    public interface GetFirstRequestCallback
    {
        /**
         * Receives the request at the asked position, or null when the queue is too short or the
         * read failed.
         */
        void onFinish(Request request);
    }



    /**
     *  Abstract task's implementation
     */
    protected abstract class RealmTransactionChainable extends Realm.Transaction.Callback implements Realm.Transaction, Closeable, Runnable
    {
        /**
         * The Realm this step works on; it is closed when the step ends unless a hook passes it
         * on.
         */
        private Realm mRealm = null;

        public RealmTransactionChainable(Realm realm)
        {
            mRealm = realm;
        }

        /**
         * Runs execute inside a transaction on mRealm with this object as its callback; without a
         * Realm the error path runs directly, so the hooks still fire.
         */
        @Override
        public void run()
        {
            if(null != mRealm)
            {
                mRealm.executeTransaction(this, this);
            }
            else
            {
                onError(new Exception("Realm is not set"));
            }
        }

        /**
         * Hooks for subclasses: returning true means the Realm was handed to a further step, which
         * closes it, while false closes it here.
         */
        public boolean onException(Realm realm, Exception e) { return false; }
        public boolean onSuccess(Realm realm) { return false; }

        @Override
        public final void onSuccess()
        {
            if(!onSuccess(mRealm))
            {
                close();
            }
        }

        @Override
        public final void onError(Exception e)
        {
            if(!onException(mRealm, e))
            {
                close();
            }
            String msg;
            Log.w(getClass().getSimpleName(), msg = "Error in transaction execution: " + e);
            reportLog(this, msg);
        }

        /**
         * Does nothing when no Realm was given.
         */
        @Override
        public void close()
        {
            if(null != mRealm)
            {
                mRealm.close();
            }
        }
    }

    /**
     * Copies every stored row into Request objects ordered by id and reports them; the Realm is
     * closed after either callback.
     */
    protected class RequestListTransaction extends RealmTransactionChainable
    {
        protected List<Request> mRequestList = new ArrayList<>();
        protected RequestListCallback mCallback = null;

        public RequestListTransaction(Realm realm, RequestListCallback callback)
        {
            super(realm);
            mCallback = callback;
        }

        @Override
        public void execute(Realm realm)
        {
            if (null != realm && !realm.isClosed())
            {
                for (RequestData data : realm.where(RequestData.class).findAllSorted("id"))
                {
                    mRequestList.add(new Request(data));
                }
            }
        }

        @Override
        public boolean onSuccess(Realm realm)
        {
            if(null != mCallback)
            {
                mCallback.onFinish(mRequestList);
            }
            return false;
        }

        @Override
        public boolean onException(Realm realm, Exception e)
        {
            if(null != mCallback)
            {
                mCallback.onException(e);
            }
            return false;
        }
    }

    protected class RequestClearTransaction extends RealmTransactionChainable
    {
        public RequestClearTransaction(Realm realm)
        {
            super(realm);
        }

        @Override
        public void execute(Realm realm)
        {
            if (null != realm)
            {
                RealmResults<RequestData> requestDataList = realm.where(RequestData.class).findAllSorted("id");
                // requestDataList is a live result that shrinks with each removal, so the loop
                // ends when the store is empty.
                while(0 < requestDataList.size())
                {
                    RequestData data = requestDataList.first();
                    Log.d(getClass().getSimpleName(), "Removing request data from database (" + "id=" + data.getId() + ", url="+data.getUrl()+")");
                    data.removeFromRealm();
                }
            }
        }
    }

    protected class RequestRemoveTransaction extends RealmTransactionChainable
    {
        protected Request mRequest = null;

        public RequestRemoveTransaction(Realm realm, Request request)
        {
            super(realm);
            mRequest = request;
        }

        @Override
        public void execute(Realm realm)
        {
            if (null != realm && !realm.isClosed() && null != mRequest)
            {
                String msg;
                // Every row with this id is removed, so duplicated ids are cleared together.
                RealmResults<RequestData> requestDataList = realm.where(RequestData.class).equalTo("id", mRequest.getId()).findAll();
                while(!requestDataList.isEmpty())
                {
                    RequestData data = requestDataList.last();
                    msg = "Removed data from database: " +
                            "(id=" + data.getId() + ", url=" + data.getUrl() + ")";
                    data.removeFromRealm();
                    Log.d(getClass().getSimpleName(), msg);
                    reportLog(this, msg);
                }
            }
        }

        @Override
        public boolean onSuccess(Realm realm)
        {
            // Passes the Realm on to start the next stored request; if nothing starts, false
            // closes the Realm here.
            return sendRequest(realm);
        }
    }

    /**
     * Reads, without changing the store, the request at a given position in time order, for
     * submitAsFirst.
     */
    protected class GetFirstRequestTransaction extends RealmTransactionChainable
    {
        protected Request mRequest = null;
        private int mIndexFromTop = 0;
        private final GetFirstRequestCallback mRequestCallback;

        public GetFirstRequestTransaction(Realm realm, int indexFromTop, GetFirstRequestCallback requestCallback)
        {
            super(realm);
            mIndexFromTop = indexFromTop;
            mRequestCallback = requestCallback;
        }

        /**
         * Keeps position 0, the oldest request.
         */
        public GetFirstRequestTransaction(Realm realm, GetFirstRequestCallback requestCallback)
        {
            super(realm);
            mRequestCallback = requestCallback;
        }



        @Override
        public void execute(Realm realm)
        {
            if (null != realm && !realm.isClosed())
            {
                String msg;
                RealmResults<RequestData> requestDataList = realm.where(RequestData.class).findAllSorted("time");
                msg = "Obtained data from database(" + requestDataList.size() + ") to send: ";
                // Example: with two rows and index 1 the second oldest is read; with one row the
                // result is null.
                if(requestDataList.size() > mIndexFromTop)
                {
                    mRequest = new Request(requestDataList.get(mIndexFromTop));
                    msg += "(id=" + mRequest.getId() + ", url=" + mRequest.getUrl() + ")";
                }
                else
                {
                    msg += null;
                }
                Log.d(getClass().getSimpleName(), msg);
                reportLog(this, msg);
            }
        }

        @Override
        public boolean onException(Realm realm, Exception e)
        {
            if(null != mRequestCallback)
            {
                mRequestCallback.onFinish(null);
            }
            return false;
        }

        @Override
        public boolean onSuccess(Realm realm)
        {
            if(null != mRequestCallback)
            {
                mRequestCallback.onFinish(mRequest);
            }
            return false;
        }
    }

    /**
     * Reads the oldest stored request by time and hands it to sendRequest(Request); an empty store
     * hands over null, which leaves canSend true.
     */
    protected class RequestSendTransaction extends RealmTransactionChainable
    {
        protected Request mRequest = null;

        public RequestSendTransaction(Realm realm)
        {
            super(realm);
        }

        @Override
        public void execute(Realm realm)
        {
            if (null != realm && !realm.isClosed())
            {
                String msg;
                RealmResults<RequestData> requestDataList = realm.where(RequestData.class).findAllSorted("time");
                msg = "Obtained data from database(" + requestDataList.size() + ") to send: ";
                if(!requestDataList.isEmpty())
                {
                    mRequest = new Request(requestDataList.first());
                    msg += "(id=" + mRequest.getId() + ", url=" + mRequest.getUrl() + ")";
                }
                else
                {
                    msg += null;
                }
                Log.d(getClass().getSimpleName(), msg);
                reportLog(this, msg);
            }
        }

        @Override
        public boolean onException(Realm realm, Exception e)
        {
            // A failed read goes through the failure path of onPostExecute, which schedules a
            // retry and restores canSend.
            onPostExecute(null);
            return false;
        }

        @Override
        public boolean onSuccess(Realm realm)
        {
            SerialRequestSender.this.sendRequest(mRequest);
            // Returning false closes the Realm once the head has been handed on.
            return false;
        }
    }

    protected class RequestAddTransaction extends RealmTransactionChainable
    {
        protected Request mRequest = null;

        public RequestAddTransaction(Realm realm, Request request)
        {
            super(realm);
            mRequest = request;
        }

        @Override
        public void execute(Realm realm)
        {
            Request request = mRequest;
            if (null != realm && !realm.isClosed() && null != request)
            {
                String msg;
                // The stored copy, not the caller's object, gets the id assigned below.
                RequestData data = realm.copyToRealm(request.getRequestData());
                if(0l == data.getId())
                {
                    // An id of 0 means unassigned; the new row is already stored with 0, so max
                    // includes it. Example: stored ids 3 and 7 give 8; with only the new row, max
                    // is 0 and the id becomes 1.
                    data.setId((Long) realm.where(RequestData.class).max("id") + 1);
                }
                Log.d(getClass().getSimpleName(), msg = "Added data to database: (id=" + data.getId() + ", url=" + data.getUrl() + ")");
                reportLog(this, msg);
            }
        }

        @Override
        public boolean onSuccess(Realm realm)
        {
            // Tries to start the oldest stored request, which is this one only if it has the
            // earliest time.
            return SerialRequestSender.this.sendRequest(realm);
        }
    }

    /**
     * Defers send(mRequest) to a Handler's thread; a null request only triggers the stored queue.
     */
    protected class RequestSubmitter implements Runnable
    {
        private Request mRequest = null;

        public RequestSubmitter(Request request)
        {
            mRequest = request;
        }

        public boolean submit(Handler handler)
        {
            // False when there is no handler or looper or the post fails; the request is then
            // neither stored nor sent.
            boolean success = (null != handler && null != handler.getLooper() && handler.post(this));
            return success;
        }

        public boolean submit(Handler handler, long delayMillis)
        {
            boolean success = (null != handler && null != handler.getLooper() && handler.postDelayed(this, delayMillis));
            return success;
        }

        @Override
        public void run()
        {
            SerialRequestSender.this.send(mRequest);
        }
    }
}
