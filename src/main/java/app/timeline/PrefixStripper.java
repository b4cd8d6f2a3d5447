package app.timeline;

public class PrefixStripper {
    public static void stripPrefix(NotificationItem child) {
        // Keeps only the segment after the first colon
        try {
            if (child.summaryText.contains(":")) {
                // "a:b:c" gives "b". "Ann:" stays unchanged, because split drops trailing empty
                // strings.
                if (child.summaryText.split(":").length > 1)
                    child.summaryText = child.summaryText.split(":")[1].trim();
            }
        } catch (Exception e) {
        }
    }
}
