/*
 * Parses, shifts and reformats date strings and counts calendar days between two dates, using the
 * device's default time zone and locale. The two day counters share one method: parse both strings
 * to Calendars, take the truncated millisecond difference in days, then step the first date
 * forward and correct by one, so that hour shifts such as daylight saving do not lose a day.
 */
package app.timeline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtil {

    /**
     * Counts whole calendar days from the first date to the second, both "yyyy-MM-dd". The result
     * is negative when the second is earlier.
     */
    public static int daysBetween(String from, String to) {
        Calendar date1 = DateUtil.parseIsoDate(from);
        Calendar date2 = DateUtil.parseIsoDate(to);

        long millis1 = date1.getTimeInMillis();
        long millis2 = date2.getTimeInMillis();

        // toDays truncates toward zero, so a 23-hour span across a daylight-saving change gives 0
        // here; the first date then lands before the second, one day is added and the result
        // becomes 1. A span of minus 23 hours also gives 0, lands after the second date, and is
        // corrected to -1.
        long diffDays = TimeUnit.MILLISECONDS.toDays(millis2 - millis1);

        date1.add(Calendar.DAY_OF_MONTH, (int) diffDays);

        int days = (int) diffDays;
        if (date1.before(date2)) {
            date1.add(Calendar.DAY_OF_MONTH, 1);
            days += 1;
        }

        if (date1.after(date2)) {
            days -= 1;
        }

        return days;
    }

    static public String addDaysToDate(int days, String currentDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DateFormats.getDateFormat());
            // Any parse failure is caught below and the input string is returned unchanged.
            Date date = format.parse(currentDate);

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar.add carries into month and year, so adding 3 days near year end yields a
            // date in the next year; negative counts move backwards.
            c.add(Calendar.DAY_OF_YEAR, days);

            return format.format(c.getTime());
        } catch (Exception ex) {
            return currentDate;
        }
    }

    /**
     * The pattern uses abbreviated month names in the default locale; unparseable text is rethrown
     * as IllegalArgumentException, as in parseIsoDate and reformatDate.
     */
    public static Calendar parseMonthNameDate(String text) {
        SimpleDateFormat simpleDateFormat = null;

        simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        Date date = null;
        try {
            date = simpleDateFormat.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String reformatDate(String inFormat, String outFormat, String date) {
        SimpleDateFormat backendFormat = new SimpleDateFormat(inFormat);
        SimpleDateFormat localFormat = new SimpleDateFormat(outFormat);
        Date date1 = null;
        try {
            date1 = backendFormat.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return localFormat.format(date1);
    }

    public static int daysBetweenMonthNames(String from, String to) {
        Calendar date1 = DateUtil.parseMonthNameDate(from);
        Calendar date2 = DateUtil.parseMonthNameDate(to);

        long millis1 = date1.getTimeInMillis();
        long millis2 = date2.getTimeInMillis();

        long diffDays = TimeUnit.MILLISECONDS.toDays(millis2 - millis1);

        date1.add(Calendar.DAY_OF_MONTH, (int) diffDays);

        int days = (int) diffDays;
        if (date1.before(date2)) {
            date1.add(Calendar.DAY_OF_MONTH, 1);
            days += 1;
        }

        if (date1.after(date2)) {
            days -= 1;
        }

        return days;
    }

    public static Calendar parseIsoDate(String text) {
        SimpleDateFormat simpleDateFormat = null;

        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = simpleDateFormat.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
