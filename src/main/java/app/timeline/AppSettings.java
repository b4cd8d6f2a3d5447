package app.timeline;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The settings of TblSetting and TblApp as EventDatabase.loadConfig reads them, shared by the
 * whole process.
 */
public class AppSettings {
    public static String todayDate = "";
    public static String historyStartDate = "";
    public static String eventHistory = "";
    public static String eventLookahead = "3 days";
    public static String showSystemEvents = "OFF";
    public static String showEmptyEvents = "OFF";
    public static String oneClickLaunch = "OFF";
    public static String showAllEvents = "ON";
    public static String showPastCalendarEvents = "OFF";
    public static String doNotDisturb = "OFF";

    /** package -> App_Name */
    public static HashMap<String, String> appNames = new HashMap<>();
    /** package -> groupapp "yes"/"no" */
    public static HashMap<String, String> groupApp = new HashMap<>();
    /** package -> lines ("-1" or absent: unlimited) */
    public static HashMap<String, String> linesMap = new HashMap<>();
    /** package -> showInAppView */
    public static HashMap<String, String> showInAppViewMap = new HashMap<>();
    /** package -> ignore */
    public static HashMap<String, String> ignoreMap = new HashMap<>();
    /** packages shown in the timeline */
    public static ArrayList<String> appClasses = new ArrayList<>();
    /** packages read aloud */
    public static ArrayList<String> notificationEnabled = new ArrayList<>();
    /** the packages seeded into TblApp */
    public static ArrayList<String> appPackages = new ArrayList<>();
}
