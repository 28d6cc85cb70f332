/*
 * Checks the rating screen for a phone number passed in EXTRA_PHONE_NUMBER, always with a
 * signed-in user stored first. Tests wait until ratingLoaded reports the number, then read the
 * formatted title, the count of each rating kind, the icon, the comment rows and the firm rows.
 * They follow the clicks that start FirmDetailActivity and RateCommentActivity. onNewIntent must
 * switch the same screen to a second number. With the connection off, the screen shows only data
 * loaded earlier, or a failure text when there is none.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserManager;

import org.junit.Test;

public class RateActivityTest extends AppTestBase {

    private static final String NUMBER = "+420601111111";

    private RateActivity open() {
        // Passes the number in the same extra the screen reads, so every test starts on the same
        // number.
        return launch(RateActivity.class, new Intent(app, RateActivity.class).putExtra(RateActivity.EXTRA_PHONE_NUMBER, NUMBER));
    }

    /**
     * Converts the view text to a plain string, so styled or spanned text compares equal to a
     * plain expected value.
     */
    private static String text(RateActivity rate, int id) {
        return ((TextView) rate.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountsFirmsAndCommentsAndOpensFirmAndComments() {
        storeSignedInUser(System.currentTimeMillis());
        RateActivity rate = open();
        waitFor("rating", () -> ratingLoaded(NUMBER));

        assertEquals("+420 601 111 111", text(rate, R.id.title));
        assertEquals("2x", text(rate, R.id.ratingUsefullCount));
        assertEquals("1x", text(rate, R.id.ratingNormalCount));
        assertEquals("0x", text(rate, R.id.ratingAnnoyingCount));
        // The icon is compared by the resource id its drawable was created from, because two
        // drawable objects have no useful equality.
        assertEquals(R.mipmap.icon_rating_usefull, shadowOf(((ImageView) rate.findViewById(R.id.ratingIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ratingContent).getVisibility());
        ListView comments = (ListView) rate.findViewById(R.id.list);
        // Header rows are subtracted from the adapter count, so the 3 counts only the comment
        // rows.
        assertEquals(3, comments.getAdapter().getCount() - comments.getHeaderViewsCount());

        View firm = ((ViewGroup) rate.findViewById(R.id.firms)).getChildAt(0);
        // The firm row text ends in three spaces, and the comparison includes them exactly.
        assertEquals("Alfa Telekom s.r.o.   ", ((TextView) firm).getText().toString());
        firm.performClick();
        Intent detail = shadowOf(rate).getNextStartedActivity();
        assertEquals(FirmDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The firm id reaches FirmDetailActivity as the string extra "firmId".
        assertEquals("1001", detail.getStringExtra("firmId"));

        rate.findViewById(R.id.buttonComments).performClick();
        Intent comment = shadowOf(rate).getNextStartedActivity();
        assertEquals(RateCommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(NUMBER, comment.getStringExtra(RateActivity.EXTRA_PHONE_NUMBER));

        // The home-as-up flag is tested with a bitmask because the display options hold several
        // flags in one int.
        assertTrue((rate.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void anotherNumberLoadsAndShowsItsRating() {
        storeSignedInUser(System.currentTimeMillis());
        RateActivity rate = open();
        waitFor("rating", () -> ratingLoaded(NUMBER));

        // onNewIntent is called directly on the running activity, so this same instance must load
        // the new number and replace its title and counts.
        rate.onNewIntent(new Intent(app, RateActivity.class).putExtra(RateActivity.EXTRA_PHONE_NUMBER, "+420602222222"));
        waitFor("second rating", () -> ratingLoaded("+420602222222"));
        assertEquals("+420 602 222 222", text(rate, R.id.title));
        assertEquals("1x", text(rate, R.id.ratingDangerousCount));

        // a number given as the text of a view
        RateCommentActivity.open(rate, new SpannableString(NUMBER));
        // getStringExtra only returns a value that was stored as a String, so this passes only if
        // open converts the spanned text before putting it into the intent.
        assertEquals(NUMBER, shadowOf(rate).getNextStartedActivity().getStringExtra(RateActivity.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void offlineShowsWhatIsLoadedWithoutAsking() throws Exception {
        storeSignedInUser(System.currentTimeMillis());
        // The rating is loaded through RatingManager before the screen exists, so the screen finds
        // it already loaded.
        RatingManager.getInstance(app).getNumberRating(NUMBER).load(UserManager.getInstance(app).getUserInfo());
        waitFor("rating", () -> ratingLoaded(NUMBER));
        // Going offline only after the load means the screen must show the loaded counts without a
        // new request, with neither the progress view nor the failure text visible.
        setOnline(false);

        RateActivity rate = open();

        assertEquals("2x", text(rate, R.id.ratingUsefullCount));
        assertEquals(View.GONE, rate.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, rate.findViewById(R.id.textLoadFailure).getVisibility());
    }

    @Test
    public void offlineWithoutDataShowsFailure() throws Exception {
        storeSignedInUser(System.currentTimeMillis());
        setOnline(false);

        RateActivity rate = open();

        assertEquals(View.VISIBLE, rate.findViewById(R.id.textLoadFailure).getVisibility());
        // With no data the content is INVISIBLE rather than GONE, so it keeps its place in the
        // layout while the failure text shows.
        assertEquals(View.INVISIBLE, rate.findViewById(R.id.ratingContent).getVisibility());
    }
}
