/*
 * Holds process-wide static state shared across the app (identifiers, version numbers, the latest
 * notification, a fallback label and a row count) and the backend endpoint URLs, each built by
 * appending a path to one base address.
 */
package app.timeline;

public class ApiUrls {
    public static String deviceId = "";

    public static String guestId = "";
    public static int appVersionCode = 0;
    public static int languageVersion = 0;
    public static NotificationItem lastNotification;
    /** label of a user row whose app has no label on this phone */
    public static String fallbackName = "Unknown";
    /** rows loaded up to the last notification's headline (loadTimelineEvents) */
    public static int recordCount = 0;
    /**
     * Each final URL below is concatenated from this value once, during class initialisation, so
     * changing it afterwards would not alter them.
     */
    private static String baseUrl = "https://api.backend.example:8280/gateway/1.0.0/api/";
    public static final String registerUrl = baseUrl + "register/RegisterGuest";
    public static final String appSettingUrl = baseUrl + "apps/GetAppSetting";
    public static final String appVersionUrl = baseUrl + "apps/GetAppVersion";
    /**
     * Ends at the equals sign; callers append the language code, as with the text URL below.
     */
    public static final String languageTextVersionUrl = baseUrl + "apps/GetLanguageTextVersion?languageCode=";
    public static final String languageTextUrl = baseUrl + "apps/GetLanguageText?languageCode=";
    public static final String recordActivityUrl = baseUrl + "User/RecordUserActivity";
    public static final String listInvitationUrl = baseUrl + "apps/GetListMemberInvitation?pageSize=0&pageNum=0";
    public static final String sendInvitationUrl = baseUrl + "apps/SendMemberInvitation";
}
