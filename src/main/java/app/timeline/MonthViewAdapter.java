/*
 * A RecyclerView adapter that shows the static days list as header rows and day rows, each day row
 * listing up to three entries. Tapping a day's view more button or the row itself starts a worker
 * thread that collects that day's entries, while a progress dialog is shown. The worker uses the
 * day's own items when the first one's group is "calender", and otherwise queries the database by
 * the day's summary. It then fills the shared DayViewAdapter.items on the UI thread, with a built
 * item placed first. The button then swaps the calendar list for the detail list, while the row
 * click sends a REFRESH_TIMELINE_FRAGMENT broadcast instead.
 */
package app.timeline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.fragments.TimeLine;
import io.evravio.voice.R;

import java.util.ArrayList;

public class MonthViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static String selectedDate = "";
    /**
     * Static and shared: each position maps to one ThreadInfo, and getItemCount replaces a null
     * list with an empty one.
     */
    public static ArrayList<ThreadInfo> days = new ArrayList<>();
    Activity activity;

    /**
     * The view more path hides calendarList and shows detailList, giving detailList a new layout
     * manager and adapter.
     */
    RecyclerView detailList, calendarList;
    TimeLine.PinchListener pinchListener;
    FragmentManager fragmentManager;
    /**
     * Set by showProgress and cleared by hideProgress, so it is non-null only while a dialog this
     * adapter opened is showing.
     */
    ProgressDialogFragment progressDialog;

    /**
     * pinchListener and fragmentManager are kept so they can be handed on to the DayViewAdapter
     * built by the view more path.
     */
    public MonthViewAdapter(Activity act, RecyclerView detailList, RecyclerView calendarList,
                            TimeLine.PinchListener pinchListener, FragmentManager fragmentManager) {
        this.activity = act;
        this.detailList = detailList;
        this.calendarList = calendarList;
        this.pinchListener = pinchListener;
        this.fragmentManager = fragmentManager;
    }


    @Override
    public int getItemCount() {
        // A null days list is swapped for an empty one, so this returns 0; any exception also
        // leaves the count at 0.
        int count = 0;
        try {
            if (days == null) {
                days = new ArrayList<>();
            }
            count = days.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Runs on the worker threads in onBindViewHolder, so the database is opened, queried and
     * closed inside this one call and never held between taps.
     */
    public ArrayList<NotificationItem> loadEvents(String date) {
        MonthViewDatabase eventDatabase = new MonthViewDatabase(activity);
        eventDatabase.open();
        ArrayList<NotificationItem> notificationItems = eventDatabase.queryEvents(EventQueries.getEventsByDateSql(date));
        eventDatabase.close();

        return notificationItems;
    }

    /**
     * Called on the UI thread before each worker starts; the worker posts hideProgress back to the
     * UI thread once the day's entries are in place.
     */
    public void showProgress(FragmentManager fragmentManager) {
        // A dialog still showing is kept, so a second tap leaves no dialog that nothing dismisses.
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.show(fragmentManager, ProgressDialogFragment.TAG);
        }
    }

    /**
     * Both click listeners are set again on every bind and capture this position's info, so a
     * recycled holder acts on the day it now shows.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            final ThreadInfo info = days.get(position);

            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).headerText.setText(info.subject);

            } else {
                MonthViewHolder viewHolder = (MonthViewHolder) holder;


                // dayNo shows info.count as a number, and dayName shows info.name.
                viewHolder.dayNo.setText(String.valueOf(info.count));

                viewHolder.dayName.setText(info.name);

                // bindRows first hides all three rows, then shows one row per item, for up to
                // three items.
                if (info.items.size() > 0) {
                    bindRows(info.items, viewHolder);
                }


                viewHolder.viewMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the day screen as current before the load begins.
                        HomeActivity.currentScreen = "DAY";

                        // Cleared here, and again on the UI thread just before the refill. The
                        // worker reads the day into a list of its own, so the threads
                        // of two quick taps do not fill the shared list at once.
                        DayViewAdapter.items.clear();
                        showProgress(fragmentManager);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<NotificationItem> dayItems = new ArrayList<>();
                                // Entries from the "calender" group are used as they stand; any
                                // other group is read again from the database, using info.summary
                                // as the date.
                                if (info.items.get(0).group.equals("calender")) {
                                    dayItems.addAll(info.items);
                                } else {
                                    dayItems.addAll(loadEvents(info.summary));
                                }

                                // This built item copies address and company from the day's first
                                // entry and is marked read. Inserting it at index 0 puts it ahead
                                // of the day's entries, so a day with 3 entries yields a list of
                                // 4.
                                NotificationItem notificationItem = new NotificationItem();
                                notificationItem.address = info.items.get(0).address;
                                notificationItem.company = info.items.get(0).company;
                                notificationItem.read = true;

                                dayItems.add(0, notificationItem);
                                // The shared list and the views are only touched back on the UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DayViewAdapter.items.clear();
                                        DayViewAdapter.items.addAll(dayItems);
                                        hideProgress();
                                        calendarList.setVisibility(View.GONE);
                                        detailList.setVisibility(View.VISIBLE);
                                        // Swaps the calendar list for the detail list, which gets
                                        // a fresh layout manager and a new DayViewAdapter that
                                        // reads the refilled DayViewAdapter.items.
                                        detailList.setLayoutManager(new LinearLayoutManager(activity));
                                        detailList.setAdapter(new DayViewAdapter(activity, detailList, calendarList, pinchListener, fragmentManager));
                                    }
                                });
                            }
                        }).start();

                    }
                });

                // Loads the day the same way as the button, but builds the leading item on the UI
                // thread after the refill. It then signals with a broadcast rather than swapping
                // lists itself.
                viewHolder.setClickListener(new ItemClickListener() {
                    @Override
                    public void onRowClick(View view, int position, boolean isLongClick) {
                        HomeActivity.currentScreen = "DAY";

                        DayViewAdapter.items.clear();
                        showProgress(fragmentManager);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final ArrayList<NotificationItem> dayItems = new ArrayList<>();
                                if (info.items.get(0).group.equals("calender")) {
                                    dayItems.addAll(info.items);
                                } else {
                                    dayItems.addAll(loadEvents(info.summary));
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DayViewAdapter.items.clear();
                                        DayViewAdapter.items.addAll(dayItems);
                                        hideProgress();
                                        NotificationItem notificationItem = new NotificationItem();
                                        notificationItem.address = info.items.get(0).address;
                                        notificationItem.company = info.items.get(0).company;
                                        notificationItem.read = true;

                                        DayViewAdapter.items.add(0, notificationItem);
                                        // Delivered through LocalBroadcastManager, so only
                                        // receivers registered for this action inside the app get
                                        // it.
                                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_TIMELINE_FRAGMENT"));
                                    }
                                });
                            }
                        }).start();

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up the icon of the installed app by package name; if the lookup fails, the exception
     * is printed and the image view keeps what it had.
     */
    void loadAppIcon(String packageName, CircleImageView icon) {
        try {
            icon.setImageDrawable(activity.getPackageManager().getApplicationIcon(packageName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each shown row's date is the first two space-separated words of contentText, joined with no
     * space between them. For example, "12 Mar 10:30" becomes "12Mar".
     */
    void bindRows(ArrayList<NotificationItem> items, MonthViewHolder holder) {
        holder.row1Layout.setVisibility(View.GONE);
        holder.row2Layout.setVisibility(View.GONE);
        holder.row3Layout.setVisibility(View.GONE);
        for (int i = 0; i < items.size(); i++) {
            NotificationItem item = items.get(i);
            String[] strs = item.contentText.split(" ");
            if (i == 0) {
                holder.row1Date.setText(strs[0] + strs[1]);
                holder.row1Title.setText(item.contentTitle);
                loadAppIcon(item.name, holder.row1Image);
                holder.row1Layout.setVisibility(View.VISIBLE);
            } else if (i == 1) {
                holder.row2Date.setText(strs[0] + strs[1]);
                holder.row2Title.setText(item.contentTitle);
                loadAppIcon(item.name, holder.row2Image);
                holder.row2Layout.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                holder.row3Date.setText(strs[0] + strs[1]);
                holder.row3Title.setText(item.contentTitle);
                loadAppIcon(item.name, holder.row3Image);
                holder.row3Layout.setVisibility(View.VISIBLE);
                // Returning after the third row means items past index 2 are never shown.
                return;
            }
        }


    }

    // 0 = header row, 1 = day row with up to three entries
    @Override
    public int getItemViewType(int position) {
        // Falls back to the day-row type if the lookup throws.
        int type = 1;
        try {
            ThreadInfo item = days.get(position);
            // An item flagged unread is drawn as a header; any other item is drawn as a day row.
            type = item.unread ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        try {


            View view;
            // Type 0 inflates the header layout, and any other type inflates the month layout. If
            // inflation throws, null is returned.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_timeline_header, parent, false);
                holder = new HeaderViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_timeline_month_view, parent, false);
                holder = new MonthViewHolder(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return holder;
    }

    public void hideProgress() {
        // Null while no dialog is showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Reset to null so the next showProgress creates and shows a new dialog.
            progressDialog = null;
        }
    }


    /**
     * MonthViewHolder always passes isLongClick as false.
     */
    public interface ItemClickListener {
        void onRowClick(View view, int position, boolean isLongClick);
    }

    /**
     * Holds the day name, the day number, the view more button and three fixed rows. Each row has
     * a layout, title, date and icon. A click anywhere on the item goes to the listener set by
     * setClickListener, which onBindViewHolder sets on every bind.
     */
    public static class MonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView dayName, dayNo;
        protected Button viewMoreButton;
        protected LinearLayout row1Layout, row2Layout, row3Layout;
        protected TextView row1Title, row2Title, row3Title, row1Date, row2Date, row3Date;
        protected CircleImageView row1Image, row2Image, row3Image;
        private ItemClickListener clickListener;


        public MonthViewHolder(final View itemView) {
            super(itemView);

            try {
                dayName = (TextView) itemView.findViewById(R.id.day_name);
                dayNo = (TextView) itemView.findViewById(R.id.day_no);
                viewMoreButton = (Button) (itemView.findViewById(R.id.view_more));

                row1Title = (TextView) (itemView.findViewById(R.id.row1_title));
                row2Title = (TextView) (itemView.findViewById(R.id.row2_title));
                row3Title = (TextView) (itemView.findViewById(R.id.row3_title));
                row3Title = (TextView) (itemView.findViewById(R.id.row3_title));

                row1Date = (TextView) (itemView.findViewById(R.id.row1_date));
                row2Date = (TextView) (itemView.findViewById(R.id.row2_date));
                row3Date = (TextView) (itemView.findViewById(R.id.row3_date));

                row1Image = (CircleImageView) (itemView.findViewById(R.id.row1_img));
                row2Image = (CircleImageView) (itemView.findViewById(R.id.row2_img));
                row3Image = (CircleImageView) (itemView.findViewById(R.id.row3_img));

                row1Layout = (LinearLayout) (itemView.findViewById(R.id.row1));
                row2Layout = (LinearLayout) (itemView.findViewById(R.id.row2));
                row3Layout = (LinearLayout) (itemView.findViewById(R.id.row3));

                // Day name and number are drawn in white.
                dayName.setTextColor(Color.parseColor("#FFFFFF"));
                dayNo.setTextColor(Color.parseColor("#FFFFFF"));
                itemView.setOnClickListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }


        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending. The
            // listener set in onBindViewHolder ignores this position and uses the day it captured.
            clickListener.onRowClick(view, getAdapterPosition(), false);
        }
    }


    /**
     * An inner class, so each instance keeps a reference to its adapter; it shows only the header
     * text, taken from the subject.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) (itemView.findViewById(R.id.txtHeader));
        }
    }


}
