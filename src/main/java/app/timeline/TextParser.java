/*
 * Pulls a sender name out of social-style notification text by matching fixed phrases and
 * splitting the text around them.
 */
package app.timeline;

public class TextParser {
    public static String extractSenderName(String label) {
        // Text containing any listed phrase is returned whole; otherwise only the part before the
        // first "-" is kept, so "Ann-Hi" gives "Ann".
        if (label.contains("updated his receive_status")
                || label.contains("updated her receive_status")
                || label.contains("commented")
                || label.contains("shared")
                || label.contains("birthday")
                || label.contains("Do you know")
                || label.contains("updated")
                || label.contains("added")

                )
            return label;

        return label.split("-")[0];
    }

    public static String parseSender(NotificationItem item) {
        // Checks run in this order and the first phrase found decides the split, so text holding
        // both "shared" and "updated" goes to the "shared" branch.
        if (item.summaryText.contains("shared")) {
            return item.summaryText.split("shared")[0];
        } else if (item.summaryText.contains("birthday")) {
            // "It's Ann's birthday" gives " Ann " after "'s" is removed, untrimmed; "It's" must
            // come before "birthday" or index 1 throws.
            String temp = item.summaryText.split("birthday")[0].split("It's")[1];
            if (temp.contains("'s"))
                temp = temp.replace("'s", "");
            return temp;
        } else if (item.summaryText.contains("Do you know")) {
            return item.summaryText.split("Do you know")[1];
        } else if (item.summaryText.contains("updated")) {
            return item.summaryText.split("updated")[0];
        } else if (item.summaryText.contains("added")) {
            return item.summaryText.split("added")[0];
        } else if (item.summaryText.contains("commented")) {
            return item.summaryText.split("commented")[0];
        } else if (item.summaryText.contains("updated his receive_status")
                || item.summaryText.contains("updated her receive_status")) {
            return item.summaryText.split("updated")[0];
        }
        // The fallback joins title and summary with "-".
        return item.contentTitle + "-" + item.summaryText;
    }

}
