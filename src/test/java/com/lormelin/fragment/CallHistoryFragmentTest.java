package com.lormelin.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormelin.AppTestBase;
import com.lormelin.DashboardActivity;
import com.lormelin.R;
import com.lormelin.RateActivity;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The first tab of the dashboard: the phone's call log, a page at a time, with ratings.
 */
public class CallHistoryFragmentTest extends AppTestBase {

    private static final long HOUR = 3600_000L;

    private DashboardActivity dashboard;
    private CallHistoryFragment fragment;

    private void openHistory() {
        storeSignedInUser(System.currentTimeMillis());
        UserManager.getInstance(app).setCountry("+420", "Czechia", "CZ");
        showHistory(launch(DashboardActivity.class));
    }

    /**
     * The dashboard and the call history page that its pager shows.
     */
    private void showHistory(DashboardActivity activity) {
        dashboard = activity;
        ViewPager pager = (ViewPager) dashboard.findViewById(R.id.pager);
        fragment = (CallHistoryFragment) pager.getAdapter().instantiateItem(pager, 0);
    }

    private ListView list() {
        return (ListView) fragment.getView();
    }

    private BaseAdapter calls() {
        return (BaseAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    private View row(int position) {
        return calls().getView(position, null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void callsShowNumberContactFirmsAndRating() {
        grantAllPermissions();
        long now = System.currentTimeMillis();
        insertCall("+420601111111", now - HOUR, 60, CallLog.Calls.OUTGOING_TYPE);
        insertCall("00420602222222", now - 2 * HOUR, 0, CallLog.Calls.INCOMING_TYPE);
        insertCall("603 333 333", now - 3 * HOUR, 125, CallLog.Calls.INCOMING_TYPE);
        insertContact("Eva Svobodová", "+420603333333");
        openHistory();

        waitFor("ratings", () -> calls().getCount() == 3
                && ratingLoaded("+420601111111") && ratingLoaded("+420602222222"));

        View first = row(0);
        assertEquals("+420 601 111 111", text(first, R.id.title));
        assertEquals("Alfa Telekom s.r.o.", text(first, R.id.info));
        assertEquals(R.mipmap.icon_rating_usefull, icon(first, R.id.ratingIcon));
        View second = row(1);
        assertEquals("Alfa Telekom s.r.o., Alfa Energie a.s.", text(second, R.id.info));
        assertEquals(R.mipmap.icon_rating_annoying, icon(second, R.id.ratingIcon));
        View contact = row(2);
        assertEquals("Eva Svobodová", text(contact, R.id.title));
        assertEquals("+420 603 333 333", text(contact, R.id.info));
    }

    @Test
    public void pagesOfTwentyFiveLoadOnScrollUntilTheEndAfterNewCalls() {
        grantAllPermissions();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 30; i++) {
            insertCall("+42060000" + (1000 + i), now - i * HOUR, 10, CallLog.Calls.INCOMING_TYPE);
        }
        openHistory();
        waitFor("first page", () -> calls().getCount() == 25);
        insertCall("+420601111111", now + 1000, 10, CallLog.Calls.INCOMING_TYPE);
        fragment.updateCallHistory();
        waitFor("new call", () -> calls().getCount() == 26);

        list().setSelection(25);
        waitFor("second page", () -> calls().getCount() == 31);
        assertEquals("+420 600 001 026", text(row(26), R.id.title));
        assertEquals("+420 600 001 030", text(row(30), R.id.title));

        list().setSelection(30);
        waitFor("end of history", () -> fragment.getView() != null && list().getFooterViewsCount() == 0);
        row(30);
        assertEquals(31, calls().getCount());
        assertNull(getField("mCallHistoryTask"));
    }

    private Object getField(String name) {
        try {
            java.lang.reflect.Field field = CallHistoryFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newCallsAppearOnUpdateEvenInEmptyHistory() {
        grantAllPermissions();
        openHistory();
        waitFor("empty history loaded", () -> getField("mCallHistoryTask") == null && getField("mCallHistoryUpdateTask") == null);
        assertEquals(0, calls().getCount());

        insertCall("+420601111111", System.currentTimeMillis() + 1000, 30, CallLog.Calls.INCOMING_TYPE);
        fragment.updateCallHistory();
        waitFor("new call", () -> calls().getCount() == 1);

        insertCall("+420602222222", System.currentTimeMillis() + 2000, 30, CallLog.Calls.INCOMING_TYPE);
        fragment.updateCallHistory();
        waitFor("newer call", () -> calls().getCount() == 2);
        assertEquals("+420 602 222 222", text(row(0), R.id.title));
    }

    @Test
    public void deniedCallLogShowsErrorAndEndsTheLoad() {
        openHistory();
        AsyncTask<?, ?, ?> denied = (AsyncTask<?, ?, ?>) getField("mCallHistoryTask");

        waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.call_history_error) + ": " + app.getString(R.string.permission_error),
                ShadowToast.getTextOfLatestToast());
        waitFor("denied load ended", () -> denied.getStatus() == AsyncTask.Status.FINISHED);
        // no new load asks again at once
        assertNull(getField("mCallHistoryTask"));
    }

    @Test
    public void textCallsTheNumberAndIconOpensItsRating() {
        grantAllPermissions();
        insertCall("+420601111111", System.currentTimeMillis() - HOUR, 60, CallLog.Calls.OUTGOING_TYPE);
        openHistory();
        waitFor("call", () -> calls().getCount() == 1);

        row(0).findViewById(R.id.textContainer).performClick();
        waitFor("dialer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+420601111111", call.getDataString());

        row(0).findViewById(R.id.ratingIcon).performClick();
        Intent rating = shadowOf(app).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals("+420601111111", rating.getStringExtra(RateActivity.EXTRA_PHONE_NUMBER));
    }

    @Test
    public void refreshClearsRatingsAndReloads() {
        grantAllPermissions();
        insertCall("+420601111111", System.currentTimeMillis() - HOUR, 60, CallLog.Calls.OUTGOING_TYPE);
        openHistory();
        RatingManager ratings = RatingManager.getInstance(app);
        waitFor("rating", () -> ratingLoaded("+420601111111"));
        int loads = (int) crm.requests().stream().filter("/getPhoneSearchInfo"::equals).count();

        shadowOf(dashboard).clickMenuItem(R.id.refresh);

        waitFor("reloaded", () -> calls().getCount() == 1
                && crm.requests().stream().filter("/getPhoneSearchInfo"::equals).count() > loads);
        waitFor("rating", () -> !ratings.getNumberRating("+420601111111").getNeedRefresh());
    }

    @Test
    public void refreshAfterTheDashboardIsRecreatedReloadsTheShownList() {
        grantAllPermissions();
        long now = System.currentTimeMillis();
        insertCall("+420601111111", now - HOUR, 60, CallLog.Calls.OUTGOING_TYPE);
        insertCall("+420602222222", now - 2 * HOUR, 60, CallLog.Calls.INCOMING_TYPE);
        openHistory();

        showHistory((DashboardActivity) mControllers.get(0).recreate().get());
        waitFor("calls again", () -> calls().getCount() == 2);
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?", new String[]{"+420602222222"});
        shadowOf(dashboard).clickMenuItem(R.id.refresh);

        waitFor("reloaded", () -> calls().getCount() == 1);
    }
}
