package app.timeline;

/**
 * Counts the notifications the listener has handled since an event was last stored;
 * EventDatabase.saveEvent sets it back to 0 when it stores one.
 */
public class NotificationProcessor {
    public static int eventCount = 0;
}
