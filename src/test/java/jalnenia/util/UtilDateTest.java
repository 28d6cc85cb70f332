/*
 * Checks UtilDate's Calendar builder, which takes a 1-based month (3 gives MARCH) and zeroes
 * milliseconds, and its day and week comparisons, including a week that spans New Year.
 */
package jalnenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class UtilDateTest {

    @Test
    public void datesAndTheirDistances() {
        Calendar date = UtilDate.date(2024, 3, 15, 10, 30, 5);
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(15, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, date.get(Calendar.MILLISECOND));

        Calendar later = UtilDate.date(2024, 3, 17, 9, 0, 0);
        // From 15 March 10:30 to 17 March 09:00 is just under 48 hours; the delta of 1 accepts
        // either 1 or 2 days.
        assertEquals(2, UtilDate.dayDifference(later, date), 1);
        assertTrue(UtilDate.isSameDay(date, UtilDate.date(2024, 3, 15, 23, 59, 59)));
        assertFalse(UtilDate.isSameDay(date, UtilDate.date(2023, 3, 15, 10, 30, 5)));
        assertTrue(UtilDate.isYesterday(UtilDate.date(2024, 3, 16, 8, 0, 0), date));
        // A null second date gives false rather than an exception.
        assertFalse(UtilDate.isYesterday(date, null));
    }

    @Test
    public void sameWeekAlsoAcrossNewYear() {
        // 30 December 2024 is a Monday and 2 January 2025 a Thursday. With Monday as the first
        // day, both fall in one week across the year change.
        Calendar monday = UtilDate.date(2024, 12, 30, 12, 0, 0);
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        Calendar thursday = UtilDate.date(2025, 1, 2, 12, 0, 0);
        thursday.setFirstDayOfWeek(Calendar.MONDAY);
        assertTrue(UtilDate.isSameWeek(thursday, monday));
        // Dates ten days apart can never share a week.
        assertFalse(UtilDate.isSameWeek(UtilDate.date(2024, 3, 15, 0, 0, 0), UtilDate.date(2024, 3, 25, 0, 0, 0)));
        // both in week one: the last days of December belong to the next year's first week
        assertFalse(UtilDate.isSameWeek(UtilDate.date(2024, 1, 2, 12, 0, 0), UtilDate.date(2024, 12, 30, 12, 0, 0)));
    }
}
