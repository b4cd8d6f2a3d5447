package app.timeline;

import android.content.Context;
import android.database.DatabaseUtils;

import io.evravio.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SQL text of the lists. Callers run it with rawQuery(sql, null), so values are escaped here.
 * Event rows come newest first: the date headers of queryEvents depend on it.
 */
public class EventQueries {

    static final String NOT_MUTED = "User_Id NOT IN (SELECT id FROM TblUser WHERE Extra1='UnSubscribe')";
    static final String NEWEST_FIRST = " ORDER BY datetime(Event_Timestamp) DESC";

    /**
     * One page of the main list. offset counts the rows on screen; rows that queryEvents merged
     * into a group are counted in EventDatabase.duplicateCount and skipped as well. The first page
     * (offset 0) starts that count again.
     */
    public static String getEventPageSql(int offset, int limit) {
        if (offset == 0) {
            EventDatabase.duplicateCount = 0;
        }
        return "SELECT * FROM TblEvents WHERE " + NOT_MUTED + NEWEST_FIRST
                + " LIMIT " + limit + " OFFSET " + (offset + EventDatabase.duplicateCount);
    }

    /**
     * 20 rows from offset whose user name, headline or text holds HomeActivity.searchQuery.
     */
    public static String getEventSearchSql(int offset) {
        String term = DatabaseUtils.sqlEscapeString("%" + HomeActivity.searchQuery.trim() + "%");
        return "SELECT TblEvents.* FROM TblEvents INNER JOIN TblUser ON TblUser.id=TblEvents.User_Id"
                + " WHERE TblUser.User_Name LIKE " + term
                + " OR TblEvents.Event_Headline LIKE " + term + " OR TblEvents.Event_Text LIKE " + term
                + NEWEST_FIRST + " LIMIT 20 OFFSET " + offset;
    }

    /**
     * The events of one month: "" is the current month, otherwise a month label as
     * MonthEventStore gives it ("March 2024").
     */
    public static String getMonthEventsSql(String selectedDate) {
        String month = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(new Date());
        try {
            if (!selectedDate.equals("")) {
                month = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(
                        new SimpleDateFormat(MonthEventStore.MONTH_LABEL_FORMAT, Locale.ENGLISH).parse(selectedDate));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "SELECT * FROM TblEvents WHERE " + NOT_MUTED + " AND Event_Date LIKE "
                + DatabaseUtils.sqlEscapeString(month + "-%") + NEWEST_FIRST;
    }

    /**
     * The events of one day ("yyyy-MM-dd").
     */
    public static String getEventsByDateSql(String date) {
        return "SELECT * FROM TblEvents WHERE " + NOT_MUTED + " AND Event_Date="
                + DatabaseUtils.sqlEscapeString(date) + NEWEST_FIRST;
    }

    /**
     * The users named q, or whose number is q or the number of the contact named q.
     */
    public static String getUserByNameOrNumberSql(String q, Context context) {
        String sql = "SELECT * FROM TblUser WHERE User_Name=" + DatabaseUtils.sqlEscapeString(q)
                + " COLLATE NOCASE OR User_Number=" + DatabaseUtils.sqlEscapeString(q);
        String number = ContactImageLoader.getNumberForName(q, context);
        if (!number.equals("")) {
            sql += " OR User_Number=" + DatabaseUtils.sqlEscapeString(number);
        }
        return sql;
    }

    /**
     * The muted users, for EventDatabase.loadUsers.
     */
    public static String getUnsubscribedUsersSql() {
        return "SELECT * FROM TblUser WHERE Extra1='UnSubscribe'";
    }
}
