/*
 * Binds AppItem rows into a RecyclerView and turns a tap into an action. onCreateViewHolder picks
 * a large or small row layout from listType, and onBindViewHolder fills the title and icon and
 * sends card clicks to handleClick. handleClick calls the item's phone number through the default
 * dialer, launches an installed app when the item has no name, or else builds a NotificationItem
 * with createEntry and hands it to NotificationLauncher. Every handleClick run then saves a record
 * with RecordSaver and sends an Analytics event.
 */
package app.timeline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.voice.R;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, so the adapter reads that
     * same list object and getItemCount follows any change made to it.
     */
    ArrayList<AppItem> items = new ArrayList<>();
    Activity activity;
    Tracker tracker;
    final String TAG = "AdapterApplication";
    /**
     * "L" selects the full-size row layout and the "View_Application" analytics label; any other
     * value gives the small layout and "View_Conversation", and only "S" allows the single-item
     * auto-open.
     */
    String listType;
    /**
     * Set by the single-item auto-open and never cleared, so that auto-open fires at most once for
     * the life of this adapter.
     */
    boolean opened;

    public AppListAdapter(String listType, Activity activity, ArrayList<AppItem> labelList, Tracker tracker) {
        this.listType = listType;
        this.items = labelList;
        this.activity = activity;
        this.tracker = tracker;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the item's name, contact key, user id and package into a new NotificationItem, then
     * attaches cached actions. actionCache keys are title + package + "call" or "text", and when
     * both exist the "text" lookup runs second and wins; frameworkActionCache keys also put the
     * entry's summaryText in front.
     */
    NotificationItem createEntry(AppItem item) {
        final NotificationItem entry = new NotificationItem();
        entry.contentTitle = item.name;
        entry.sortKey = item.contactKey;
        entry.category = item.userId;
        entry.name = item.packageName;
        try {

            if (NotificationCache.actionCache.containsKey(entry.contentTitle + entry.name + "call")) {
                entry.action = NotificationCache.actionCache.get(entry.contentTitle + entry.name + "call");
            }
            if (NotificationCache.actionCache.containsKey(entry.contentTitle + entry.name + "text")) {
                entry.action = NotificationCache.actionCache.get(entry.contentTitle + entry.name + "text");
            }
            if (NotificationCache.frameworkActionCache.containsKey(entry.summaryText + entry.contentTitle + entry.name + "call")) {
                entry.frameworkAction = NotificationCache.frameworkActionCache.get(entry.summaryText + entry.contentTitle + entry.name + "call");
            }
            if (NotificationCache.frameworkActionCache.containsKey(entry.summaryText + entry.contentTitle + entry.name + "text")) {
                entry.frameworkAction = NotificationCache.frameworkActionCache.get(entry.summaryText + entry.contentTitle + entry.name + "text");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        entry.children.add(entry);

        return entry;
    }

    /**
     * getLaunchIntentForPackage returns null for a package with no launcher activity. The addFlags
     * call then throws, and the user sees "Unable to launch".
     */
    void launchApp(Activity activity, String packageName) {
        Intent launchIntent = null;
        try {
            if (PackageUtils.isAppInstalled(activity, packageName)) {
                launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
            } else
                Toast.makeText(activity, "Application does not exist !", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to launch", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Branch order matters: the dialer check comes first, so a dialer item with a non-empty
     * phoneNumber places a call even if it also has a name. The record save and analytics event
     * after the branches run on every call, including when the app is missing.
     */
    void handleClick(Activity activity, AppItem item) {
        // ACTION_CALL places the call directly, without a confirm screen, and needs the CALL_PHONE
        // permission.
        if (item.packageName.equals(PackageUtils.getDefaultDialerPackage(activity)) && !item.phoneNumber.equals(""))
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.phoneNumber)));
        else if (PackageUtils.isAppInstalled(activity, item.packageName)) {
            if (item.name.equals("")) {
                launchApp(activity, item.packageName);
            } else NotificationLauncher.openNotificationTarget(activity, createEntry(item));
        } else Toast.makeText(activity, "Application does not exist !", Toast.LENGTH_SHORT).show();

        new RecordSaver().saveRecord(activity, item.recordId, item.name, item.packageName, "ActivityNewConvo");
        if (listType.equals("L"))
            Analytics.trackEvent(activity, item.packageName, "View_Application", "Launch");
        else Analytics.trackEvent(activity, item.packageName, "View_Conversation", "Launch");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AppViewHolder itemHolder = (AppViewHolder) holder;
        final AppItem item = items.get(position);
        itemHolder.titleView.setText(item.appLabel);
        if (item.iconDrawable != null)
            try {
                itemHolder.iconView.setImageDrawable(item.iconDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            itemHolder.iconView.setImageBitmap(item.profileBitmap);
        // A lone WhatsApp entry of the new-conversation picker is opened right away, on its first
        // bind only
        if (items.size() == 1 && item.packageName.equalsIgnoreCase("com.whatsapp") && listType.equals("S") && !opened) {
            opened = true;
            handleClick(activity, item);
        }
        // The listener captures this position's item, and rebinding a recycled holder replaces the
        // listener, so a tap acts on the item currently shown.
        itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleClick(activity, item);

            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = null;
        if (listType.equals("L"))
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_application, viewGroup, false);
        else
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_application_small, viewGroup, false);


        return new AppViewHolder(itemView);
    }


    /**
     * Holds one row's title, round icon and clickable card. img_app is cast to CircleImageView; a
     * failed cast is caught and leaves iconView and cardView null.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        ImageView iconView;
        CardView cardView;

        public AppViewHolder(View v) {
            super(v);
            try {
                titleView = (TextView) v.findViewById(R.id.txt_title);
                iconView = (CircleImageView) v.findViewById(R.id.img_app);
                cardView = (CardView) v.findViewById(R.id.app_card);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
