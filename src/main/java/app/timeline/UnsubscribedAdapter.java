/*
 * Lists the muted conversations held in the static UnSubscribed.mutedConversations and lets the
 * user re-subscribe each one. A row shows the contact's photo with the app's icon as a badge, or
 * only the app icon when no photo exists. A subscribe tap stores the choice through EventDatabase,
 * moves the item into NotificationCache.selectedList, which then also becomes eventList, and
 * redraws the list.
 */
package app.timeline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.activity.Config;
import io.evravio.activity.UnSubscribed;
import io.evravio.utils.App;
import io.evravio.voice.R;

import java.util.Collections;
import java.util.Comparator;

public class UnsubscribedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    final String TAG = "AdapterUnSubscribed";

    Context context;

    public UnsubscribedAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared static list on each call, so items removed elsewhere
        // change it, and notifyDataSetChanged must follow any such change.
        return UnSubscribed.mutedConversations.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final UnsubscribedViewHolder itemHolder = (UnsubscribedViewHolder) holder;
        final AppItem item = UnSubscribed.mutedConversations.get(position);
        itemHolder.titleView.setText(item.name);

        // getApplicationIcon throws when the package is not installed; the catch then skips the
        // remaining image and visibility steps for this row.
        try {
            if (item.profileBitmap != null) {
                itemHolder.profileView.setImageBitmap(item.profileBitmap);
                Drawable icon = context.getPackageManager().getApplicationIcon(item.packageName);
                itemHolder.appIconView.setImageDrawable(icon);
                itemHolder.appIconView.setVisibility(View.VISIBLE);

            } else {


                Drawable icon = context.getPackageManager().getApplicationIcon(item.packageName);
                itemHolder.profileView.setImageDrawable(icon);
                itemHolder.appIconView.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tapping re-subscribes the item. It stores the "Subscribe" extra, removes the item from the
        // muted list, clears the pending and temp lists, and adds the item to selectedList. A
        // second tap before the list re-binds finds the item gone and does nothing.
        itemHolder.subscribeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    ((App) context.getApplicationContext()).getTracker().send(new HitBuilders.EventBuilder().setCategory("HomeActivity").setAction("Command_Mute").build());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Returning here also skips the notifyDataSetChanged at the end.
                    if (!UnSubscribed.mutedConversations.contains(item)) {
                        return;
                    }
                    EventDatabase eventDatabase = new EventDatabase(context);
                    eventDatabase.setUserExtra(item, "Subscribe");
                    UnSubscribed.mutedConversations.remove(item);
                    NotificationCache.pendingList.clear();
                    NotificationCache.tempList.clear();
                    // The timeline reloads from the store when home starts again.
                    Config.configChanged = true;
                    NotificationCache.selectedList.add(item);
                    ConversationExpandableAdapter.caseInsensitiveItems.put(item.name.trim(), item);
                    // Sorting with TitleComparator keeps selectedList in case-sensitive name order
                    // after the append.
                    Collections.sort(NotificationCache.selectedList, new TitleComparator());
                    // eventList now refers to the same list object as selectedList, so later
                    // changes through either name show in both.
                    NotificationCache.eventList = NotificationCache.selectedList;
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also runs after a caught exception, so the list is redrawn even if the store
                // update stopped part way.
                UnsubscribedAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_un_subscribed, viewGroup, false);


        return new UnsubscribedViewHolder(itemView);
    }


    /**
     * Compares names with String.compareTo, which is case-sensitive: "Zed" sorts before "ann"
     * because 'Z' (90) is below 'a' (97). As a raw Comparator it throws ClassCastException for an
     * element that is not an AppItem.
     */
    class TitleComparator implements Comparator {
        public int compareTitles(AppItem m1, AppItem m2) {
            return m1.name.compareTo(m2.name);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareTitles((AppItem) o1, (AppItem) o2);
        }
    }


    /**
     * Holds the subscribe button, title, app badge and profile image; both images are cast to
     * CircleImageView, and a failed cast leaves the fields after it null.
     */
    public static class UnsubscribedViewHolder extends RecyclerView.ViewHolder {
        protected TextView subscribeView;
        protected TextView titleView;
        ImageView appIconView;
        ImageView profileView;

        public UnsubscribedViewHolder(View v) {
            super(v);
            try {
                subscribeView = (TextView) v.findViewById(R.id.txt_subscribe);
                titleView = (TextView) v.findViewById(R.id.txt_title);
                appIconView = (CircleImageView) v.findViewById(R.id.img_app);
                profileView = (CircleImageView) v.findViewById(R.id.img_profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
