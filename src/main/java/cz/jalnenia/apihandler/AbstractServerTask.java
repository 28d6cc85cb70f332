/*
 * Runs a subclass's background work on one shared worker thread and hands its result and progress
 * back through an Android Handler. It also offers static helpers that POST form or JSON bodies
 * over HttpURLConnection and return the reply. start submits the task to the static executor; run
 * calls doInBackground and posts message 1, while publishProgress posts message 2, and both are
 * handled on the Looper of the thread that built the task. The exchange helpers chain from URL
 * joining to JSON parsing to the raw POST. They share process-wide state: the optional
 * ResponseHandler, the app version string, and the HTTPS socket factory and hostname verifier set
 * on HttpsURLConnection.
 */
package cz.jalnenia.apihandler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cz.jalnenia.apihandler.util.Http;
import cz.jalnenia.apihandler.util.HttpUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result is the type doInBackground returns and onPostExecute receives; subclasses must supply
 * doInBackground and may override the two callbacks, which are empty here.
 */
abstract public class AbstractServerTask<Result> implements Runnable {

    private static final String TAG = AbstractServerTask.class.getSimpleName();

    /**
     * Process-wide hook installed by setResponseHandler: handleError runs for every non-200 reply
     * before the IOException is thrown, and the return value of handleJsonResponse replaces the
     * parsed reply of exchangeJSONObject, so the hook can also reject a reply by throwing
     * ServerException.
     */
    public interface ResponseHandler {

        JSONObject handleJsonResponse(String url, JSONObject jsonObject) throws ServerException, IOException, JSONException;

        void handleError(String url, HttpURLConnection connection, int responseCode) throws ServerException, IOException;
    }

    /**
     * Bound to the Looper of the thread running the constructor, so both callbacks land on that
     * thread; building a task on a thread without a Looper fails in the Handler constructor.
     */
    private Handler handler;
    /**
     * Shared by every task instance, so all started tasks run one at a time in submission order.
     */
    private static ExecutorService executor;
    /**
     * Holds only the latest submission; a second start on the same instance replaces it, and
     * cancel then reaches only that one.
     */
    private Future<?> future;

    private static ResponseHandler sResponseHandler;

    private static String sAppVersion;

    /**
     * Captured at class load, before setHostnameVerifier can replace the default, so the prefix
     * verifier can still delegate to the platform check.
     */
    private static final HostnameVerifier sDefaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    static {
        //nastavení zbývajících obecných konfigurací
        HttpURLConnection.setFollowRedirects(true);
        // Both settings are process-wide: every HttpURLConnection follows redirects, and every
        // HttpsURLConnection opened after this uses the factory, not just the ones made here.
        HttpsURLConnection.setDefaultSSLSocketFactory(getAllCertTrustSSL());
    }

    public AbstractServerTask() {
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    // The unchecked cast holds because run is the only sender of message 1 and
                    // always puts a Result in obj.
                    onPostExecute((Result) msg.obj);
                } else if (msg.what == 2) {
                    onProgressUpdate(msg.arg1);
                }

