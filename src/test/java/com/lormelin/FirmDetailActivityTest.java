/*
 * Opens the firm detail screen for firm ids the CRM server holds and checks what the activity
 * makes of the fetched firm: text fields, the rows of web, phone, e-mail and address entries,
 * which sections hide, and the intents the rows start. open passes the id as the "firmId" extra
 * and waits until firm_detail_layout turns visible, taken as the load being done; the small
 * helpers read a view's text, its visibility or a container by id. Firm 1001 carries full data,
 * 1002 sparse data, and 1004 a founding date that carries a time.
 */
package com.lormelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FirmDetailActivityTest extends AppTestBase {

    private FirmDetailActivity open(String firmId) {
        FirmDetailActivity detail = launch(FirmDetailActivity.class, new Intent(app, FirmDetailActivity.class).putExtra("firmId", firmId));
        // The firm loads from the server in the background, so the layout only becomes visible
        // once it has arrived.
        waitFor("firm detail", () -> detail.findViewById(R.id.firm_detail_layout).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(FirmDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Gives a View visibility constant, compared with VISIBLE or GONE.
     */
    private static int shown(FirmDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    private static ViewGroup group(FirmDetailActivity detail, int id) {
        return (ViewGroup) detail.findViewById(id);
    }

    /**
     * Clicks a view inside the first row of a list container and returns the intent the activity
     * started, or null when none was started.
     */
    private Intent clickFirst(FirmDetailActivity detail, int listId, int viewId) {
        group(detail, listId).getChildAt(0).findViewById(viewId).performClick();
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void sectionsAreFilledWithThreeRowsBeforeTheArrow() {
        FirmDetailActivity detail = open("1001");

        assertEquals("Alfa Telekom s.r.o.", text(detail, R.id.firm_detail_firm_name));
        assertEquals("12345678", text(detail, R.id.firm_detail_ico));
        assertEquals("Telekomunikační činnosti", text(detail, R.id.firm_detail_main_activity));
        assertEquals("15 mil. Kč", text(detail, R.id.firm_detail_revenue));
        assertEquals("45", text(detail, R.id.firm_detail_worker_count));
        // Expected as day, month and year without zero padding, separated by a dot and a space.
        assertEquals("12. 5. 2005", text(detail, R.id.firm_detail_date_of_creation));
        assertEquals("CZ12345678", text(detail, R.id.firm_detail_dic));

        // The first three phone numbers go in one container and the rest, one here, so four in
        // all, in a second one hidden until the arrow is clicked.
        assertEquals(3, group(detail, R.id.firm_detail_telephone_first_three_links).getChildCount());
        assertEquals(1, group(detail, R.id.firm_detail_telephone_more_links).getChildCount());
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_telephone_more_links));
        detail.findViewById(R.id.firm_detail_telephone_more_links_button).performClick();
        assertEquals(View.VISIBLE, shown(detail, R.id.firm_detail_telephone_more_links));
        // The arrow hides itself once the extra rows show.
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_telephone_more_links_button));
        // The e-mail section has no rows beyond three, so its arrow stays hidden.
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_email_more_links_button));

        assertEquals(1, group(detail, R.id.firm_detail_address_headquarters_panel).getChildCount());
        // three branches with separators between them, then a separator and the fourth
        assertEquals(5, group(detail, R.id.firm_detail_address_first_three).getChildCount());
        assertEquals(2, group(detail, R.id.firm_detail_address_more_links).getChildCount());
    }

    @Test
    public void rowsOpenTheWebDialerMailAndMap() {
        FirmDetailActivity detail = open("1001");

        group(detail, R.id.firm_detail_web_first_three_links).getChildAt(0).performClick();
        assertEquals("http://www.alfa-telekom.example", shadowOf(detail).getNextStartedActivity().getDataString());
        group(detail, R.id.firm_detail_telephone_first_three_links).getChildAt(0).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // The phone row opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+420601111111", dial.getDataString());
        group(detail, R.id.firm_detail_email_first_three_links).getChildAt(0).performClick();
        assertEquals("mailto:info@alfa-telekom.example", shadowOf(detail).getNextStartedActivity().getDataString());

        Intent navigate = clickFirst(detail, R.id.firm_detail_address_headquarters_panel, R.id.firm_detail_address_navigate_image);
        // Navigation goes to the headquarters' coordinates, not to its address text.
        assertEquals("google.navigation:q=50.0755,14.4378", navigate.getDataString());
        Intent map = clickFirst(detail, R.id.firm_detail_address_headquarters_panel, R.id.firm_detail_address_globe_image);
        // The map intent shows the coordinates with the address as the label in parentheses and is
        // bound to the Google Maps package.
        assertEquals("geo:50.0755,14.4378?q=50.0755,14.4378(Vinohradská 10, Praha)", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void emptySectionsHide() {
        FirmDetailActivity detail = open("1002");

        assertEquals("Alfa Energie a.s.", text(detail, R.id.firm_detail_firm_name));
        // Sections without data hide whole, with their titles and parents, not just their rows.
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_description_parent));
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_web_panel));
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_telephone_title));
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_address_branches_panel));
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_revenue_parent));
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_existence_parent));
        assertEquals("Akciová společnost", text(detail, R.id.firm_detail_legal_form));
        // a single address comes as an object
        assertEquals(1, group(detail, R.id.firm_detail_address_headquarters_panel).getChildCount());
    }

    @Test
    public void foundingDateWithATimeEndsParsingWithAMessage() {
        FirmDetailActivity detail = open("1004");

        assertEquals("Gama Servis s.r.o.", text(detail, R.id.firm_detail_firm_name));
        assertEquals("55667788", text(detail, R.id.firm_detail_ico));
        // Name and ICO stay filled while the panel with the remaining fields hides, so parsing
        // stops at the date and a toast is shown in its place.
        assertEquals(View.GONE, shown(detail, R.id.firm_detail_remaining_info_panel));
        assertEquals("chyba načítání", ShadowToast.getTextOfLatestToast());
    }
}
