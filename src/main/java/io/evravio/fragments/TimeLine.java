/*
 * Shows stored notification events as a timeline at one of several zoom levels: the main list,
 * day, week, month and year, each in its own RecyclerView chosen by the static
 * HomeActivity.currentScreen string. refreshCalendarEvents builds the static list of upcoming
 * calendar entries, and loadTimeline or resetTimeline fill NotificationCache.pendingList with
 * those entries followed by the first 50 rows of EventDatabase. The main adapter's load-more
 * callback then appends later pages, with offsets corrected for rows that are not store rows.
 * Typing at least three characters in the search view starts a debounced SearchTask whose results
 * replace NotificationCache.tempList. Pinch gestures move currentScreen up or down and call
 * applyViewMode, and EventBus posts of NotificationItem, registered in onResume and unregistered
 * in onStop, refresh the list.
 */
package io.evravio.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.HomeActivity;
import io.evravio.MainActivity;
import io.evravio.activity.Config;
import io.evravio.observer.BackgroundService;
import io.evravio.utils.App;
import io.evravio.voice.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.timeline.DayViewAdapter;
import app.timeline.MonthViewAdapter;
import app.timeline.WeekViewAdapter;
import app.timeline.YearViewAdapter;
import app.timeline.MainListAdapter;
import app.timeline.ActionCallback;
import app.timeline.ActionListener;
import app.timeline.CalendarEventReader;
import app.timeline.EventDatabase;
import app.timeline.MonthViewDatabase;
import app.timeline.WeekEventStore;
import app.timeline.MonthEventStore;
import app.timeline.EventQueries;
import app.timeline.NotificationCache;
import app.timeline.NotificationItem;
import app.timeline.NotificationLauncher;
import app.timeline.DebugLog;
import app.timeline.ProgressDialogFragment;
import app.timeline.ProgressDrawable;
import app.timeline.ProgressSettings;
import de.greenrobot.event.EventBus;
import android.support.v4.content.LocalBroadcastManager;

public class TimeLine extends Fragment {


    /**
     * When true, the next loadTimeline or resetTimeline empties pendingList and clears
     * HomeActivity.isDeleting before loading; a query change sets it while a delete is under way.
     */
    public static boolean clearListOnResume = false;
    final String tag = "TimeLine";
    /**
     * Static guard against starting a second first-page load: checked before the load thread is
     * created and again inside it, and cleared on the main thread after the load or in the
     * thread's catch.
     */
    public static boolean isLoadingList = false;
    /**
     * Static, so it outlives fragment instances; refreshCalendarEvents fills it in reversed order
     * and appends an "UPCOMING" header item as the last entry, and onActivityCreated refreshes it
     * only when it is empty.
     */
    public static ArrayList<NotificationItem> calendarEvents = new ArrayList<>();
    /**
     * Row offset handed to getEventSearchSql; every query change sets it back to 0, and each
     * accepted search result moves it on by 20.
     */
    public static int searchOffset = 0;
    /**
     * Set true when a SearchTask has finished, and false when a new query starts, the query drops
     * below three characters or resetTimeline runs.
     */
    public static boolean searchDone = false;
    /**
     * applyViewMode hides all five lists and then makes only the one for the current mode visible.
     */
    RecyclerView notificationList, dayList, weekList, monthList, yearList;
    PinchListener pinchListener;
    EventDatabase eventStore;
    ArrayList<NotificationItem> pendingEvents = new ArrayList<>();
    RelativeLayout searchLayout, progressLayout, listsLayout;
    SearchView searchView;
    ProgressBar searchProgressBar, progress;
    ImageView searchBackButton;
    public MainListAdapter notificationAdapter;
    DayViewAdapter dayAdapter;
    MonthViewAdapter monthAdapter;
    YearViewAdapter yearAdapter;
    WeekViewAdapter weekAdapter;
    /**
     * Non-null only while a progress dialog is showing; showLoading creates one only when this is
     * null and hideLoading dismisses it and sets it back to null, so repeated show calls never
     * stack dialogs.
     */
    ProgressDialogFragment loadingDialog;
    /**
     * This holds the pendingList size at the last page request, and is used to stop paging once a
     * page adds nothing. It goes back to 0 when the list is rebuilt from its first page.
     */
    int lastLoadedSize = 0;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, and also after it has handled
     * one broadcast.
     */
    RefreshReceiver refreshReceiver;


    Tracker tracker;

    /**
     * Debounce for search: each qualifying keystroke cancels the pending timer and schedules a new
     * one 300 ms ahead, so a burst of typing runs one SearchTask for the text present when the
     * timer fires.
     */
    private Timer searchTimer;

