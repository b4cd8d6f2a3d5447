/*
 * Trims a notification title and drops everything from its first "(", so "Ann Lee (2)" gives "Ann
 * Lee".
 */
package app.timeline;

public class NameTrimmer {
    public static String cleanName(NotificationItem child) {
        String result = child.contentTitle.trim();
        if (result.contains("("))
            result = result.split("\\(")[0].trim();
        return result;
    }
}
