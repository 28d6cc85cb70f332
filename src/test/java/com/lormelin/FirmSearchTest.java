/*
 * Types into the dashboard's AutoCompleteTextView and waits for its adapter to settle, with the
 * user's country set to Czechia before launch. Row 0 of the results is the country header, so firm
 * names start at position 1 and a count of 1 means no firms. searchFor counts the CRM's
 * autocomplete requests before typing; for three or more characters it then waits for a new
 * request, so a stale list of the same size is not taken as the answer, while shorter text only
 * has to reach the row count.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lormelin.api.user.UserManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The firm search in the dashboard's bar: matching firms of the chosen country under a header
 * that picks the country.
 */
public class FirmSearchTest extends AppTestBase {

    private DashboardActivity dashboard;
    private AutoCompleteTextView search;

    @Before
    public void openDashboard() {
        storeSignedInUser(System.currentTimeMillis());
        UserManager.getInstance(app).setCountry("+420", "Czechia", "CZ");
        dashboard = launch(DashboardActivity.class);
        search = (AutoCompleteTextView) dashboard.findViewById(R.id.autocompleteView);
    }

    private ListAdapter results() {
        return search.getAdapter();
    }

    /**
     * Builds row 0's view with the activity's content view as parent and reads the chosen
     * country's name from it.
     */
    private String header() {
        return ((TextView) results().getView(0, null, search.getRootView().findViewById(android.R.id.content))
                .findViewById(R.id.selected_country)).getText().toString();
    }

    private void searchFor(String text, int expectedRows) {
        int searches = (int) crm.requests().stream().filter("/getFirmFullTextSearchAutocompleteList"::equals).count();
        search.setText(text);
        waitFor("results for " + text, () -> results().getCount() == expectedRows
                && (text.length() < 3 || crm.requests().stream().filter("/getFirmFullTextSearchAutocompleteList"::equals).count() > searches));
    }

    @Test
    public void firmsOfUsersCountryAreListedAndOpenTheirDetail() {
        searchFor("alfa", 3);

        assertEquals("Czechia", header());
        assertEquals("Alfa Telekom s.r.o.", results().getItem(1));
        assertEquals("Alfa Energie a.s.", results().getItem(2));
        // Position 2 is the second firm, which opens the detail of firm 1002 and leaves the typed
        // text as it was.
        search.getOnItemClickListener().onItemClick(null, null, 2, 2);
        Intent detail = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FirmDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("firmId"));
        assertEquals("alfa", search.getText().toString());
        // the header row outside its country selector opens nothing
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // Two letters are too few to search, so only the header row remains.
        searchFor("al", 1);
    }

    @Test
    public void headerPicksAnotherCountryOrAll() {
        searchFor("beta", 1);

        results().getView(0, null, null).findViewById(R.id.select_country).performClick();
        // The Slovak entry is picked by the code in its label; the list then refreshes without
        // retyping, giving the header and one firm.
        pickCountry(dashboard, "(+421)");
        waitFor("single firm of Slovakia", () -> results().getCount() == 2);
        assertEquals("Beta Finance s.r.o.", results().getItem(1));

        results().getView(0, null, null).findViewById(R.id.select_country).performClick();
        pickCountry(dashboard, app.getString(R.string.search_header_all_countries));
        // With all countries chosen, the header shows that choice instead of a country's name.
        searchFor("a.s.", 2);
        assertEquals(app.getString(R.string.search_header_all_countries), header());
    }
}
