/*
 * Covers sending a rating and comment for a number, both online and offline. openWithComment first
 * opens the dashboard so the call-type topics load, then loads the number's rating through
 * RatingManager. It then opens RateCommentActivity and fills in the topic, the annoying kind, the
 * company flag and the text. Online, the send reaches crm at once and the number is reloaded.
 * Offline, the send goes into the SerialRequestSender queue and is sent after a connectivity
 * broadcast, with the token the user holds at that point.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserManager;

import cz.jalnenia.apihandler.Request;
import cz.jalnenia.apihandler.SerialRequestSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RateCommentActivityTest extends AppTestBase {

    private static final String NUMBER = "+420601111111";

    /**
     * Kept from openWithComment so a test can wait for the reload of this same NumberRating
     * instance.
     */
    private NumberRating rating;

    /**
     * The screen for a number whose rating has loaded, with the topics the dashboard loaded.
     */
    private RateCommentActivity openWithComment() {
        storeSignedInUser(System.currentTimeMillis());
        // The topic list only exists once the dashboard has loaded it, and the spinner below needs
        // it to have five entries.
        launch(DashboardActivity.class);
        waitFor("topics", () -> RatingManager.getInstance(app).getCallTypeList() != null);
        rating = RatingManager.getInstance(app).getNumberRating(NUMBER);
        rating.load(UserManager.getInstance(app).getUserInfo());
        waitFor("rating", () -> ratingLoaded(NUMBER));

        RateCommentActivity comment = launch(RateCommentActivity.class,
                new Intent(app, RateCommentActivity.class).putExtra(RateActivity.EXTRA_PHONE_NUMBER, NUMBER));
        Spinner topics = (Spinner) comment.findViewById(R.id.commentCallTypeSelector);
        // The five entries are the "no topic" placeholder at position 0 plus the loaded topics, so
        // position 1 is the first real topic.
        assertEquals(5, topics.getCount());
        assertEquals(app.getString(R.string.rating_comment_no_topic), topics.getItemAtPosition(0).toString());
        topics.setSelection(1);
        ((CompoundButton) comment.findViewById(R.id.ratingRadioAnnoying)).setChecked(true);
        ((CompoundButton) comment.findViewById(R.id.radioCompanyNumber)).setChecked(true);
        ((TextView) comment.findViewById(R.id.comment)).setText("Rude caller");
        return comment;
    }

    private JSONObject lastRating() {
        List<JSONObject> ratings = crm.ratings();
        // Returns the rating crm received last; it throws on an empty list, so callers check for
        // emptiness first when a send may not have happened yet.
        return ratings.get(ratings.size() - 1);
    }

    @Test
    public void onlineRatingIsSavedAndTheNumberReloaded() throws Exception {
        RateCommentActivity comment = openWithComment();
        comment.findViewById(R.id.buttonInsertComment).performClick();

        waitFor("saved", comment::isFinishing);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.rating_comment_send_success)));
        JSONObject saved = lastRating();
        // The annoying choice is sent as -1, spinner position 1 as callType "1", and the company
        // radio as isFirm "1".
        assertEquals(-1, saved.getInt("rating"));
        assertEquals("1", saved.getString("callType"));
        assertEquals("Rude caller", saved.getString("comment"));
        assertEquals("1", saved.getString("isFirm"));
        assertEquals(EMAIL, saved.getString("login"));
        // The annoying count only becomes 1 after the rating is fetched again, which shows that a
        // successful send triggers a reload of that number.
        waitFor("reloaded rating", () -> rating.getRatingCountAnnoying() == 1);
    }

    @Test
    public void offlineRatingIsQueuedAndSentWithTheCurrentTokenWhenOnline() throws Exception {
        RateCommentActivity comment = openWithComment();
        setOnline(false);
        comment.findViewById(R.id.buttonInsertComment).performClick();

        // Offline, the screen closes at once and shows the offline toast without waiting for the
        // queue.
        assertTrue(comment.isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.rating_comment_send_success_offline)));
        waitFor("queued", () -> queue().size() == 1);

        setOnline(true);
        // Sent explicitly after the connection is back, so that the queued request is retried now.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        waitFor("sent", () -> !crm.ratings().isEmpty() && lastRating().optString("comment").equals("Rude caller"));
        // After the queued send, the token the user holds must be the one crm now has for that
        // user.
        assertEquals(crm.user(EMAIL).token, UserManager.getInstance(app).getUserInfo().getToken());
        waitFor("queue emptied", () -> queue().isEmpty());
    }

    private List<Request> queue() {
        List<Request> queue = new ArrayList<>();
        // getRequestQueue answers through a callback; idling the main looper runs any pending
        // callback before the list is returned.
        SerialRequestSender.getInstance(app).getRequestQueue(new SerialRequestSender.RequestListCallback() {
            @Override
            public void onFinish(List<Request> requestList) {
                queue.addAll(requestList);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return queue;
    }
}
