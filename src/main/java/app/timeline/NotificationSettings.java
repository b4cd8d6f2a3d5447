/*
 * Holds the texts and an enabled flag for a notification, with getters and setters for the title,
 * text, subtext and big text. Every string starts empty and enabled starts true, so a fresh
 * instance is active with blank content.
 */
package app.timeline;

public class NotificationSettings {
    private String tag = "";
    private String key = "";
    private String text = "";
    private String title = "";
    private String subText = "";
    private String sound = "";
    private String vibrate = "";
    private String bigText = "";

    /**
     * Starts true; only setEnabled changes it.
     */
    private boolean enabled = true;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setSubText(String text) {
        this.subText = text;
    }

    public String getSubText() { return this.subText; }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() { return this.enabled; }

    public String getText() { return this.text; }

    public void setBigText(String text) {
        this.bigText = text;
    }

    public String getBigText() {
        return this.bigText;
    }
}
