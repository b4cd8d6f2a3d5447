/*
 * Shows month summaries from the shared static years list; each entry is either a header row or a
 * month card listing up to five apps, each with text and an icon. Tapping a card, or its view-more
 * button, switches to the month screen. Both paths set HomeActivity.currentScreen to MONTH, clear
 * MonthViewAdapter's shared days list, store the month's id as the selected date, and then send a
 * local REFRESH_TIMELINE_FRAGMENT broadcast. Only the order of the first steps differs between the
 * two paths, and the broadcast always comes last.
 */
package app.timeline;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.voice.R;

import java.util.ArrayList;
import java.util.Map;

public class YearViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and shared, like WeekViewAdapter.items. getItemCount replaces a null list with an
     * empty one.
     */
    public static ArrayList<ExtraData> years = new ArrayList<>();

    Activity activity;

    public YearViewAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Returns 0 rather than throwing, and replaces a null shared list with an empty one.
        int size = 0;
        try {
            if (years == null) {
                years = new ArrayList<>();
            }
            size = years.size();
        } catch (Exception ex) {
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // For a header, type is the title. For a card, id is both the month text and the
            // selected date handed to the month view, and attributes maps package names to the
            // text shown before each app label.
            final ExtraData data = years.get(position);
            if (holder instanceof YearHeaderHolder) {
                ((YearHeaderHolder) holder).headerTitle.setText(data.type);
            } else {
                final YearViewHolder yearHolder = (YearViewHolder) holder;
                yearHolder.monthName.setText(data.id);
                bindRows(data.attributes, yearHolder);

                yearHolder.viewMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeActivity.currentScreen = "MONTH";
                        MonthViewAdapter.days.clear();
                        MonthViewAdapter.selectedDate = data.id;
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_TIMELINE_FRAGMENT"));


                    }
                });
                yearHolder.setOnRowClickListener(new OnRowClickListener() {
                    @Override
                    public void onRowClick(View view, int id, boolean isLongClick) {
                        // days is cleared before the broadcast, so the refresh starts from an
                        // empty list.
                        MonthViewAdapter.days.clear();
                        MonthViewAdapter.selectedDate = data.id;
                        HomeActivity.currentScreen = "MONTH";
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_TIMELINE_FRAGMENT"));

                    }
                });

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A package that is not installed throws here; the icon is then not reset, so a recycled card
     * keeps its earlier image.
     */
    void loadAppIcon(String name, CircleImageView img) {

        try {
            img.setImageDrawable(activity.getPackageManager().getApplicationIcon(name));
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Hides all five rows first so a recycled card keeps no rows from an earlier month, then fills
     * rows from map entries in the map's iteration order. Entries 1 to 3 set the titles of rows 1
     * to 3. Entries 4 and 5 set the subtitles of rows 1 and 2 but make rows 4 and 5 visible. For
     * example, a three-entry map shows rows 1 to 3 and leaves rows 4 and 5 hidden. Entries after
     * the fifth are ignored.
     */
    void bindRows(Map<String, String> items, YearViewHolder y) {

        y.row1Layout.setVisibility(View.GONE);
        y.row2Layout.setVisibility(View.GONE);
        y.row3Layout.setVisibility(View.GONE);
        y.row4Layout.setVisibility(View.GONE);
        y.row5Layout.setVisibility(View.GONE);

        int row = 0;
        for (String key : items.keySet()) {

            if (row == 0) {
                y.row1Title.setText(items.get(key) + " " + PackageUtils.getAppLabel(activity, key, key));
                loadAppIcon(key, y.row1Image);
                y.row1Layout.setVisibility(View.VISIBLE);
            } else if (row == 1) {
                y.row2Title.setText(items.get(key) + " " + PackageUtils.getAppLabel(activity, key, key));
                loadAppIcon(key, y.row2Image);
                y.row2Layout.setVisibility(View.VISIBLE);
            } else if (row == 2) {
                y.row3Title.setText(items.get(key) + " " + PackageUtils.getAppLabel(activity, key, key));
                loadAppIcon(key, y.row3Image);
                y.row3Layout.setVisibility(View.VISIBLE);
            } else if (row == 3) {
                y.row1Subtitle.setText(items.get(key) + " " + PackageUtils.getAppLabel(activity, key, key));
                loadAppIcon(key, y.row1SubImage);
                y.row4Layout.setVisibility(View.VISIBLE);
            } else if (row == 4) {
                y.row2Subtitle.setText(items.get(key) + " " + PackageUtils.getAppLabel(activity, key, key));
                loadAppIcon(key, y.row2SubImage);
                y.row5Layout.setVisibility(View.VISIBLE);
                // Stops after the fifth entry; skipping row++ here has no effect because the loop
                // ends.
                break;
            }
            row++;
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        try {

            // valid marks a header. True gives type 0, the header layout; false or a failed lookup
            // gives 1, the card layout.
            boolean isHeader = years.get(position).valid;
            viewType = isHeader ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh = null;
        try {
            if (viewType == 0) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_timeline_header, viewGroup, false);
                vh = new YearHeaderHolder(view);

            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_timeline_year_view, viewGroup, false);
                vh = new YearViewHolder(view);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return vh;
    }

    class YearHeaderHolder extends RecyclerView.ViewHolder {
        TextView headerTitle;

        public YearHeaderHolder(View itemView) {
            super(itemView);

            headerTitle = (TextView) itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * Only the card as a whole gets this click listener, which reports the adapter position. The
     * view-more button gets its own listener in onBindViewHolder.
     */
    public static class YearViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView monthName, row1Title, row2Title, row3Title, row1Subtitle, row2Subtitle, row3Subtitle;
        protected CircleImageView row1Image, row1SubImage, row2Image, row2SubImage, row3Image, row3SubImage;
        protected RelativeLayout row1Layout, row2Layout, row3Layout, row4Layout, row5Layout;
        protected Button viewMoreButton;
        private OnRowClickListener clickListener;

        public YearViewHolder(View v) {
            super(v);
            try {
                monthName = (TextView) v.findViewById(R.id.month_name);

                row1Title = (TextView) v.findViewById(R.id.row1_title);
                row1Subtitle = (TextView) v.findViewById(R.id.row1_title2);

                row2Title = (TextView) v.findViewById(R.id.row2_title);
                row2Subtitle = (TextView) v.findViewById(R.id.row2_title2);

                row3Title = (TextView) v.findViewById(R.id.row3_title);
                row3Subtitle = (TextView) v.findViewById(R.id.row3_title2);

                row1Image = (CircleImageView) v.findViewById(R.id.row1_img);
                row1SubImage = (CircleImageView) v.findViewById(R.id.row1_img2);

                row2Image = (CircleImageView) v.findViewById(R.id.row2_img);
                row2SubImage = (CircleImageView) v.findViewById(R.id.row2_img2);

                row3Image = (CircleImageView) v.findViewById(R.id.row3_img);
                row3SubImage = (CircleImageView) v.findViewById(R.id.row3_img2);

                row1Layout = (RelativeLayout) v.findViewById(R.id.row1);
                row2Layout = (RelativeLayout) v.findViewById(R.id.row2);
                row3Layout = (RelativeLayout) v.findViewById(R.id.row3);
                row4Layout = (RelativeLayout) v.findViewById(R.id.row4);
                row5Layout = (RelativeLayout) v.findViewById(R.id.row5);

                viewMoreButton = (Button) v.findViewById(R.id.view_more);
                v.setOnClickListener(this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setOnRowClickListener(OnRowClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // Throws if no row listener has been set; onBindViewHolder sets one on each card bind.
            clickListener.onRowClick(v, getAdapterPosition(), false);
        }
    }

    public interface OnRowClickListener {
        void onRowClick(View view, int position, boolean isLongClick);
    }
}
