/*
 * Supplies the backend date patterns and converts a backend timestamp into a 12-hour display form.
 */
package app.timeline;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateFormats {
    public static String getDateTimeFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }


    public static String getDateFormat() {
        return "yyyy-MM-dd";
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into "dd-MMM-yyyy hh:mm a", so a time of 14:05:00 shows as 02:05
     * PM; unparseable input yields null.
     */
    public static String reformatDateTime(String date) {
        SimpleDateFormat backendFormat = new SimpleDateFormat(
                DateFormats.getDateTimeFormat());
        SimpleDateFormat localFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
        String date1 = null;
        try {
            date1 = localFormat.format(backendFormat.parse(date));
            System.out.println(date1);
        } catch (ParseException e) {

        }
        return date1;
    }
}
