/*
 * Creates and upgrades the app's SQLite database. onCreate builds six tables, then seeds one
 * TblSetting row and one TblApp row per package in the static AppSettings.appPackages list.
 * insertApps first fills that list with a default set when it is empty, and names each row through
 * displayNameFor. onUpgrade only creates TblReply and TblLanguage if they are missing; existing
 * tables keep their columns and rows.
 */
package app.timeline;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventDatabaseHelper extends SQLiteOpenHelper {
    final String eventTable = "CalenderEvents";

    Context context;

    /**
     * Maps a package name to a display label. Any name not in the switch is returned unchanged, so
     * com.android.contacts from the default list is stored with App_Name equal to its package
     * name.
     */
    private String displayNameFor(String key) {
        switch (key) {
            case "jp.naver.line.android":
                key = "Line";
                break;
            case "com.google.android.talk":
                key = "G-Talk";
                break;
            case "com.facebook.orca":
                key = "Messanger";
                break;
            case "com.facebook.katana":
                key = "Facebook";
                break;
            case "com.google.android.apps.hangouts":
                key = "Hangouts";
                break;
            case "com.tencent.mm":
                key = "We Chat";
                break;
            case "com.whatsapp":
                key = "WhatsUp";
                break;
            case "com.google.android.gm":
                key = "Gmail";
                break;
            case "com.skype.raider":
                key = "Skype";
                break;
            case "com.viber.voip":
                key = "Viber";
                break;
            case "com.linkedin.android":
                key = "Linkedin";
                break;
            case "org.telegram.messenger":
                key = "Telegram";
                break;
            case "com.Slack":
                key = "Slack";
                break;
            case "com.android.calendar":
                key = "Calendar";
                break;
            case "com.google.android.calendar":
                key = "Calendar";
                break;
            case "com.android.mms":
                key = "SMS";
                break;
        }
        return key;
    }

    public EventDatabaseHelper(Context context) {
        // Version 3: opening a database stored with a lower version calls onUpgrade, and a missing
        // database file calls onCreate.
        super(context, "OneDatabase", null, 3);
        this.context = context;
    }

    void initDefaultApps() {
        // Fills the static list only when it is empty; a non-empty list is never replaced or
        // extended. The default set holds 17 package names.
        if (AppSettings.appPackages.size() <= 0) {
            AppSettings.appPackages.add("com.viber.voip");
            AppSettings.appPackages.add("com.skype.raider");
            AppSettings.appPackages.add("com.tencent.mm");
            AppSettings.appPackages.add("com.whatsapp");
            AppSettings.appPackages.add("com.google.android.talk");
            AppSettings.appPackages.add("com.google.android.apps.hangouts");
            AppSettings.appPackages.add("com.Slack");
            AppSettings.appPackages.add("com.facebook.orca");
            AppSettings.appPackages.add("com.facebook.katana");
            AppSettings.appPackages.add("com.google.android.gm");
            AppSettings.appPackages.add("com.linkedin.android");
            AppSettings.appPackages.add("jp.naver.line.android");
            AppSettings.appPackages.add("com.android.mms");
            AppSettings.appPackages.add("com.android.contacts");
            AppSettings.appPackages.add("com.android.dialer");
            AppSettings.appPackages.add("com.android.calendar");
            AppSettings.appPackages.add("com.google.android.calendar");


        }
    }


    /**
     * Writes one row per package, with App_Ref and App_Class both set to the package name,
     * notifications ON, "4" lines, shown in the app view and not grouped. Nothing checks for
     * existing rows, so a second call adds a second set.
     */
    public void insertApps(SQLiteDatabase db) {

        if (AppSettings.appPackages.size() <= 0) initDefaultApps();

        for (String appClass : AppSettings.appPackages) {
            ContentValues values = new ContentValues();
            values.put("App_Ref", appClass);
            values.put("App_Name", displayNameFor(appClass));
            values.put("App_Id", "");
            values.put("ignore", "");
            values.put("App_Class", appClass);
            values.put("App_Notification", "ON");
            values.put("App_Subscribe", "");
            values.put("lines", "4");
            values.put("showInAppView", "true");
            values.put("groupapp", "no");
            // insert returns the new row id, or -1 when the insert fails; either value is only
            // logged.
            long lr = db.insert("TblApp", null, values);
            Log.e("Row Id ", "id" + lr);
            DebugLog.log("Added app: " + appClass + " " + lr, context);
        }

    }

    public void insertDefaultSettings(SQLiteDatabase db) {
        // EVENT_HISTORY starts as today's date, written as day/month/four-digit-year text in the
        // default locale; the lookahead and the flags are stored as text too.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        ContentValues values = new ContentValues();
        values.put("EVENT_HISTORY", dateFormat.format(new Date()).toString());
        values.put("EVENT_LOOKAHEAD", "3 days");
        values.put("SHOW_SYSTEM_EVENTS", "OFF");
        values.put("SHOW_EMPTY_EVENTS", "OFF");
        values.put("ONE_CLICK_LAUNCH", "OFF");
        values.put("SHOW_ALL_EVENTS", "ON");
        db.insert("TblSetting", null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("Create table TblEvents(id INTEGER PRIMARY KEY,User_Id TEXT,Event_GUID TEXT,Event_Processed_Time TEXT,Event_Class TEXT,Event_App TEXT,Event_Icon BLOB,Event_Timestamp TEXT,Event_Headline TEXT,Event_Text TEXT,Event_Date TEXT,Event_Type TEXT,Month TEXT,Day TEXT,Extra1 TEXT DEFAULT '',Extra2 TEXT DEFAULT '',Extra3 TEXT DEFAULT '',Extra4 TEXT DEFAULT '',Extra5 TEXT DEFAULT '',Extra6 TEXT DEFAULT '',Extra7 TEXT DEFAULT '')");
        db.execSQL("Create table TblUser(id INTEGER PRIMARY KEY,User_Name TEXT,User_Id TEXT,ContactDbID TEXT,User_App TEXT,User_Number TEXT,User_LinkedTo TEXT,User_Notified TEXT,User_NotifiedDate TEXT,User_Icon BLOB,Drill_Key Text,Extra1 TEXT DEFAULT '',Extra2 TEXT DEFAULT '',Extra3 TEXT DEFAULT '',Extra4 TEXT DEFAULT '',Extra5 TEXT DEFAULT '',Extra6 TEXT DEFAULT '',Extra7 TEXT DEFAULT '')");
        db.execSQL("Create table TblApp(id INTEGER PRIMARY KEY,App_Ref TEXT,App_Name TEXT,App_Id TEXT,App_Class TEXT,App_Notification TEXT,App_Subscribe TEXT,lines TEXT,showInAppView TEXT,ignore TEXT,groupapp TEXT,Extra1 TEXT DEFAULT '',Extra2 TEXT DEFAULT '')");
        db.execSQL("Create table TblSetting(id INTEGER PRIMARY KEY,EVENT_HISTORY TEXT,EVENT_LOOKAHEAD TEXT,SHOW_SYSTEM_EVENTS TEXT,SHOW_EMPTY_EVENTS TEXT,ONE_CLICK_LAUNCH TEXT,SHOW_ALL_EVENTS TEXT,Extra1 TEXT DEFAULT '',Extra2 TEXT DEFAULT '')");
        // Here TblReply gives its Extra columns a '' default. The onUpgrade version of the same
        // table has none, so upgraded databases read unset extras as NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS TblReply(id INTEGER PRIMARY KEY,Msg_Id TEXT,User_Id TEXT,Event_GUID TEXT,Event_Processed_Time TEXT,Event_Class TEXT,Event_App TEXT,Event_Icon BLOB,Event_Timestamp TEXT,Event_Headline TEXT,Event_Text TEXT,Event_Date TEXT,Event_Type TEXT,Month TEXT,Day TEXT,Extra1 TEXT DEFAULT '',Extra2 TEXT DEFAULT '',Extra3 TEXT DEFAULT '',Extra4 TEXT DEFAULT '',Extra5 TEXT DEFAULT '',Extra7 TEXT DEFAULT '')");
        db.execSQL("Create table TblLanguage(id INTEGER PRIMARY KEY,key TEXT,value TEXT DEFAULT '')");
        // Seeding has to follow the CREATE statements, because both inserts write into TblSetting
        // and TblApp.
        insertDefaultSettings(db);
        insertApps(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS TblReply(id INTEGER PRIMARY KEY,Msg_Id TEXT,User_Id TEXT,Event_GUID TEXT,Event_Processed_Time TEXT,Event_Class TEXT,Event_App TEXT,Event_Icon BLOB,Event_Timestamp TEXT,Event_Headline TEXT,Event_Text TEXT,Event_Date TEXT,Event_Type TEXT,Month TEXT,Day TEXT,Extra1 TEXT,Extra2 TEXT,Extra3 TEXT,Extra4 TEXT,Extra5 TEXT,Extra7 TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS TblLanguage(id INTEGER PRIMARY KEY,key TEXT,value TEXT DEFAULT '')");
            DbLogger.log("SQLitHelper", "Table Created onUpgrade");
        } catch (Exception e) {
            DbLogger.log("SQLitHelper", "Error in onUpgrade=" + e.toString());
        }

    }
}
