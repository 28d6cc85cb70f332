package cz.jalnenia.apihandler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lormelin.AppTestBase;
import com.lormelin.LormelinApplication;
import com.lormelin.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.crm.CrmServer;

/**
 * The request queue as the app sets it up: order, retry and which answers it accepts.
 */
public class SerialRequestSenderTest extends AppTestBase {

    private static final String API = "https://crm.vendor.example/api";

    private SerialRequestSender sender;
    private final List<Exception> failures = new ArrayList<>();

    @Before
    public void signedIn() {
        storeSignedInUser(System.currentTimeMillis());
        sender = SerialRequestSender.getInstance(app);
        sender.addListener(new Request.Callback() {
            @Override
            public void success(JSONObject json) {
            }

            @Override
            public void fail(Exception e) {
                failures.add(e);
            }
        });
    }

    private JSONObject data() {
        return LormelinApplication.getBaseRequestObject(UserManager.getInstance(app).getUserInfo());
    }

    private int queueSize() {
        int[] size = {-1};
        sender.getRequestQueue(new SerialRequestSender.RequestListCallback() {
            @Override
            public void onFinish(List<Request> requestList) {
                size[0] = requestList.size();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return size[0];
    }

    @Test
    public void requestsGoOutOldestFirstAndFirstOnesAhead() {
        sender.startOrStopSending(false);
        sender.submit(API + "/ping", data(), Request.Method.POST);
        sender.submit(API + "/hasCallMonitoring", data(), Request.Method.POST);
        shadowOf(Looper.getMainLooper()).idle();
        sender.submitAsFirst(new Request(API + "/hasCallTrialVersion", data(), Request.Method.POST));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, queueSize());
        assertEquals(0, crm.requests().size());

        sender.startOrStopSending(true);

        waitFor("all sent", () -> queueSize() == 0);
        assertEquals(List.of("/hasCallTrialVersion", "/ping", "/hasCallMonitoring"), crm.requests());
    }

    @Test
    public void requestToUnreachableCrmStaysQueuedAndIsRetried() throws Exception {
        CrmServer.stop();
        sender.submit(API + "/ping", data(), Request.Method.POST);
        waitFor("failure", () -> !failures.isEmpty());
        assertEquals(1, queueSize());

        crm = CrmServer.start();
        waitFor("retry", () -> queueSize() == 0);
        assertEquals(1, crm.user(EMAIL).pings);
    }

    @Test
    public void requestsNoSignedInUserCanSendAreDropped() {
        sender.startOrStopSending(false);
        sender.submit(API + "/ping", data(), Request.Method.POST);
        shadowOf(Looper.getMainLooper()).idle();
        UserManager.getInstance(app).logout();

        sender.startOrStopSending(true);

        waitFor("dropped", () -> queueSize() == 0);
        assertEquals(0, crm.requests().size());
    }

    @Test
    public void answerWithErrorKeepsTheRequest() throws Exception {
        JSONObject rating = data().put("phone", "+420601111111").put("rating", 5);
        sender.submit(API + "/addPhoneSearchRating", rating, Request.Method.POST);

        waitFor("refusal", () -> !failures.isEmpty());
        assertEquals("Invalid rating", ((ServerException) failures.get(0)).servererrorMessage);
        assertEquals(1, queueSize());
        assertEquals(List.of("/addPhoneSearchRating"), crm.requests().stream().distinct().collect(Collectors.toList()));
    }
}
