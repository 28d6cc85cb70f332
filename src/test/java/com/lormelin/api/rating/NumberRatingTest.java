/*
 * Tests NumberRating from its static helpers up to a full load. The icon helpers map an average,
 * or a code string, to a mipmap resource. setJson turns a hand-written answer into counts, firm
 * data and an icon. A load cleared while its request is in flight must tell listeners it was
 * cancelled and leave the next load to finish. validateResponse must throw on an error answer or
 * on one without a summary.
 */
package com.lormelin.api.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lormelin.AppTestBase;
import com.lormelin.R;

import com.lormelin.api.user.UserInfo;

import cz.jalnenia.apihandler.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rating summary as rows, the pop-up and the rating screen show it.
 */
public class NumberRatingTest extends AppTestBase {

    @Test
    public void averageRoundsToItsIconAndCodesFallBackToQuestionMark() {
        // The expected icons match rounding half up: 0.5 to 1 gives useful, -1.5 to -1 gives
        // annoying, -2.4 to -2 gives dangerous, and -2.6 to -3 has no icon and gives 0. A true
        // second argument gives the question mark whatever the value.
        assertEquals(R.mipmap.icon_rating_usefull, NumberRating.getRatingIcon(0.5, false));
        assertEquals(R.mipmap.icon_rating_annoying, NumberRating.getRatingIcon(-1.5, false));
        assertEquals(R.mipmap.icon_rating_dangerous, NumberRating.getRatingIcon(-2.4, false));
        assertEquals(0, NumberRating.getRatingIcon(-2.6, false));
        assertEquals(R.mipmap.icon_rating_questionmark, NumberRating.getRatingIcon(1.0, true));

        assertEquals(R.mipmap.icon_rating_dangerous, NumberRating.getRatingIcon(NumberRating.RATING_DANGEROUSLY));
        // A code string that matches no known constant, and null, both fall back to the question
        // mark.
        assertEquals(R.mipmap.icon_rating_questionmark, NumberRating.getRatingIcon("unknown"));
        assertEquals(R.mipmap.icon_rating_questionmark, NumberRating.getRatingIcon((String) null));
    }

    @Test
    public void summaryCountsAndFirmNamesComeFromTheAnswer() throws Exception {
        NumberRating rating = new NumberRating("+420601111111");
        rating.setJson(new JSONObject("{\"firmList\":["
                + "{\"id\":\"1\",\"firmId\":\"7\",\"phone\":\"+420601111111\",\"firmName\":\"A\",\"private\":1,\"dateAdded\":\"2024-01-01 10:00:00\"},"
                + "{\"id\":\"2\",\"firmId\":\"8\",\"phone\":\"+420601111111\",\"firmName\":\"\",\"private\":0,\"dateAdded\":\"2024-01-01 10:00:00\"},"
                + "{\"id\":\"3\",\"firmId\":\"9\",\"phone\":\"+420601111111\",\"firmName\":\"C\",\"private\":0,\"dateAdded\":\"2024-01-01 10:00:00\"}],"
                + "\"ratingSummary\":{\"avg\":-1,\"count1\":0,\"count0\":1,\"count-1\":2,\"count-2\":0},\"ratingList\":[]}"));

        // Even with avg -1 in the summary, the icon expected here is the question mark.
        assertEquals(R.mipmap.icon_rating_questionmark, rating.getRatingIcon());
        // The "count-1" field is read as the annoying count, 2.
        assertEquals(2, rating.getRatingCountAnnoying());
        assertEquals(3, rating.getFirmCount());
        // Of the three firms, the names yield only "A": neither the empty name nor "C" appears.
        assertEquals("A", rating.getFirmNames(3, null));
        // "private":1 is read as isPrivate true.
        assertEquals(true, rating.getFirm(0).isPrivate());
    }

    @Test
    public void clearedLoadLeavesTheRatingToTheNextLoad() throws Exception {
        UserInfo user = storeSignedInUser(System.currentTimeMillis());
        NumberRating rating = RatingManager.getInstance(app).getNumberRating("+420601111111");
        List<String> events = new ArrayList<>();
        rating.addListener(new NumberRating.ApiListener() {
            public void onStart(NumberRating sender) { events.add("start"); }
            public void onCancel(NumberRating sender) { events.add("cancel"); }
            public void onFinish(NumberRating sender, JSONObject json) { events.add("finish"); }
            public void onError(NumberRating sender, Exception error) { events.add("error"); }
        });

        rating.load(user);
        // the first load is under way when the rating is cleared (the main looper stands still)
        while (!crm.requests().contains("/getPhoneSearchInfo")) {
            Thread.sleep(5);
        }
        // clear is followed at once by a second load on the same instance, and the listener added
        // earlier stays attached across both.
        rating.clear();
        rating.load(user);
        // both loads have run; their results reach the listeners on the main looper
        awaitServerTasks();
        shadowOf(Looper.getMainLooper()).idle();

        // The cleared load reports cancel rather than finish or error, and only the second load
        // finishes, which gives start, cancel, start, finish.
        assertEquals(List.of("start", "cancel", "start", "finish"), events);
        assertTrue(rating.isLoaded());
    }

    @Test
    public void errorOrMissingSummaryIsRefused() throws Exception {
        NumberRating rating = new NumberRating("+420601111111");
        // An answer with an error field throws and carries that text; an answer without
        // ratingSummary is refused as well.
        ServerException error = assertThrows(ServerException.class, () -> rating.validateResponse(new JSONObject("{\"error\":\"Wrong token\"}")));
        assertEquals("Wrong token", error.servererrorMessage);
        assertThrows(ServerException.class, () -> rating.validateResponse(new JSONObject("{\"firmList\":[]}")));
    }
}
