/*
 * Groups a list of NotificationItem entries under a name, with a count, subject, summary and
 * unread flag.
 */
package app.timeline;

import java.util.ArrayList;

public class ThreadInfo
{
    public String name = "";
    public int count = 0;
    public String subject = "";
    public String summary = "";
    public boolean unread = false;
    public ArrayList<NotificationItem> items = new ArrayList<>();
}
