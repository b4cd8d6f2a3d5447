/*
 * A mutable record of one captured notification: its text fields, images, action, intent, extras
 * and contact details, plus grouping links. Items can nest through children and refer to one
 * another through the conversationId and parentId strings.
 */
package app.timeline;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class NotificationItem implements Serializable
{
    /**
     * A random UUID assigned at construction, so every new item gets a distinct guid even when all
     * its other fields match.
     */
    public String guid = UUID.randomUUID().toString();
    public String sender = "";
    public String subtitle = "";
    public String name = "";
    public String contentText = "";
    public String contentTitle = "";
    public String summaryText = "";
    public String ticker = "";
    public String group = "";
    public Bitmap bigPicture = null;
    public boolean read = false;
    public long timestamp = 0;
    public String sortKey = "";
    public String tag;
    public Bitmap largeIcon;
    public CharSequence body = "";
    /**
     * Null by default rather than an empty array, so readers must check it before iterating.
     */
    public CharSequence[] lines = null;
    public boolean visible = true;

    public String category = "";
    public String priority = "";
    public String channel = "";
    public int count = 0;
    public boolean ongoing = false;
    public String email = "";
    public String phone = "";
    public String address = "";
    public String company = "";
    public String website = "";
    public String birthday = "";
    public String notes = "";

    public NotificationCompat.Action action;

    public Notification.Action frameworkAction;

    public Bundle extras;

    public ArrayList<Notification> notifications = new ArrayList<>();

    public PendingIntent intent;

    public String conversationId = "";
    public String parentId = "";

    public ArrayList<NotificationItem> children = new ArrayList<>();

    public String rawData = "";
}
