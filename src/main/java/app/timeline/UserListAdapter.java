/*
 * Shows the contact list kept in the static NotificationCache.labelList and pages in more rows
 * when the last row is bound. A tap stores the chosen item in static fields of ApiUrls and
 * Contacts and asks the hosting activity, which must implement Updatable, to refresh. Paging
 * appends the rest of appList and selected eventList entries, re-sorts labelList with
 * NameComparator and copies it into ConversationFilter.allItems, which getFilter hands to each new
 * ConversationFilter.
 */
package app.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.activity.Contacts;
import io.evravio.voice.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {


    Updatable listener;
    Activity activity;
    UserListAdapter parent;

    public UserListAdapter(Activity activity, UserListAdapter parent) {
        // The cast throws ClassCastException unless the activity implements Updatable.
        this.listener= (Updatable) activity;
        this.activity = activity;
        this.parent = parent;

    }

    @Override
    public int getItemCount() {
        // Counts the shared static labelList, which paging grows while rows are being bound.
        return NotificationCache.labelList.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final UserViewHolder itemHolder = (UserViewHolder) holder;
        try {
            final AppItem item = NotificationCache.labelList.get(position);
            if(item.packageName.equalsIgnoreCase("com.facebook.katana"))
            {
                // This rewrites item.name inside the shared list, not only the shown text;
                // "Ann-x-y" becomes "Ann", and later binds leave it unchanged because no "-"
                // remains.
                item.name=item.name.split("-")[0];

            }
            itemHolder.titleView.setFocusable(false);
            itemHolder.titleView.setTextIsSelectable(false);
            itemHolder.titleView.setFocusableInTouchMode(false);
            itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // These static fields are the hand-off to the activity; refresh is called only
                    // after all three are set.
                    ApiUrls.guestId = item.packageName;
                    Contacts.initialQuery = item.name;
                    Contacts.selectedApp = item;
                    listener.refresh();


                }
            });


            String title = item.name;
            // "~" is removed only from the displayed text; item.name keeps it.
            if(title.contains("~")) {
                title = title.replace("~", "");
            }


            if(HomeActivity.searchActive)
            {
                SearchHighlighter.setHighlightedText(title.trim(), HomeActivity.searchQuery,
                        itemHolder.titleView);
            }
            else
                itemHolder.titleView.setText(title.trim());


            // Icon priority: a saved PNG named profileKey + ".png" in the app-private "profile"
            // directory, then profileBitmap, then the installed app's icon, then
            // R.mipmap.ic_profile.
            try {
                ContextWrapper cw = new ContextWrapper(activity);
                // getDir creates the app-private "profile" directory when it does not exist yet,
                // and each saved picture there is named by the item's profileKey.
                File directory = cw.getDir("profile", Context.MODE_PRIVATE);
                File mypath = new File(directory, item.profileKey + ".png");
                if (mypath.exists()) {
                    // decodeFile returns null for a file it cannot decode, and a null bitmap
                    // clears the icon.
                    Bitmap myBitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
                    itemHolder.iconView.setImageBitmap(myBitmap);

                } else {
                    if (item.profileBitmap == null)
                        try {
                            // getApplicationIcon throws when no such package is installed, which
                            // lands in the ic_profile fallback.
                            Drawable icon = activity.getPackageManager().getApplicationIcon(item.packageName);
                            itemHolder.iconView.setImageDrawable(icon);
                        } catch (Exception e) {


                            itemHolder.iconView.setImageResource(R.mipmap.ic_profile);


                        }
                    else
                        itemHolder.iconView.setImageBitmap(item.profileBitmap);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reaching the last row without a search query loads the next batch
            if (position == NotificationCache.labelList.size() - 1) {
                // kOffset and hOffset are static in Contacts, so paging progress is shared and
                // outlives this adapter; since each batch runs to the end of its source, later
                // last-row binds add nothing until that source grows.
                if (Contacts.currentQuery.length() <= 0) {
                    final ArrayList<AppItem> batch = new ArrayList<>();


                    if (Contacts.kOffset < NotificationCache.appList.size()) {
                        // The copy starts at the offset and runs to the last index. With offset 10
                        // and 25 items it copies indices 10 to 24, 15 items, and the offset becomes 25.
                        batch.addAll(NotificationCache.appList.subList(Contacts.kOffset, NotificationCache.appList.size()));
                        // The offset advances by the copied count, before removeDuplicates may
                        // drop any, so it tracks positions in appList rather than rows added.
                        Contacts.kOffset += batch.size();
                        NotificationCache.labelList.addAll(Contacts.removeDuplicates(batch));
                        batch.clear();

                        // allItems is cleared and refilled after the sort, so the filter's source
                        // matches the sorted labelList.
                        ConversationFilter.allItems.clear();
                        // Sorting the whole list after appending merges the new rows into name
                        // order instead of leaving them at the end.
                        Collections.sort(NotificationCache.labelList, new NameComparator());
                        ConversationFilter.allItems.addAll(NotificationCache.labelList);

                        // notifyDataSetChanged is posted instead of called, because RecyclerView
                        // rejects data change notifications while it is binding or laying out;
                        // Handler() uses the calling thread's looper, the main thread during
                        // binding.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();

                            }
                        });


                    }
                    // An event item is added only if its package is listed in groupApp with a
                    // value other than "yes" and it is not already in labelList. Unlisted packages
                    // are skipped.
                    if (Contacts.hOffset < NotificationCache.eventList.size()) {
                        batch.addAll(NotificationCache.eventList.subList(Contacts.hOffset, NotificationCache.eventList.size()));
                        Contacts.hOffset += batch.size();
                        // Each event item is tested against AppSettings.groupApp; a failure for
                        // one item is printed and the loop goes on to the next.
                        for (int i = 0; i < batch.size(); i++) {
                            AppItem contact = batch.get(i);
                            try {
                                if (AppSettings.groupApp.containsKey(contact.packageName)) {
                                    if (contact.packageName.equals("com.trello"))
                                        Log.e("", "");
                                    if (!AppSettings.groupApp.get(contact.packageName).equalsIgnoreCase("yes")) {
                                        // contains relies on AppItem's equals to decide whether
                                        // the item is already shown.
                                        if (!NotificationCache.labelList.contains(contact))
                                            NotificationCache.labelList.add(contact);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        batch.clear();
                        ConversationFilter.allItems.clear();
                        Collections.sort(NotificationCache.labelList, new NameComparator());
                        ConversationFilter.allItems.addAll(NotificationCache.labelList);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });


                    }
                }

            }


        } catch (Exception e) {
            // Any exception while binding is printed, and the row keeps whatever the recycled
            // holder showed for the steps not reached.
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_users, viewGroup, false);


        return new UserViewHolder(itemView);
    }


    @Override
    public Filter getFilter() {
        // Each call makes a new filter over the shared allItems list, which paging keeps in step
        // with labelList.
        return new ConversationFilter(this, ConversationFilter.allItems);
    }

    /**
     * Orders by name, ignoring case and spaces. "Ann Lee" and "annlee" compare equal. Lowercasing
     * uses the default locale.
     */
    class NameComparator implements Comparator {
        public int compareNames(AppItem item1, AppItem item2) {

            String name1 = item1.name.toLowerCase();
            String name2 = item2.name.toLowerCase();
            name1 = name1.replace(" ", "");
            name2 = name2.replace(" ", "");

            return name1.compareTo(name2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // As a raw Comparator it throws ClassCastException for an element that is not an
            // AppItem.
            return compareNames((AppItem) o1, (AppItem) o2);
        }
    }

    /**
     * Holds the row's title, round icon, clickable card and selection mark; iconView is typed
     * CircleImageView, so img_app in list_item_users has to be one, or the caught cast leaves the
     * later fields null.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CircleImageView iconView;
        CardView cardView;
        ImageView selectedView;

        public UserViewHolder(View v) {
            super(v);
            try {

                titleView = (TextView) v.findViewById(R.id.txt_title1);
                iconView = (CircleImageView) v.findViewById(R.id.img_app);
                cardView = (CardView) v.findViewById(R.id.con_view_user);
                selectedView = (ImageView) v.findViewById(R.id.img_selected);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