    /**
     * Replaced with a new list rather than cleared, both on each query change and inside
     * SearchTask, so tempList is pointed at it again once results arrive.
     */
    ArrayList<NotificationItem> searchResults = new ArrayList<>();
    ProgressDrawable progressDrawable;

    public TimeLine() {

    }

    /**
     * Reattaches the fragment when a refresh broadcast arrives
     */
    class RefreshReceiver extends BroadcastReceiver {

        private RefreshReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Detaching and re-attaching in one transaction tears down and rebuilds the
                // fragment's view, which runs onDestroyView and onCreateView again. commit only
                // schedules the transaction, so the unregister below runs first and removes this
                // receiver, and the rebuilt view registers a new one. Any exception here is
                // dropped and the view stays as it was.
                TimeLine.this.getFragmentManager().beginTransaction().detach(TimeLine.this).attach(TimeLine.this).commit();
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Apply Timeline view mode
     */
    public void applyViewMode() {
        try {


            // The container gets its own PinchListener too, so a pinch anywhere over the lists can
            // change the mode; each PinchListener keeps its own scale state.
            listsLayout.setOnTouchListener(new PinchListener(getActivity(), null));
            dayList.setVisibility(View.GONE);
            weekList.setVisibility(View.GONE);
            monthList.setVisibility(View.GONE);
            yearList.setVisibility(View.GONE);
            // Everything starts hidden, including the search button and FAB, and each branch shows
            // only what its mode uses; MAIN is the only mode that shows the search button and FAB
            // again. A currentScreen value that matches no branch leaves all lists hidden.
            notificationList.setVisibility(View.GONE);

            ((HomeActivity) getActivity()).hideSearchButton();
            ((HomeActivity) getActivity()).hideFab();

            if (HomeActivity.currentScreen.equals("MAIN")) {

                notificationList.setVisibility(View.VISIBLE);
                ((HomeActivity) getActivity()).showSearchButton();
                ((HomeActivity) getActivity()).showFab();
                LinearLayoutManager lm = new LinearLayoutManager(getActivity());
                // A reversed layout places adapter position 0 at the bottom and fills upward.
                lm.setReverseLayout(true);
                notificationList.setHasFixedSize(true);
                notificationList.setOnTouchListener(new PinchListener(getActivity(), null));
                notificationList.setLayoutManager(lm);

                // A new adapter and load-more callback are made each time MAIN is applied,
                // replacing the previous ones.
                setupNotificationList();


            } else if (HomeActivity.currentScreen.equals("DAY")) {

                // Each mode other than MAIN sends its own screen-view hit here; onCreateView sends
                // the general timeline hit.
                tracker = ((App) getActivity().getApplication()).getTracker();
                tracker.setScreenName("View_Day");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                LinearLayoutManager lm = new LinearLayoutManager(getActivity());
                lm.setReverseLayout(true);
                dayList.setHasFixedSize(true);
                dayList.setLayoutManager(lm);
                dayList.setVisibility(View.VISIBLE);
                pinchListener = new PinchListener(getActivity(), null);
                dayAdapter = new DayViewAdapter(getActivity(), dayList, monthList, pinchListener, getFragmentManager());
                dayList.setAdapter(dayAdapter);

            } else if (HomeActivity.currentScreen.equals("WEEK")) {
                weekList.setVisibility(View.VISIBLE);

                tracker = ((App) getActivity().getApplication()).getTracker();
                tracker.setScreenName("View_Week");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                Thread weekThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // WeekViewAdapter.items is static, so the first page is read only when it
                        // is empty; coming back to the week view reuses everything loaded before,
                        // later pages included.
                        if (WeekViewAdapter.items.size() <= 0) {
                            ArrayList<NotificationItem> tempEvents = new ArrayList<>();
                            // Upcoming calendar entries go first, then the store's rows.
                            tempEvents.addAll(TimeLine.calendarEvents);
                            // These static counters feed the offset of later pages, so they are reset
                            // before the first page is read.
                            WeekEventStore.lastWeek = 0;
                            WeekEventStore.headerCount = 0;
                            WeekEventStore weekEventStore = new WeekEventStore(getActivity());
                            weekEventStore.open();
                            // The first page is 50 rows from offset 0; later pages ask for 100.
                            tempEvents.addAll(weekEventStore.loadEvents(0, 50));
                            weekEventStore.close();
                            WeekViewAdapter.items.addAll(tempEvents);
                        }


                        // Views may only be touched on the main thread, so the adapter is built
                        // and attached there once the data is ready.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                weekList.setLayoutManager(new LinearLayoutManager(getActivity()));
                                weekAdapter = new WeekViewAdapter(getActivity(), weekList);
                                weekAdapter.setLoadMoreListener(new ActionListener() {
                                    @Override
                                    public void onCancelled() {

                                        if (WeekViewAdapter.items.size() > 0) {

                                            // A null entry stands for the loading row; after 1000
                                            // ms the Handler, posting to the current thread's
                                            // looper, removes it and reads the next page.
                                            WeekViewAdapter.items.add(null);
                                            weekAdapter.notifyItemInserted(WeekViewAdapter.items.size() - 1);


                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        //remove progress item
                                                        WeekViewAdapter.items.remove(WeekViewAdapter.items.size() - 1);
                                                        // After the removal the size equals the removed
                                                        // index: with 81 items the placeholder at 80 is
                                                        // removed, the size drops to 80, and position 80 is
                                                        // reported.
                                                        weekAdapter.notifyItemRemoved(WeekViewAdapter.items.size());
                                                        //load the next page
                                                        WeekEventStore weekEventStore = new WeekEventStore(getActivity());
                                                        weekEventStore.open();
                                                        // The store adds header rows that are counted in
                                                        // headerCount, so they are taken out of the offset.
                                                        // For example, 80 items with 10 headers request rows
                                                        // from 70 on.
                                                        // The upcoming events at the top are no rows of the store either.
                                                        WeekViewAdapter.items.addAll(weekEventStore.loadEvents(WeekViewAdapter.items.size() - WeekEventStore.headerCount - TimeLine.calendarEvents.size(), 100));
                                                        weekEventStore.close();
                                                        weekAdapter.notifyDataSetChanged();
                                                        weekAdapter.resetLoading();

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, 1000);
                                        }

                                    }
                                });
                                // The listener is in place before the adapter is attached, so
                                // scrolling can request pages from the start.
                                weekList.setAdapter(weekAdapter);
                                weekList.setHasFixedSize(true);
                                weekList.setOnTouchListener(new PinchListener(getActivity(), null));

                            }
                        });
                    }
                });

                weekThread.start();


            } else if (HomeActivity.currentScreen.equals("MONTH")) {
                tracker = ((App) getActivity().getApplication()).getTracker();
                tracker.setScreenName("View_Month");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                monthList.setVisibility(View.VISIBLE);
                // Month sections are rebuilt when none are cached or when a date is selected;
                // onScaleEnd clears selectedDate before each mode change, so pinching into the
                // month view reuses cached sections unless there are none.
                if (MonthViewAdapter.days.size() <= 0 || !MonthViewAdapter.selectedDate.equals("")) {
                    showLoading();
                    Thread monthThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            MonthViewDatabase monthData = new MonthViewDatabase(getActivity());
                            monthData.open();
                            ArrayList<NotificationItem> calendarEvents = new ArrayList<>();
                            calendarEvents.addAll(TimeLine.calendarEvents);
                            // The local list is a copy of the static upcoming entries, and the SQL
                            // is built for MonthViewAdapter.selectedDate.
                            MonthViewAdapter.days = monthData.buildMonthSections(EventQueries.getMonthEventsSql(MonthViewAdapter.selectedDate), calendarEvents);
                            monthData.close();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    // monthAdapter is assigned further down in this same call on
                                    // the main thread; this runnable is queued behind that call,
                                    // so it sees the new adapter.
                                    monthAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    monthThread.start();
                }
                LinearLayoutManager lm = new LinearLayoutManager(getActivity());
                lm.setReverseLayout(true);
                monthList.setLayoutManager(lm);

                pinchListener = new PinchListener(getActivity(), null);
                monthAdapter = new MonthViewAdapter(getActivity(), dayList, monthList, pinchListener, getFragmentManager());
                monthList.setOnTouchListener(pinchListener);
                monthList.setAdapter(monthAdapter);


            } else if (HomeActivity.currentScreen.equals("YEAR")) {

                yearList.setVisibility(View.VISIBLE);
                // YearViewAdapter.years is static and is read from the store only while it is
                // empty.
                if (YearViewAdapter.years.size() <= 0) {
                    showLoading();

                    Thread yearThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MonthEventStore eventStore = new MonthEventStore(getActivity());
                            eventStore.open();
                            YearViewAdapter.years = eventStore.loadMonths();
                            eventStore.close();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    // As in the month view, yearAdapter has been assigned by the
                                    // time this queued runnable runs.
                                    yearAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    yearThread.start();

                }
                yearAdapter = new YearViewAdapter(getActivity());
                LinearLayoutManager lm = new LinearLayoutManager(getActivity());
                lm.setReverseLayout(true);
                yearList.setLayoutManager(lm);
                yearList.setAdapter(yearAdapter);
                yearList.setOnTouchListener(new PinchListener(getActivity(), null));


            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Serves as a touch listener that feeds events to a ScaleGestureDetector and turns a finished
     * pinch into a mode change; its RecyclerView base receives the same touch events.
     */
    public class PinchListener extends RecyclerView implements ScaleGestureDetector.OnScaleGestureListener,
            View.OnTouchListener {


        /**
         * currentScale at the start and at the end of a gesture; comparing the two decides the
         * direction of the mode change.
         */
        float scaleStart = 0;
        float scaleEnd = 0;


        public PinchListener(Activity context, AttributeSet set) {
            super(context, set);
            scaleDetector = new ScaleGestureDetector(context, this);
        }

        float focusX, focusY;
        /**
         * Product of all scale factors seen by this instance, starting at 1 and never reset, so it
         * carries across gestures; factors 1.1 then 1.2 give 1.32.
         */
        float currentScale = 1;
        int viewWidth;
        int viewHeight;
        ScaleGestureDetector scaleDetector;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result is not used; what the listener returns is the base class's
            // onTouchEvent result for the same event.
            if (scaleDetector.onTouchEvent(event)) {

            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            if (detector.isInProgress()) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                // Only frames reported while the gesture is in progress change the running scale
                // and focus point.
                currentScale = scale * currentScale;
                invalidate(0, 0, viewWidth, viewHeight);
            }
            return true;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleStart = currentScale;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            scaleEnd = currentScale;
            // Clearing the selected date before switching means a later MONTH view rebuilds its
            // sections only when none are cached.
            MonthViewAdapter.selectedDate = "";
            // Spreading the fingers raises the scale and zooms out toward MAIN; pinching together,
            // or ending at an equal scale, zooms in toward YEAR. For example, a start of 1.0 and
            // an end of 1.32 calls zoomOut.
            if (scaleEnd > scaleStart) {
                //zoom Out
                zoomOut();
            } else {
                //zoom In
                zoomIn();
            }
        }

    }

    /**
     * YEAR goes to MONTH, and MONTH and every other mode, DAY and WEEK included, go to MAIN; the
     * new mode is applied at once.
     */
    void zoomOut() {
        if (HomeActivity.currentScreen.equals("YEAR")) {
            HomeActivity.currentScreen = "MONTH";
        } else if (HomeActivity.currentScreen.equals("MONTH")) {
            HomeActivity.currentScreen = "MAIN";
        } else {
            HomeActivity.currentScreen = "MAIN";
        }
        applyViewMode();
    }

    /**
     * MAIN goes to MONTH, and MONTH and every other mode go to YEAR, so pinching never reaches DAY
     * or WEEK.
     */
    void zoomIn() {
        if (HomeActivity.currentScreen.equals("MAIN")) {
            HomeActivity.currentScreen = "MONTH";
        } else if (HomeActivity.currentScreen.equals("MONTH")) {
            HomeActivity.currentScreen = "YEAR";
        } else {
            HomeActivity.currentScreen = "YEAR";
        }
        applyViewMode();
    }

    public void slideUpView(View v) {
        // Loads the tran_up animation, attaches it to the view and starts it.
        Animation aniSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.tran_up);
        v.setAnimation(aniSlide);
        v.animate();
        aniSlide.start();
    }

    void refreshAfterEvent(NotificationItem notification) {

        try {
            // Nothing is refreshed while a search is active, so search results are not replaced by
            // the timeline.
            if (!HomeActivity.searchActive) {

                notificationAdapter.notifyDataSetChanged();

                // An empty list is reloaded from its first page, but not while BackgroundService
                // reports a sync in progress.
                if (NotificationCache.pendingList.size() <= 0) {
                    if (!BackgroundService.syncing) {
                        //reset and load database from begin
                        loadTimeline();
                    }
                }

                try {
                    // dayAdapter is set only once the DAY mode has been applied, so this separate
                    // try keeps a missing day adapter from skipping the rest.
                    dayAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    void setupNotificationList() {
        // Builds a new main adapter; its load-more callback below appends pages of 50 store rows
        // to NotificationCache.pendingList.
        notificationAdapter = new MainListAdapter(getActivity(), notificationList, searchLayout);
        notificationList.setAdapter(notificationAdapter);


        notificationAdapter.notifyDataSetChanged();


        notificationAdapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onCompleted() {

                try {

                    // The last entry tells whether a page is already pending; on an empty list
                    // this get throws and control passes to the catch below.
                    NotificationItem item = NotificationCache.pendingList.get(NotificationCache.pendingList.size() - 1);


                    // A null last entry is the placeholder of a page still loading, so a second
                    // request is ignored.
                    if (item == null) {
                        return;
                    }


                    // Paging is off while a search of three or more characters is active, because
                    // the list then shows search results.
                    if (HomeActivity.searchQuery.length() >= 3 && HomeActivity.searchActive) {
                        return;
                    }


                    // If the size equals the size at the previous request, the last page added
                    // nothing and paging stops: a request at 52 items that got no rows sees 52
                    // again and returns.
                    if (NotificationCache.pendingList.size() <= 0 || NotificationCache.pendingList.size() == lastLoadedSize) {
                        return;
                    }

                    lastLoadedSize = NotificationCache.pendingList.size();
                    NotificationCache.pendingList.add(null);
                    // tempList points at pendingList itself, so the placeholder and new rows show
                    // through it without copying.
                    NotificationCache.tempList = NotificationCache.pendingList;
                    notificationAdapter.notifyDataSetChanged();


                    // The page is read 500 ms later on this thread's looper, after the placeholder
                    // has been drawn.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // tempList is pendingList here, so this index is the trailing null
                                // added above.
                                NotificationCache.pendingList.remove(NotificationCache.tempList.size() - 1);
                                NotificationCache.tempList = NotificationCache.pendingList;
                                notificationAdapter.notifyDataSetChanged();
                                EventDatabase eventStore = new EventDatabase(getActivity());
                                SharedPreferences preferences = getActivity().getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                                String sql = "";
                                // Upcoming entries and date headers are in the list but are not
                                // store rows, so they are subtracted. With ShowUpComing ON every
                                // calendar entry is in the list; otherwise at most one is. For 60
                                // items, 5 calendar entries and 3 headers, ON gives offset 52 and
                                // OFF gives 60 - (3 + 1) = 56.
                                if (preferences.getString("ShowUpComing", "OFF").equalsIgnoreCase("ON")) {
                                    //include upcoming events
                                    sql =
                                            EventQueries.getEventPageSql(NotificationCache.pendingList.size() - (calendarEvents.size() + EventDatabase.dateHeaderCount), 50);
                                } else {
                                    //exclude upcoming events
                                    sql =
                                            EventQueries.getEventPageSql(NotificationCache.pendingList.size() - (EventDatabase.dateHeaderCount + Math.min(calendarEvents.size(), 1)), 50);
                                }
                                NotificationCache.pendingList.addAll(eventStore.queryEvents(sql, true, true));
                                NotificationCache.tempList = NotificationCache.pendingList;
                                notificationAdapter.notifyDataSetChanged();
                                notificationAdapter.resetLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                } catch (Exception e) {
                    // An empty list makes the get above throw; the size check keeps this removal
                    // from running on it.
                    if (NotificationCache.pendingList.size() > 0) {
                        NotificationCache.pendingList.remove(NotificationCache.tempList.size() - 1);
                    }
                }
            }
        });
    }

    /**
     * Leaves search mode: hides the search layout, clears the shared search state, expands the app
     * bar and rebuilds the list if it is empty. Unlike loadTimeline, the first page is read here
     * on the calling thread, and the current mode is applied at the end.
     */
    public void resetTimeline() {
        searchLayout.setVisibility(View.GONE);

        try {
            notificationList.setNestedScrollingEnabled(true);
            HomeActivity.searchQuery = "";
            HomeActivity.searchActive = false;
            HomeActivity.isBusy = false;
            searchDone = false;
            searchResults = new ArrayList<>();
            ((HomeActivity) getActivity()).expandAppBar();
            if (clearListOnResume) {
                NotificationCache.pendingList.clear();
                //reset delete flag
                HomeActivity.isDeleting = false;
                clearListOnResume = false;
            }
            // Reached when clearListOnResume has just emptied the list or nothing was loaded yet.
            if (NotificationCache.pendingList.size() <= 0) {
                // The list is being rebuilt from its first page, so header counting and paging
                // restart at zero.
                EventDatabase.dateHeaderCount = 0;
                lastLoadedSize = 0;
                SharedPreferences preferences = getActivity().getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                if (calendarEvents.size() > 0) {
                    // With ShowUpComing ON all upcoming entries go first; otherwise only the last
                    // one, which refreshCalendarEvents makes the UPCOMING header.
                    if (preferences.getString("ShowUpComing", "OFF").equalsIgnoreCase("ON")) {
                        //include upcoming events
                        NotificationCache.pendingList.addAll(calendarEvents);
                    } else {
                        //exclude upcoming events
                        NotificationCache.pendingList.add(calendarEvents.get(calendarEvents.size() - 1));
                    }
                }
                // First page: 50 store rows from offset 0, after any upcoming entries.
                NotificationCache.pendingList.addAll(eventStore.queryEvents(EventQueries.getEventPageSql(0, 50), true, false));
                NotificationCache.tempList = NotificationCache.pendingList;
            } else {
                NotificationCache.tempList = NotificationCache.pendingList;
            }
            notificationAdapter.notifyDataSetChanged();
            applyViewMode();

        } catch (Exception e) {
        }

    }

    /**
     * Opens the search view when a search is active. Otherwise it shows the stored list, loading
     * its first page on a background thread when the list is empty and no load is running, or else
     * just pointing tempList back at pendingList.
     */
    public void loadTimeline() {
        try {
            pendingEvents.clear();

            if (HomeActivity.searchActive) {
                searchLayout.setVisibility(View.VISIBLE);
                notificationList.setNestedScrollingEnabled(false);
                searchView.setQuery("", false);
                searchView.onActionViewExpanded();
                searchView.setFocusable(true);
            } else {
                HomeActivity.searchQuery = "";
                searchLayout.setVisibility(View.GONE);
                if (clearListOnResume) {
                    NotificationCache.pendingList.clear();
                    //reset delete flag
                    HomeActivity.isDeleting = false;
                    clearListOnResume = false;
                }
                // Checked here to avoid starting a thread, and again inside the thread before the
                // flag is set.
                if (NotificationCache.pendingList.size() <= 0 && !isLoadingList) {
                    Thread loadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                //skip if a load is already running
                                if (!isLoadingList) {
                                    isLoadingList = true;
                                    showLoading();


                                    // Header counting restarts with the first page, so later page
                                    // offsets subtract only the headers of this load; paging
                                    // restarts with it.
                                    EventDatabase.dateHeaderCount = 0;
                                    lastLoadedSize = 0;
                                    String sql =
                                            EventQueries.getEventPageSql(0, 50);
                                    // The page is read before the upcoming entries are added but
                                    // appended after them, so the list holds upcoming entries
                                    // first, then store rows.
                                    ArrayList<NotificationItem> eventList = eventStore.queryEvents(sql, true, false);
                                    SharedPreferences preferences = getActivity().getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                                    if (preferences.getString("ShowUpComing", "OFF").equalsIgnoreCase("ON")) {
                                        //include upcoming events
                                        NotificationCache.pendingList.addAll(calendarEvents);
                                    } else {
                                        //exclude upcoming events
                                        if (calendarEvents.size() > 0) {
                                            NotificationCache.pendingList.add(calendarEvents.get(calendarEvents.size() - 1));
                                        }
                                    }
                                    NotificationCache.pendingList.addAll(eventList);
                                    NotificationCache.tempList = NotificationCache.pendingList;

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                isLoadingList = false;

                                                hideLoading();

                                                notificationAdapter.notifyDataSetChanged();
                                                // A page request made while the list was empty
                                                // ended without loading; the new first page pages on.
                                                notificationAdapter.resetLoading();
                                                // A positive MainActivity.rowId asks for the newest
                                                // event stored for this app's own package to be
                                                // opened once loading is done; it is reset to 0
                                                // first so the request is handled only once. If no
                                                // such event exists, get(0) throws and the catch
                                                // below logs it.
                                                if (MainActivity.rowId > 0) {
                                                    MainActivity.rowId = 0;
                                                    String ownEventSql =
                                                            "SELECT * FROM TblEvents WHERE Event_App='" + getActivity().getPackageName() + "' ORDER BY datetime(Event_Timestamp) DESC LIMIT 1";
                                                    ArrayList<NotificationItem> ownEvents = eventStore.queryEvents(ownEventSql, false, false);
                                                    NotificationItem item = ownEvents.get(0);
                                                    NotificationLauncher.openNotificationTarget(getActivity(), item);
                                                }


                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The load ended here, so the next loadTimeline starts it again.
                                isLoadingList = false;
                                hideLoading();
                            }
                        }
                    });
                    loadThread.start();

                } else {
                    NotificationCache.tempList = NotificationCache.pendingList;
                    notificationAdapter.notifyDataSetChanged();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the search query off the main thread and hands the keyword it was started with to
     * onPostExecute on the main thread.
     */
    class SearchTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {

            return searchEvents((String[]) objects);
        }

        protected String searchEvents(String... keywords) {

            searchResults = new ArrayList<>();
            // The SQL comes from getEventSearchSql with the current searchOffset; the keyword
            // argument is only passed through so completion can compare it.
            String sql = EventQueries.getEventSearchSql(searchOffset);
            searchResults = eventStore.queryEvents(sql, false, false);
            // If the query dropped below three characters while this ran, the results are
            // discarded.
            if (HomeActivity.searchQuery.trim().length() < 3) {
                searchResults = new ArrayList<>();
            }
            return keywords[0];

        }

        protected void onSearchFinished(String keyWord) {
            super.onPostExecute(keyWord);
            progressLayout.setVisibility(View.GONE);
            // Results apply only if the task's keyword still equals the current query, so a task
            // started for "mee" that ends after the text became "meet" changes nothing. A query
            // under three characters shows the stored list again.
            if (HomeActivity.searchQuery.trim().length() >= 3 && keyWord.equals(HomeActivity.searchQuery)) {
                NotificationCache.tempList = searchResults;
                searchOffset = searchOffset + 20;
                notificationAdapter.notifyDataSetChanged();
            } else if (HomeActivity.searchQuery.trim().length() < 3) {
                NotificationCache.tempList = NotificationCache.pendingList;
                notificationAdapter.notifyDataSetChanged();
            }
            searchDone = true;
        }

        @Override
        protected void onPostExecute(Object o) {
            onSearchFinished((String) o);
        }
    }


    /**
     * Rereads upcoming calendar events, and any event dated today whose time has passed is saved
     * into the event store and dropped from the upcoming list. The rest are reversed and get an
     * UPCOMING header item appended as the last entry.
     */
    void refreshCalendarEvents() {
        try {

            EventDatabase eventStore = new EventDatabase(getActivity());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            //get current time stamp
            Date currentDateTime = Calendar.getInstance().getTime();

            //get today date timestamp
            String todayDate = dateFormat.format(new java.util.Date());

            eventStore.deleteCalendarEvents(todayDate);
            CalendarEventReader eventReader = new CalendarEventReader(getActivity());
            calendarEvents = eventReader.getUpcomingEvents();
            DebugLog.log("Timeline calender Size:" + calendarEvents.size(), getActivity());
            for (int i = 0; i < calendarEvents.size(); i++) {
                try {
                    NotificationItem upcomingEvent = calendarEvents.get(i);
                    //make sure the date is today's date
                    if (upcomingEvent.ticker.equalsIgnoreCase(todayDate)) {
                        Date eventDateTime = dateTimeFormat.parse(upcomingEvent.contentText);
                        Log.e("Time","Event Time: "+upcomingEvent.contentText);
                        Log.e("Time","current Time: "+dateTimeFormat.format(currentDateTime));
                        Log.e("Time",upcomingEvent.contentTitle +" compare: "+currentDateTime.after(eventDateTime));
                        //check if current time stamp is over the upcoming event time
                        if (currentDateTime.after(eventDateTime)) {
                            //make sure message body is not empty
                            if (upcomingEvent.summaryText.equalsIgnoreCase("")) {
                                upcomingEvent.summaryText = upcomingEvent.contentTitle;
                            }
                            //save event
                            eventStore.saveEvent(upcomingEvent);
                            //remove from list
                            calendarEvents.remove(i);
                            // Removing shifts the next event down to index i, so stepping back
                            // makes the loop's i++ land on it: removing at 2 brings the old index
                            // 3 to 2, and the next pass reads 2.
                            i--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even after an exception above, and the header goes last, where the
        // ShowUpComing OFF paths pick it by taking the last entry.
        if (calendarEvents.size() > 0) {
            Collections.reverse(calendarEvents);
            NotificationItem headerItem = new NotificationItem();
            headerItem.read = true;
            headerItem.contentTitle = "UPCOMING";
            headerItem.largeIcon = null;
            calendarEvents.add(headerItem);
        }

    }


    /**
     * Safe to call repeatedly: it does nothing once the dialog is gone.
     */
    public void hideLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }

    }

    public void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialogFragment.newInstance();
                loadingDialog.show(getFragmentManager(), ProgressDialogFragment.TAG);
            }
        } catch (Exception e) {
            e.fillInStackTrace();

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Calendar entries are read only when the static list is empty, so a recreated fragment
        // reuses them; loadTimeline then fills the main list.
        if (calendarEvents.size() <= 0) {
            //refresh upcoming events
            refreshCalendarEvents();
        }
        loadTimeline();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view used elsewhere, so all later methods depend on this running first.
        View v = inflater.inflate(R.layout.fragment_timeline, container, false);
        notificationList = (RecyclerView) v.findViewById(R.id.list_notification);
        dayList = (RecyclerView) v.findViewById(R.id.list_DayView);
        weekList = (RecyclerView) v.findViewById(R.id.list_WeekView);
        monthList = (RecyclerView) v.findViewById(R.id.list_MonthView);
        yearList = (RecyclerView) v.findViewById(R.id.list_YearView);
        searchLayout = (RelativeLayout) v.findViewById(R.id.layout_search_);
        listsLayout = (RelativeLayout) v.findViewById(R.id.lists);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progressBar_layout);
        progress = (ProgressBar) v.findViewById(R.id.progress);

        ProgressSettings settings = new ProgressSettings(getActivity());
        progressDrawable = new ProgressDrawable(settings);
        settings.setStrokeWidth(10);
        progressDrawable.setColorFilter(Color.parseColor("#275A6A"),
                PorterDuff.Mode.MULTIPLY);
        progress.setIndeterminateDrawable(progressDrawable);

        searchBackButton = (ImageView) v.findViewById(R.id.searchBack);
        searchView = (SearchView) v.findViewById(R.id.searchView_timeline);
        searchProgressBar = (ProgressBar) v.findViewById(R.id.search_progressBar);
        //allow scrolling
        notificationList.setNestedScrollingEnabled(true);
        //observer refresh broadcast
        refreshReceiver = new RefreshReceiver();
        // Listens for the local broadcast REFRESH_TIMELINE_FRAGMENT, which rebuilds this view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, new IntentFilter("REFRESH_TIMELINE_FRAGMENT"));
        //initialize event storage
        eventStore = new EventDatabase(getActivity());
        tracker = ((App) getActivity().getApplication()).getTracker();
        tracker.setScreenName("View_Timeline");
        tracker.send
                (new HitBuilders.ScreenViewBuilder().build());
        // The mode is applied once the lists and eventStore are ready; onActivityCreated, which
        // runs after this, calls loadTimeline, which reads eventStore.
        applyViewMode();

        return v;
    }

    @Override
    public void onDestroyView() {
        // The receiver belongs to this view; onCreateView registers a new one.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            // The try covers the case where onStop has already unregistered this fragment.
            EventBus.getDefault().unregister(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * EventBus delivers each posted NotificationItem here, possibly off the main thread, so the
     * work is moved onto it. An item whose name equals this app's package also slides the main
     * list up.
     */
    public void onEvent(final NotificationItem notification) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null) {
                        refreshAfterEvent(notification);

                        if (notification.name.equalsIgnoreCase(getActivity().getPackageName())) {
                            slideUpView(notificationList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check keeps register from being called twice for the same fragment.
        // onStop and onDestroy both call unregister.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //refresh timeline if dialog window was closed or the calendar changed
        if (HomeActivity.isDialogPending) {
            // The calendar is read again; the emptied list makes refreshAfterEvent reload it.
            refreshCalendarEvents();
            NotificationCache.pendingList.clear();
            // The emptied list makes refreshAfterEvent reload the first page, unless a search or a
            // sync is under way.
            refreshAfterEvent(new NotificationItem());
            HomeActivity.isDialogPending = false;
        }

        // A settings change clears both lists, reloads the first page and reapplies the current
        // mode; the flag is cleared so this happens once.
        if (Config.configChanged) {
            refreshCalendarEvents();
            NotificationCache.pendingList.clear();
            NotificationCache.tempList.clear();
            notificationAdapter.notifyDataSetChanged();
            loadTimeline();
            Config.configChanged = false;
            applyViewMode();
        }

        // While a search is active and the list is marked for clearing, the query text is restored
        // without submitting; while searching otherwise it is restored and submitted; outside
        // search the stored list is shown with an empty query.
        if (HomeActivity.searchActive && clearListOnResume) {
            searchView.setQuery(HomeActivity.searchQuery, false);
            notificationAdapter.notifyDataSetChanged();
        } else if (HomeActivity.searchActive) {
            searchView.setQuery(HomeActivity.searchQuery, true);
        } else {
            NotificationCache.tempList = NotificationCache.pendingList;
            searchView.setQuery("", false);
        }

        searchView.setQueryHint("Search....");
        // The listener is set on every onStart, replacing the previous one.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                HomeActivity.searchQuery = query;
                searchOffset = 0;
                searchResults = new ArrayList<>();
                // Searches need at least three non-blank characters; below that the stored list
                // comes back and the main adapter is rebuilt.
                if (HomeActivity.searchQuery.trim().length() >= 3) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // tempList points at the new empty results at once, so old matches vanish
                    // while the search runs.
                    NotificationCache.tempList = searchResults;
                    HomeActivity.isBusy = true;
                    searchDone = false;
                    if (searchTimer != null) {
                        searchTimer.cancel();
                    }

                    searchTimer = new Timer();

                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The task captures HomeActivity.searchQuery as it is when the timer
                            // fires, which is what onSearchFinished later compares against.
                            new SearchTask().execute(new String[]{HomeActivity.searchQuery});
                        }
                    }, 300);

                } else {

                    searchDone = false;
                    NotificationCache.tempList = NotificationCache.pendingList;
                    HomeActivity.isBusy = false;
                    setupNotificationList();
                }
                try {


                    // A delete under way during search marks the list to be emptied at the next
                    // load.
                    if (HomeActivity.isDeleting) {
                        clearListOnResume = true;
                    }
                } catch (Exception e) {

                }

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only marks search as active; the query itself runs from the
                // text-change path.
                HomeActivity.searchQuery = query;
                HomeActivity.searchActive = true;

                return false;
            }
        });
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTimeline();
            }
        });

        // Each onStart builds a fresh main adapter and load-more callback, whichever mode is
        // shown.
        setupNotificationList();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register in onResume, which checks isRegistered before registering
        // again.
        EventBus.getDefault().unregister(this);
    }


}
