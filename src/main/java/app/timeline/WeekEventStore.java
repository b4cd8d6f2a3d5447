package app.timeline;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The week view: event rows newest first, each week's rows led by a header (read, the week's
 * dates in contentTitle). Rows are not grouped, so a page offset counts rows and headers only.
 */
public class WeekEventStore extends MonthViewDatabase {

    /** start of the week of the last row handed out (yyyyMMdd), so a page does not repeat its header */
    public static int lastWeek = 0;
    /** headers handed out since the first page */
    public static int headerCount = 0;

    public WeekEventStore(Context context) {
        super(context);
    }

    // every row stays a row of its own
    @Override
    boolean isSameEvent(NotificationItem newItem, NotificationItem oldItem, String cursor) {
        return false;
    }

    public ArrayList<NotificationItem> loadEvents(int offset, int limit) {
        ArrayList<NotificationItem> list = new ArrayList<NotificationItem>();
        ArrayList<NotificationItem> rows = queryEvents("SELECT * FROM TblEvents WHERE " + EventQueries.NOT_MUTED
                + EventQueries.NEWEST_FIRST + " LIMIT " + limit + " OFFSET " + offset);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormats.getDateFormat(), Locale.ENGLISH);
        SimpleDateFormat startFormat = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
        SimpleDateFormat endFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        for (NotificationItem item : rows) {
            try {
                Calendar weekStart = Calendar.getInstance();
                weekStart.setTime(dateFormat.parse(item.ticker));
                weekStart.add(Calendar.DATE, -((weekStart.get(Calendar.DAY_OF_WEEK) - weekStart.getFirstDayOfWeek() + 7) % 7));
                int week = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(weekStart.getTime()));
                if (week != lastWeek) {
                    Calendar weekEnd = (Calendar) weekStart.clone();
                    weekEnd.add(Calendar.DATE, 6);
                    NotificationItem header = new NotificationItem();
                    header.read = true;
                    header.contentTitle = startFormat.format(weekStart.getTime()) + " - " + endFormat.format(weekEnd.getTime());
                    list.add(header);
                    headerCount++;
                    lastWeek = week;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(item);
        }
        return list;
    }
}
