package jalnenia.util;

import java.util.Calendar;

/**
 * Date Utility
 *
 * @class public final class UtilDate
 */
@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted", "unused"})
public final class UtilDate {
    // Only static helpers live here, so the constructor is private.
    private UtilDate() {
    }

    /**
     * Data Definition Language - Make Calendar
     *
     * @param year  date's year
     * @param month date's month (1 - 12)
     * @param day   date's day
     * @param hour  date's hour
     * @param min   date's minute
     * @param sec   date's second
     * @return Calendar (date with zeroed milliseconds)
     * @see Calendar
     * @method public static Calendar date
     * @static
     */
    public static Calendar date(int year, int month, int day, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Day difference between dates
     *
     * @param d1 first date
     * @param d2 second date
     * @return long (browse day count)
     * @see Calendar
     * @method public static long dayDifference
     * @static
     */
    public static long dayDifference(Calendar d1, Calendar d2) {
        // Counts whole days since the epoch in UTC, so day boundaries fall at UTC midnight, not at
        // the calendars' time zones. Example: 86,400,000 ms and 172,799,999 ms are both day 1. The
        // result is positive when d1 is later, and 0 when either date is null.
        long diff = 0;

        // proceed when both arguments are not null
        if (d1 != null && d2 != null) {
            // compute milliseconds days of both date arguments
            long t1 = d1.getTimeInMillis() / 86400 / 1000;
            long t2 = d2.getTimeInMillis() / 86400 / 1000;

            // return difference between the computed date arguments
            diff = t1 - t2;
        }

        return diff;
    }

    /**
     * check same day or not between dates
     *
     * @param cal1 first date
     * @param cal2 second date
     * @return boolean (true : is same year, day, false : not on the same)
     * @see Calendar
     * @method public static boolean isSameDay
     * @static
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // proceed when both arguments are not null
        if (cal1 == null || cal2 == null) {
            return false;
        }

        /* check year */
        if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
            // Day-of-year repeats every year, so the years must match first.
            return false;
        }

        /* compare year day */
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * check cur calendar is yesterday or not
     *
     * @param cur      current calendar
     * @param baseline baseline for compare
     * @return boolean (true : cur is the day after baseline, false : otherwise)
     * @see Calendar
     * @method public static boolean isYesterday
     * @static
     */
    public static boolean isYesterday(Calendar cur, Calendar baseline) {
        // no baseline object
        if (baseline == null) return false;

        // day after the baseline
        baseline = (Calendar) baseline.clone();
        // Works on a clone so the caller's baseline is unchanged. True means cur falls on the day
        // after baseline.
        baseline.add(Calendar.DAY_OF_MONTH, 1);

        return isSameDay(cur, baseline);
    }


    /**
     * Check same week between dates
     *
     * @param cal1 first date
     * @param cal2 second date
     * @return boolean (true : same week , false : not the same week)
     * @see Calendar
     * @method public static boolean isSameWeek
     * @static
     */
    public static boolean isSameWeek(Calendar cal1, Calendar cal2) {
        // proceed when both arguments are not null
        if (cal1 == null || cal2 == null) {
            return false;
        }

        // get same date
        int compare = cal1.compareTo(cal2);
        if (compare == 0) return true;

        /* swap */
        if (compare < 0) {
            // After the swap cal1 is the later date, so the year differences below are never
            // negative.
            Calendar temp = cal1;
            cal1 = cal2;
            cal2 = temp;
        }

        /* compare week */
        if (cal1.get(Calendar.WEEK_OF_YEAR) != cal2.get(Calendar.WEEK_OF_YEAR)) {
            return false;
        }

        /* compare year */
        if (cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR) > 1) {
            return false;
        }

        /* same year, less than a week apart (week one also holds the last days of December) */
        else if (cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR) == 0
                && cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR) < 7) {
            return true;
        }

        /* compare day */
        int diff = cal1.get(Calendar.DAY_OF_YEAR);
        /* differ */
        diff += cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
        // When the years differ by exactly one, this counts cal2's days left in its year plus
        // cal1's day of year. Example: cal2 on day 364 of a 365-day year and cal1 on day 2 give 2
        // + 365 - 364 = 3. Dates of one year a week or more apart count over a year here.
        diff -= cal2.get(Calendar.DAY_OF_YEAR);

        /* within a week */
        return diff <= 7;
    }
}
