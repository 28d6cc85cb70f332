/*
 * Stand-in for the company's CRM HTTPS API, which can't be had here. A small HTTPS server on
 * 127.0.0.1:443 that keeps users, tokens, firms, phone numbers, ratings, comments, call types and
 * uploaded calls in memory, seeded from crm-seed.json beside it, and computes every answer from
 * that state. The app's host names reach it through the JVM's hosts file and trust store (see the
 * README). It answers unpaid: no call monitoring and no trial for anyone; only test code sets a
 * user otherwise.
 */
package stubs.crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrmServer {

    public static final class User {
        public final String email;
        public final String password;
        public String token = null;
        /** Paid features: off for everyone; only test code turns them on. */
        public boolean monitoring = false;
        public String trial = "0";
        public Boolean callLogEnabled = null;
        public int pings = 0;
        public final JSONObject registration;

        User(String email, String password, JSONObject registration) {
            this.email = email;
            this.password = password;
            this.registration = registration;
        }
    }

    private static CrmServer sRunning = null;

    private final HttpsServer mServer;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final List<JSONObject> mFirms = new ArrayList<>();
    private final List<JSONObject> mPhones = new ArrayList<>();
    private final List<JSONObject> mCallTypes = new ArrayList<>();
    private final List<JSONObject> mRatings = new ArrayList<>();
    private final List<JSONObject> mCalls = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();

    private CrmServer() throws Exception {
        // The key store lies beside the trust store that the JVM is given.
        File tls = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(tls, "server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        context.createSSLEngine();

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.createContext("/api/", this::handle);
        reset();
    }

    /**
     * Starts the server, or returns the running one.
     */
    public static synchronized CrmServer start() throws Exception {
        if (sRunning == null) {
            sRunning = new CrmServer();
            sRunning.mServer.start();
        }
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mServer.stop(0);
            sRunning = null;
        }
    }

    /**
     * Forgets everything learnt since the start and loads the seed data again.
     */
    public synchronized void reset() throws IOException, JSONException {
        mUsers.clear();
        mFirms.clear();
        mPhones.clear();
        mCallTypes.clear();
        mRatings.clear();
        mCalls.clear();
        mRequests.clear();

        JSONObject seed;
        try (InputStream in = CrmServer.class.getResourceAsStream("crm-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            mUsers.put(user.getString("email"), new User(user.getString("email"), user.getString("password"), user));
        }
        addAll(mFirms, seed.getJSONArray("firms"));
        addAll(mPhones, seed.getJSONArray("phones"));
        addAll(mCallTypes, seed.getJSONArray("callTypes"));
        addAll(mRatings, seed.getJSONArray("ratings"));
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    // What the server has learnt, for the start command and the tests

    public synchronized User user(String email) {
        return mUsers.get(email);
    }

    /** Paths of the calls received so far, e.g. "/checkToken", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Ratings with their comments, seed ones first. */
    public synchronized List<JSONObject> ratings() {
        return new ArrayList<>(mRatings);
    }

    /** Uploaded calls, in the order received. */
    public synchronized List<JSONObject> calls() {
        return new ArrayList<>(mCalls);
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api".length());
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer;
        try {
            answer = answer(method, params);
        } catch (JSONException e) {
            answer = null;
        }

        byte[] body = (answer == null ? "{\"error\":\"Not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static JSONObject saved() throws JSONException {
        return new JSONObject().put("save", "ok");
    }

    /**
     * The answer to one API call, null for an unknown one.
     */
    synchronized JSONObject answer(String method, Map<String, String> params) throws JSONException {
        mRequests.add(method);
        switch (method) {
            case "/registrationAppCall":
                return register(params);
            case "/checkToken":
            case "/getNewToken":
                return token(method, params);
            case "/getFirmFullTextSearchAutocompleteList":
                return searchFirms(params.get("search"), params.get("countryCode"));
            case "/getFirmDetail":
                return firmDetail(params.get("id"));
            default:
                break;
        }

        User user = mUsers.get(params.get("login"));
        if (user == null) {
            return error("Invalid login");
        }
        if (user.token == null || !user.token.equals(params.get("token"))) {
            return error("Wrong token");
        }

        switch (method) {
            case "/hasCallMonitoring":
                return new JSONObject().put("monitoring", user.monitoring ? 1 : 0);
            case "/hasCallTrialVersion":
                return new JSONObject().put("trial", user.trial);
            case "/ping":
                user.pings++;
                return new JSONObject().put("ping", "ok");
            case "/getPhoneSearchInfo":
                return phoneInfo(params.get("phone"));
            case "/getPhoneSearchCallTypeList":
                return new JSONObject().put("callType", new JSONArray(mCallTypes));
            case "/addPhoneSearchRating":
                return addRating(user, params);
            case "/addCallLog":
                mCalls.add(new JSONObject(params));
                return saved();
            case "/setCallLogStatus":
                user.callLogEnabled = "1".equals(params.get("enabled"));
                return saved();
            default:
                return null;
        }
    }

    private JSONObject register(Map<String, String> params) throws JSONException {
        String email = params.get("email");
        String password = params.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return error("E-mail and password are required");
        }

        JSONObject status = new JSONObject().put("code", 0).put("status", "ok").put("message", "Registered");
        if (mUsers.containsKey(email)) {
            status.put("status", "error").put("code", 2).put("message", "The e-mail '" + email + "' is already registered");
        } else {
            mUsers.put(email, new User(email, password, new JSONObject(params)));
        }
        return new JSONObject().put("registration", new JSONObject().put("@attributes", status));
    }

    /**
     * /checkToken gives back the user's token while it is the one sent; /getNewToken issues a new
     * one. Both need the right login and password.
     */
    private JSONObject token(String method, Map<String, String> params) throws JSONException {
        User user = mUsers.get(params.get("login"));
        if (user == null || !user.password.equals(params.get("password"))) {
            return error("Invalid login");
        }
        if (method.equals("/getNewToken")) {
            user.token = UUID.randomUUID().toString();
        } else if (user.token == null || !user.token.equals(params.get("token"))) {
            return error("Wrong token");
        }
        return new JSONObject().put("token", user.token);
    }

    /**
     * Firms whose name holds the text, in the country asked for ("all" or none: any country). One
     * firm comes as an object, more as an array.
     */
    private JSONObject searchFirms(String search, String countryCode) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject firm : mFirms) {
            boolean inCountry = countryCode == null || countryCode.equals("all") || countryCode.equals(firm.getString("countryCode"));
            if (search != null && inCountry && firm.getString("name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                found.put(new JSONObject().put("id", firm.getString("id")).put("name", firm.getString("name")));
            }
        }

        JSONObject firmList = new JSONObject();
        if (found.length() == 1) {
            firmList.put("firm", found.getJSONObject(0));
        } else if (found.length() > 1) {
            firmList.put("firm", found);
        }
        return new JSONObject().put("firmList", firmList);
    }

    private JSONObject firmDetail(String id) throws JSONException {
        for (JSONObject firm : mFirms) {
            if (firm.getString("id").equals(id)) {
                return firm;
            }
        }
        return error("Firm not found");
    }

    private String firmName(String firmId) throws JSONException {
        for (JSONObject firm : mFirms) {
            if (firm.getString("id").equals(firmId)) {
                return firm.getString("name");
            }
        }
        return null;
    }

    private String callTypeName(Object callTypeId) throws JSONException {
        for (JSONObject callType : mCallTypes) {
            if (String.valueOf(callType.get("id")).equals(String.valueOf(callTypeId))) {
                return callType.getString("name");
            }
        }
        return "";
    }

    /**
     * The firms behind the number, the summary of its ratings and the ratings with their
     * comments, newest first.
     */
    private JSONObject phoneInfo(String phone) throws JSONException {
        JSONArray firmList = new JSONArray();
        for (JSONObject entry : mPhones) {
            if (entry.getString("phone").equals(phone)) {
                firmList.put(new JSONObject(entry.toString()).put("firmName", firmName(entry.getString("firmId"))));
            }
        }

        int[] counts = new int[4];
        int sum = 0;
        List<JSONObject> ratingList = new ArrayList<>();
        for (JSONObject rating : mRatings) {
            if (rating.getString("phone").equals(phone)) {
                int value = rating.getInt("rating");
                counts[value + 2]++;
                sum += value;
                ratingList.add(0, new JSONObject()
                        .put("rating", value)
                        .put("callType", callTypeName(rating.opt("callType")))
                        .put("comment", rating.optString("comment", ""))
                        .put("dateAdded", rating.getString("dateAdded")));
            }
        }

        int count = counts[0] + counts[1] + counts[2] + counts[3];
        JSONObject summary = new JSONObject()
                .put("count1", counts[3]).put("count0", counts[2]).put("count-1", counts[1]).put("count-2", counts[0]);
        if (count == 0) {
            summary.put("avg", 0).put("ratingCode", "not_rated");
        } else {
            double avg = (double) sum / count;
            String[] codes = {"dangerously", "annoying", "normal", "useful"};
            summary.put("avg", avg).put("ratingCode", codes[(int) Math.round(avg) + 2]);
        }
        return new JSONObject().put("firmList", firmList).put("ratingSummary", summary).put("ratingList", new JSONArray(ratingList));
    }

    private JSONObject addRating(User user, Map<String, String> params) throws JSONException {
        int rating;
        try {
            rating = Integer.parseInt(params.get("rating"));
        } catch (NumberFormatException e) {
            return error("Invalid rating");
        }
        if (params.get("phone") == null || rating < -2 || rating > 1) {
            return error("Invalid rating");
        }

        mRatings.add(new JSONObject()
                .put("phone", params.get("phone"))
                .put("login", user.email)
                .put("rating", rating)
                .put("callType", params.get("callType"))
                .put("comment", params.get("comment"))
                .put("isFirm", params.get("isFirm"))
                .put("dateAdded", mDateFormat.format(new Date())));
        return saved();
    }
}
