/*
 * Reads the count of unmuted events per month and app from TblEvents and flattens them into a list
 * of ExtraData entries for the year view. The database field is the state that open, loadMonths
 * and close share, so open must run first. loadMonths walks rows in month order. It adds a card on
 * each month change, and a year header when the year changes or the rows end.
 */
package app.timeline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The year view: one card per month, newest first, with the number of events per app (most
 * first); the header of a year follows its months.
 */
public class MonthEventStore {

    /** the month label of a card: shown as its title and handed back to getMonthEventsSql */
    public static final String MONTH_LABEL_FORMAT = "MMMM yyyy";

    EventDatabaseHelper helper;
    SQLiteDatabase database;

    public MonthEventStore(Context context) {
        helper = new EventDatabaseHelper(context);
    }

    public void open() {
        try {
            // Failures are only printed and leave database null; loadMonths then throws inside its
            // try and returns an empty list.
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ExtraData> loadMonths() {
        ArrayList<ExtraData> years = new ArrayList<ExtraData>();
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT substr(Event_Date, 1, 7) AS Event_Month, Event_App, COUNT(*) AS Events FROM TblEvents WHERE "
                    + EventQueries.NOT_MUTED + " GROUP BY Event_Month, Event_App ORDER BY Event_Month DESC, Events DESC", null);
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
            SimpleDateFormat labelFormat = new SimpleDateFormat(MONTH_LABEL_FORMAT, Locale.ENGLISH);
            ExtraData card = null;
            String month = "";
            while (c.moveToNext()) {
                String eventMonth = c.getString(0);
                // Rows whose Event_Date is null group under a null month and are skipped.
                if (eventMonth == null) {
                    continue;
                }
                if (!eventMonth.equals(month)) {
                    // Compares the four-digit year prefix, so a year's header lands after its last
                    // month; the first month has no earlier year to close.
                    if (!month.equals("") && !eventMonth.substring(0, 4).equals(month.substring(0, 4))) {
                        years.add(yearHeader(month.substring(0, 4)));
                    }
                    month = eventMonth;
                    card = new ExtraData();
                    card.valid = false;
                    // Gives the English month name and year; a malformed prefix throws, ends the
                    // loop and keeps the entries built so far.
                    card.id = labelFormat.format(monthFormat.parse(eventMonth));
                    // Keeps the query's order, so apps stay sorted by count, most first.
                    card.attributes = new LinkedHashMap<String, String>();
                    years.add(card);
                }
                card.attributes.put(c.getString(1), String.valueOf(c.getInt(2)));
            }
            // Closes the final year, which no later row triggers; an empty result adds no header.
            if (!month.equals("")) {
                years.add(yearHeader(month.substring(0, 4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return years;
    }

    ExtraData yearHeader(String year) {
        ExtraData header = new ExtraData();
        // valid is true for headers and false for month cards, and the year goes in type rather
        // than id.
        header.valid = true;
        header.type = year;
        return header;
    }
}