                return true;
            }
        });
    }

    /**
     * Nastavuje specifickou ověřovací strategii pro hostname v Https protokolu
     *
     * @param hostnameVerifier
     */
    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Nastavuje vlastní ověřovatele hostname, který validuje hostname podle jeho začátku
     *
     * @param url povolené začátky hostname
     */
    public static void setHostnameVerifier(String... url) {
        final String[] finUrls = url;

        // A null array leaves the current verifier in place; an empty array instead installs one
        // that rejects every host.
        if (finUrls == null) {
            return;
        }

        AbstractServerTask.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession sslsession) {
                // hostname začíná některým ze zadaných prefixů a odpovídá certifikátu -> ok
                for (String url : finUrls) {
                    // startsWith is a plain text test, so a prefix "api" admits any host whose
                    // name begins with those three letters, such as "apix"; only then is the
                    // certificate checked by the default verifier.
                    if (url != null && hostname.startsWith(url)) {
                        return sDefaultHostnameVerifier.verify(hostname, sslsession);
                    }
                }

                // v opačném přípdě false
                return false;
            }
        });
    }

    /**
     * Vytváří ssl client socket factory, která ověřuje certifikáty výchozími trust managery systému
     *
     * @return ssl client socket factory
     */
    public static SSLSocketFactory getAllCertTrustSSL() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates,
            // so server certificates are checked the normal way.
            trustManagerFactory.init((KeyStore) null);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // při chybě se použije výchozí factory
        }

        // Reached when any step above throws; the platform default factory is then returned
        // instead.
        return ((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {

    }

    @Override
    public void run() {
        Result result;
        // Runs on the executor thread; the result, even null, is always posted as message 1,
        // including when the task was cancelled after it began.
        result = doInBackground();

        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    /**
     * Základní vstupní a výstupní metoda tříd
     *
     * @param url         to call
     * @param data        to send
     * @param isFormParam if sent data are params format name=value or json format
     * @return result from server
     * @throws ServerException
     * @throws IOException
     * @throws JSONException
     */
    public static String exchangeObject(String url, String data, boolean isFormParam) throws ServerException, IOException,
            JSONException {
        HttpURLConnection http = Http.httpPost(url);

        Log.e(TAG, "http request: " + url);
        // Only the size: the body carries passwords and tokens.
        Log.e(TAG, "http params: " + ((data != null) ? data.length() : 0) + " characters");
        http.setRequestMethod("POST");

        if (isFormParam) {
            // data jsou formátu key=value&name=value
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if (data != null) {
                // A fixed body length makes the body stream instead of buffering; the stream is
                // closed before connect, and with null data no body is sent at all.
                http.setFixedLengthStreamingMode(data.length());
                DataOutputStream printout = new DataOutputStream(http.getOutputStream());
                printout.write(data.getBytes());
                printout.flush();
                printout.close();
            }
            http.connect();
        } else {
            // Http.postContent sends the JSON body; data must be non-null here, since getBytes is
            // called on it.
            Http.postContent(http, data.getBytes(), "application/json");
        }

        int code = http.getResponseCode();
        // Only exactly 200 counts as success, so a 201 or 204 also goes down the error path.
        if (code == HttpURLConnection.HTTP_OK) {
            return HttpUtils.readStringFromStream(http.getInputStream());
        } else {
            if (sResponseHandler != null) {
                // The handler may throw its own ServerException or IOException, which then takes
                // the place of the generic exception below.
                sResponseHandler.handleError(url, http, code);
            }

            Log.e("message", http.getResponseMessage());
            throw new IOException("Bad response code: " + code + " " + http.getResponseMessage());
        }
    }

    public static String exchangeObject(String url, JSONObject jsonObj, boolean isFormParam) throws ServerException,
            IOException, JSONException {

        String data;

        // přidat version aplikace
        jsonObj.put("appVersion", sAppVersion);

        if (isFormParam) {
            data = "";
            Iterator<String> iterator = jsonObj.keys();
            boolean isFirst = true;
            while (iterator.hasNext()) {
                String property = iterator.next();
                // Keys go in raw and values are URL-encoded as UTF-8, in whatever order keys()
                // yields: {"q":"a b"} with version "1.2.(7)" becomes
                // "q=a+b&appVersion=1.2.%287%29".
                data += (isFirst ? "" : "&") + property + "=" + URLEncoder.encode(jsonObj.get(property).toString(), "UTF-8");
                isFirst = false;
            }
        } else {
            data = jsonObj.toString();
        }

        return exchangeObject(url, data, isFormParam);
    }

    public static JSONObject exchangeJSONObject(String url, JSONObject jsonObj, boolean isFormParam)
            throws ServerException, IOException, JSONException {

        String responseData = exchangeObject(url, jsonObj, isFormParam);
        // A reply body that is not a JSON object throws JSONException here, before the response
        // handler sees it.
        JSONObject jsonResponse = new JSONObject(responseData);

        if (sResponseHandler != null) {
            return sResponseHandler.handleJsonResponse(url, jsonResponse);
        } else {
            return jsonResponse;
        }
    }

    public static JSONObject exchangeJSONObject(String url, JSONObject jsonObj)
            throws ServerException, IOException, JSONException {

        return exchangeJSONObject(url, jsonObj, false);
    }

    public static JSONObject exchangeJSONObject(String baseUrl, String relativeUrl, JSONObject jsonObj, boolean isFormParam)
            throws ServerException, IOException, JSONException {

        // zbavím se lomítka ke konci -> pokud nějaké je ;)
        if (baseUrl != null) {
            // Every trailing slash is stripped, then a leading one is ensured on the relative
            // part: "srv/api//" plus "users" gives "srv/api/users", and "/users" is kept as is.
            baseUrl = baseUrl.replaceAll("/*$", "");
        }

        if (relativeUrl != null && !relativeUrl.startsWith("/")) {
            relativeUrl = "/" + relativeUrl;
        }

        return exchangeJSONObject(baseUrl + relativeUrl, jsonObj, isFormParam);
    }

    public static JSONObject exchangeJSONObject(String baseUrl, String relativeUrl, JSONObject jsonObj)
            throws ServerException, IOException, JSONException {

        return exchangeJSONObject(baseUrl, relativeUrl, jsonObj, false);
    }

    protected void onProgressUpdate(Integer progress) {

    }

    /**
     * Meant to be called from doInBackground on the worker thread; the value reaches
     * onProgressUpdate later on the handler's thread, boxed to Integer.
     */
    protected void publishProgress(int progress) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = progress;

        handler.sendMessage(msg);
    }

    public AbstractServerTask<Result> start() {
        // A shut-down executor rejects new work, so a fresh one is made after shutdown; tasks
        // already queued on the old one still finish there.
        if (executor == null || executor.isTerminated() || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        future = executor.submit(this);

        return this;
    }

    /**
     * A task still in the queue is dropped; a running one goes on unless doInBackground reacts to
     * interruption, and its result is then still posted.
     */
    public void cancel(boolean mayInterrupt) {
        if (future != null) {
            future.cancel(mayInterrupt);
        }
    }

    public static void shutdown() {
        if (executor != null) {
            // Stops accepting tasks but lets queued and running ones finish; the next start builds
            // a fresh executor.
            executor.shutdown();
        }
    }

    public static ResponseHandler getResponseHandler() {
        return sResponseHandler;
    }

    public static void setResponseHandler(ResponseHandler responseHandler) {
        sResponseHandler = responseHandler;
    }

    public static void setAppVersion(String versionName, int versionCode) {
        // For example, ("1.2", 7) gives "1.2.(7)", the value sent as appVersion.
        AbstractServerTask.sAppVersion = versionName + ".(" + versionCode + ")";
    }
}
