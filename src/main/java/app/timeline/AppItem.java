package app.timeline;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A contact or an app as a row or a group: who it is, through which app, and its events.
 */
public class AppItem {
    public String name = "";
    public String appLabel = "";
    public String packageName = "";
    public String profileKey = "";
    public String userId = "";
    public String recordId = "";
    public String phoneNumber = "";
    public String contactKey = "";
    public String contactDbId = "";
    public String contactUri = "";
    public String lookupKey = "";
    public String contactInfo = "";
    public String details = "";
    public Bitmap profileBitmap;
    public Drawable iconDrawable;
    public boolean isApp = false;
    public boolean labelResolved = false;
    public ArrayList<NotificationItem> events = new ArrayList<>();
}
