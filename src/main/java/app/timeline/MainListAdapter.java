/*
 * Binds the shared list in NotificationCache.tempList to a RecyclerView as three row kinds:
 * section headers, notification cards and a loading spinner. getItemViewType picks the kind for
 * each row and onCreateViewHolder builds it. onBindViewHolder rebuilds each card's child rows on
 * every bind, reapplies selection colours from the static selectedEvents map, pages search results
 * in on a background thread, and schedules one-time spotlight tips gated by flags in the ONEAPP
 * preferences. Listeners attached to each view work together: touch-down records the item in
 * ApiUrls and clears ignoreClick, a long press starts multi-selection, and a click extends or
 * shrinks the selection or launches a call, a reply dialog or the app's target. A scroll listener
 * asks the owner for more rows and then latches until resetLoading is called.
 */
package app.timeline;

import com.squareup.picasso.Picasso;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.wooplr.spotlight.SpotlightView;
import com.wooplr.spotlight.utils.SpotlightListener;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.fragments.TimeLine;
import io.evravio.utils.App;
import io.evravio.voice.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The adapter keeps no list of its own, so every view-type decision, count and bind reads the
 * static NotificationCache.tempList. Code that replaces or edits that list must call one of this
 * adapter's notify methods afterwards.
 */
public class MainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set true just before a card click opens the reply dialog and cleared on every touch-down. It
     * is static, so every adapter instance and any other class see the same value.
     */
    public static boolean replying = false;
    public static Notification lastNotification = null;
    /**
     * The current selection, keyed by String.valueOf(item.count) and holding the item's
     * contentTitle. A key's presence is what marks a row as selected during bind and click. It is
     * kept in step with selectedItems: every add or removal here is paired with one there.
     */
    public static HashMap<String, String> selectedEvents = new HashMap<>();
    /**
     * Selected items in the order they were selected. bindClick re-enables nested scrolling once
     * this list is empty.
     */
    public static ArrayList<NotificationItem> selectedItems = new ArrayList<>();
    /**
     * The last spotlight shown. While it is on screen (isShown), no new reply, open-app or
     * hold-down tip is scheduled over it.
     */
    SpotlightView spotlightView;
    final String tag = "AdapterTimeLine";
    private final int prefetchCount = 2;
    Activity activity;
    RecyclerView recyclerView;
    RelativeLayout actionBar;
    /**
     * One flag for the whole adapter, not one per row. While it is true, the bindClick handlers
     * return without acting. It is set true when a long press lands on an upcoming event, and
     * cleared on every touch-down and on each long press on a current or past event.
     */
    boolean ignoreClick = false;
    /**
     * Holds the latest page of search results. It is written on a background thread and read on
     * the UI thread when the results are appended.
     */
    ArrayList<NotificationItem> pendingItems = new ArrayList<>();
    /**
     * Scroll bookkeeping. A loadThreshold of 1 requests more rows once the last visible position
     * is within one row of the end of the list.
     */
    private int totalItemCount, lastVisiblePosition, loadThreshold = 1;
    /**
     * Latched true after a load request. Only resetLoading clears it, so at most one request fires
     * per load.
     */
    private boolean loadingMore;
    private ActionCallback loadMoreListener;
    /**
     * Guards the intro tips. It is set before a delayed spotlight is posted, so rebinding rows
     * during the delay cannot schedule a second tip. It is cleared when the user clicks a tip.
     */
    Boolean introShowing = false;


    /**
     * Stores the host activity, the list and the action bar. The load-more scroll listener is
     * installed only when the list uses a LinearLayoutManager; with any other layout manager no
     * load-more request is ever made.
     */
    public MainListAdapter(Activity activity, RecyclerView recyclerView, RelativeLayout actionBar) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.actionBar = actionBar;

        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager mLayoutManager = (LinearLayoutManager)  recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = mLayoutManager.getItemCount();
                    lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

                    // Example: with 20 rows and the last visible position at 19, 20 <= 19 + 1
                    // holds and the request fires. At position 18, 20 <= 18 + 1 fails and nothing
                    // happens.
                    if (!loadingMore && (totalItemCount <= (lastVisiblePosition + loadThreshold))) {
                        if (loadMoreListener != null)
                            loadMoreListener.onCompleted();
                        // The flag latches even when no listener is set, so a listener added later
                        // still needs resetLoading before it can fire.
                        loadingMore = true;
                    }

                }
            });
        }
    }


    /**
     * Maps getItemViewType's codes to layouts: 0 is a header, 1 a notification card, and any other
     * code the progress row. On any inflation or cast failure the exception is printed and null is
     * returned.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder vh = null;

        try {
            if (viewType == 0) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_timeline_header, viewGroup, false);
                vh = new HeaderViewHolder(v);
            } else if (viewType == 1) {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_notification, viewGroup, false);
                vh = new NotificationViewHolder(v);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.progress_item, viewGroup, false);
                vh = new ProgressViewHolder(v);
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
        return vh;
    }

    /**
     * Logs an analytics event for the tip, records its id in HomeActivity.lastSpotlightId, shows a
     * spotlight over target, and installs a click listener that stores the tip's completion.
     * usageId is passed to the spotlight as its unique id, and the same id comes back as clickedId
     * in the listener.
     */
    private void showSpotlight(final View target, final String usageId, final String heading, final String subHeading) {
        String event = "";
        // Ids not listed here, such as img_profile_intro, fall through to the default event name.
        switch (usageId) {
            case "one_tip_intro":
                event = "Command_SPOT_IntroVideo";
                break;
            case "img_reply_intro":
                event = "Command_SPOT_ReplyMessage";
                break;
            case "one_hold_down_intro":
                event = "CMD_SPOTLIGHT_6";
                break;
            default:
                event = "Command_SPOT_OpenApp";
        }
        ((App) activity.getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("HomeActivity")
                .setAction(event)
                .build());
        // Holds the id while the tip is up; the click listener resets it to an empty string.
        HomeActivity.lastSpotlightId = usageId;
        spotlightView = new SpotlightView.Builder(activity)
                .introAnimationDuration(400)
                .enableRevealAnimation(true)
                .performClick(true)
                .fadeinTextDuration(400)
                .headingTvColor(Color.parseColor("#18C1C7"))
                .headingTvSize(24)
                .headingTvText(heading)
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(12)
                .subHeadingTvText(subHeading)
                .maskColor(Color.parseColor("#CC000000"))
                .target(target)
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#18C1C7"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId(usageId) //UNIQUE ID
                .show();

        spotlightView.setListener(new SpotlightListener() {
            @Override
            public void onUserClicked(String clickedId) {
                Log.e("SpotLight", "Clicked:" + clickedId);
                HomeActivity.lastSpotlightId = "";
                SharedPreferences.Editor editor = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).edit();

                // Every listed id clears introShowing so that later binds may schedule the next
                // tip. The reply tip stores ONE_IS_SHOWN_REPLY false and rebinds all rows, so the
                // next showReplyIntro call takes its open-app branch. The profile tip sets
                // ONE_IS_SHOWN_SEARCH_INTRO. The first-view and hold-down tips are also reported
                // to HomeActivity.onIntroCompleted. Unlisted ids only clear lastSpotlightId.
                switch (clickedId) {
                    case "img_reply_intro":
                        editor.putBoolean("ONE_IS_SHOWN_REPLY", false);
                        introShowing = false;
                        // apply queues an asynchronous write and commit then writes synchronously.
                        // Either call alone updates the in-memory value that later reads see.
                        editor.apply();
                        editor.commit();
                        notifyDataSetChanged();
                        break;
                    case "img_profile_intro":
                        introShowing = false;
                        editor.putBoolean("ONE_IS_SHOWN_SEARCH_INTRO", true);
                        editor.apply();
                        editor.commit();
                        break;
                    case "one_tip_intro":
                        introShowing = false;
                        ((HomeActivity) activity).onIntroCompleted(clickedId);
                        break;
                    case "one_hold_down_intro":
                        introShowing = false;
                        editor.putBoolean("ONE_IS_SHOWN_HIDE_INTRO", true);
                        editor.apply();
                        editor.commit();
                        ((HomeActivity) activity).onIntroCompleted(clickedId);
                        break;
                }
            }
        });

    }

    /**
     * Records which item the user is touching before any click or long-click handler runs, since
     * the touch-down is dispatched first. ApiUrls.lastNotification gets the item, guestId its
     * package name, and deviceId a display name. Returning false leaves the event unconsumed, so
     * the view's click and long-click listeners still fire.
     */
    private void bindTouchListener(View view, final NotificationItem item){
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ApiUrls.lastNotification = item;
                        // Clearing both flags here gives each gesture a fresh start, so an
                        // upcoming-event long press only affects its own gesture.
                        ignoreClick = false;
                        replying = false;
                        ApiUrls.guestId = item.name;
                        // For packages in AppSettings.groupApp, deviceId is the app name from
                        // appNames when the entry is "yes" (case ignored), and otherwise the
                        // trimmed contentTitle. For other packages it is the label from
                        // PackageUtils. A missing map value or a null title throws; the exception
                        // is printed and deviceId keeps its previous value.
                        try {
                            if (AppSettings.groupApp.containsKey(item.name)) {
                                if (AppSettings.groupApp.get(item.name).equalsIgnoreCase("yes"))
                                    ApiUrls.deviceId = AppSettings.appNames.get(item.name);
                                else
                                    ApiUrls.deviceId = item.contentTitle.trim();
                            } else {
                                ApiUrls.deviceId = PackageUtils.getAppLabel(activity, item.name, item.contentTitle);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Schedules at most one of two tips, and only once ONE_GO_TO_REPLY_INTRO is true (an absent
     * key reads false). While ONE_IS_SHOWN_REPLY is true (the default), the reply tip targets the
     * reply icon. After that tip is clicked the flag is false, and the open-app tip targets the
     * profile image instead. Both need the timeline tab, a resumed activity, introShowing false
     * and no visible spotlight, and both wait 600 ms before showing.
     */
    private void showReplyIntro(final ImageView replyIcon, final CircleImageView profileImage) {
        final SharedPreferences prefs = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
        boolean launchSpotlight = prefs.getBoolean("ONE_GO_TO_REPLY_INTRO", false);
        if (launchSpotlight) {
            SharedPreferences.Editor editor = prefs.edit();
            boolean notShownYet = prefs.getBoolean("ONE_IS_SHOWN_REPLY", true);
            // This branch writes no preference itself. It repeats on later binds until the tip's
            // click listener stores false.
            if (notShownYet) {
                if (((HomeActivity) activity).isTimelineTab() && ((HomeActivity) activity).isActivityResumed() && !introShowing &&
                        ((spotlightView == null) || !spotlightView.isShown())) {
                    introShowing = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showSpotlight(replyIcon, "img_reply_intro", LocalizedText.getText("ReplyMessageHeading"), LocalizedText.getText("ReplyMessageText"));
                        }
                    }, 600);
                }
            } else {
                boolean openAppNotShownYet = prefs.getBoolean("ONE_IS_SHOWN_OPEN_APP", true);
                // The open-app tip is also held back while a reply dialog is open.
                if (openAppNotShownYet && !ReplyDialogHelper.isReplyDialogShowing() && ((HomeActivity) activity).isTimelineTab() && ((HomeActivity) activity).isActivityResumed() && !introShowing &&
                        ((spotlightView == null) || !spotlightView.isShown())) {
                    introShowing = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showSpotlight(profileImage, "img_profile_intro", LocalizedText.getText("OpenAppHeading"), LocalizedText.getText("OpenAppText"));
                        }
                    }, 600);
                    // The flag is written when the tip is scheduled, not when it is clicked, so
                    // the open-app tip is offered once however it ends.
                    editor.putBoolean("ONE_IS_SHOWN_OPEN_APP", false);
                    editor.apply();
                    editor.commit();
                }
            }
        }
    }

    /**
     * Long press on the app's own tip card. It compares today's date, formatted with
     * DateFormats.getDateFormat(), against item.ticker through DateUtil.daysBetween. A result of
     * zero or less selects the card through selectItem. A positive result is treated as an
     * upcoming event: it shows a toast and sets ignoreClick. Any exception, such as a ticker that
     * cannot be parsed, is swallowed. True is always returned, so the long press is consumed and
     * no click follows it.
     */
    private void bindLongClick(final NotificationViewHolder holder, View view, final NotificationItem item){
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    String eventDate = item.ticker;
                    long dateDifference = DateUtil.daysBetween(
                            new SimpleDateFormat(DateFormats.getDateFormat()).format(Calendar.getInstance().getTime()), eventDate);
                    if (dateDifference <= 0) {
                        ignoreClick = false;
                        selectItem(item, holder);
                    } else {
                        ignoreClick = true;
                        Toast.makeText(activity, "Cannot delete upcoming events", Toast.LENGTH_LONG).show();
                    }

                }catch(Exception ee){

                }
                return true;
            }
        });
    }

    /**
     * Click handler shared by the card, the reply button, the body texts and the reply texts. The
     * group argument picks which views to restyle: "Notification" for normal cards, anything else
     * (here "push") for the app's own tip card. Depending on the selection state, a click extends
     * the selection, removes this row from it, or, with nothing selected, performs the item's
     * primary action.
     */
    private void bindClick(final NotificationViewHolder holder, View view, final NotificationItem item, final int pos,
                           final String group){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                            // When ignoreClick is set by a long press on an upcoming event, the
                            // click is dropped with no other effect.
                            if (!ignoreClick) {
                                HomeActivity.shouldResetTimeline = false;
                                // For an unselected row: while any selection exists, a click adds
                                // the row to it; otherwise the click acts on the item.
                                if (selectedEvents.get(String.valueOf(item.count)) == null) {
                                    if(selectedEvents.size() > 0){
                                        if(group.equals("Notification")) {
                                            selectNotification(item, holder);
                                        }else{
                                            selectItem(item,holder);
                                        }
                                    }else {
                                        // The first matching action wins. Default-dialer items
                                        // call the number held in the last child's sortKey. Items
                                        // in the call group, or with a framework action, call back
                                        // through ReplyDialogHelper. The app's own items, and
                                        // items with no stored action other than the default SMS
                                        // app's, open their target. Everything else opens the
                                        // reply dialog. Every branch except opening the target
                                        // saves an ActivityReply record first.
                                        if (item.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                                            new RecordSaver().saveRecord(activity, item.parentId, item.contentTitle, item.name, "ActivityReply");
                                            // An item with no children throws here; the outer
                                            // catch swallows the exception and nothing happens.
                                            ReplyDialogHelper.callNumber(activity, item.children.get(item.children.size() - 1).sortKey);
                                        } else if (item.group.equalsIgnoreCase("call") || item.frameworkAction != null) {
                                            try {
                                                new RecordSaver().saveRecord(activity, item.parentId, item.contentTitle, item.name, "ActivityReply");
                                                ReplyDialogHelper.callBack(activity, item);
                                            } catch (Exception e) {

                                            }
                                        } else {

                                            if (item.name.equalsIgnoreCase(activity.getPackageName()) ||
                                                    (item.action == null && !item.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity)))) {
                                                NotificationLauncher.openNotificationTarget(activity,item);
                                            } else {
                                                // Marks a reply as in progress until the next
                                                // touch-down clears it. The dialog receives the
                                                // pending list's size, this row's position and the
                                                // source string TimeLine.
                                                replying = true;

                                                new RecordSaver().saveRecord(activity, item.parentId, item.contentTitle, item.name, "ActivityReply");
                                                ReplyDialogHelper.showReplyDialog(activity, item, NotificationCache.pendingList.size(), pos, "TimeLine");
                                            }
                                        }
                                    }
                                } else {
                                    // The row was already selected, so it is removed from both
                                    // collections and its unselected look is restored. If the item
                                    // object is not found in selectedItems, remove(-1) throws
                                    // before selectedEvents changes, and the outer catch drops the
                                    // click.
                                    selectedItems.remove(selectedItems.indexOf(item));
                                    selectedEvents.remove(String.valueOf(item.count));
                                    holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorWhite));

                                    // For normal cards: hide the check mark, bring back the reply
                                    // button, keep the action bar hidden, and recolour the text
                                    // from white back to gray.
                                    if (group.equals("Notification")) {
                                        try {

                                            holder.headlineText.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));

                                            actionBar.setVisibility(View.GONE);
                                            holder.selectedIcon.setVisibility(View.GONE);
                                            holder.replyButton.setClickable(true);
                                            holder.replyButton.setVisibility(View.VISIBLE);

                                            // Only views whose class is exactly
                                            // android.widget.TextView are recoloured. The rows
                                            // built in onBindViewHolder use plain TextViews, so
                                            // the divider View and any subclasses are skipped.
                                            // Each messageLayout child is cast to RelativeLayout,
                                            // which holds because bind adds only RelativeLayout
                                            // rows there.
                                            for (int j = 0; j < holder.messageLayout.getChildCount(); j++) {
                                                RelativeLayout relativeLayout = (RelativeLayout) holder.messageLayout.getChildAt(j);
                                                for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                                                    View childView = relativeLayout.getChildAt(i);
                                                    if (childView.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                                                        TextView textView = (TextView) childView;
                                                        textView.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));
                                                    }
                                                }
                                            }

                                            // Text directly inside textLayout turns light gray.
                                            // That includes the headline and the first child's
                                            // date line.
                                            for (int i = 0; i < holder.textLayout.getChildCount(); i++) {
                                                View childView = holder.textLayout.getChildAt(i);
                                                if (childView.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                                                    TextView textView = (TextView) childView;
                                                    textView.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                                                }
                                            }

                                            // holder.dateText points at the date view built for
                                            // the last child in the most recent bind, so only that
                                            // view is recoloured explicitly here.
                                            holder.dateText.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            // For the app's own tip card: hide its check mark and
                                            // restore gray text. Its card colour was already reset
                                            // above.
                                            holder.selectedOneApp.setVisibility(View.GONE);
                                            holder.timeOneAppTip.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                                            holder.detailsOneApp.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                                            holder.tipText.setTextColor(activity.getResources().getColor(R.color.colorLightGray));

                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                    ((HomeActivity) activity).showSelectionActions();
                                }
                                // Nested scrolling was turned off when the first row was selected.
                                // It comes back once the last selected row is removed.
                                if (selectedItems.size() <= 0) {
                                    recyclerView.setNestedScrollingEnabled(true);
                                }
                            }

                }catch(Exception e){
                }
            }
        });
    }

    /**
     * Selects one of the app's own tip cards. The first call for a given item.count records the
     * item in both collections, shows the check mark, hides the action bar, asks HomeActivity to
     * show its selection actions and stops nested scrolling. The recolouring below runs even when
     * the item was already selected, so a repeated long press just repaints the card.
     */
    private void selectItem(NotificationItem item,NotificationViewHolder holder){
        if (selectedEvents.get(String.valueOf(item.count)) == null) {
            selectedEvents.put(String.valueOf(item.count), item.contentTitle);
            selectedItems.add(item);
            holder.selectedOneApp.setVisibility(View.VISIBLE);
            actionBar.setVisibility(View.GONE);
            ((HomeActivity) activity).showSelectionActions();
            recyclerView.setNestedScrollingEnabled(false);
        }
        holder.timeOneAppTip.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        holder.detailsOneApp.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        holder.tipText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Uses the same date test and ignoreClick rule as bindLongClick, but selects through
     * selectNotification for normal cards. Bind attaches it to the card, to each body text and,
     * for one package, to each reply text.
     */
    private void bindNotificationLongClick(final NotificationViewHolder holder, View view, final NotificationItem notificationItem){
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    String eventDate = notificationItem.ticker;
                    long dateDifference = DateUtil.daysBetween(
                            new SimpleDateFormat(DateFormats.getDateFormat()).format(Calendar.getInstance().getTime()), eventDate);
                    if (dateDifference <= 0) {
                        ignoreClick = false;
                        selectNotification(notificationItem, holder);
                    } else {
                        ignoreClick = true;
                        Toast.makeText(activity, "Cannot delete upcoming events", Toast.LENGTH_LONG).show();
                    }

                }catch(Exception ee){

                }
                return true;
            }
        });
    }

    /**
     * Selects a normal card, registering it only if item.count is not yet a key. Whether the
     * selection is new or repeated, every plain TextView in the child rows and in textLayout is
     * painted white and the card takes the primary colour. The reply button is hidden and made
     * unclickable.
     */
    private void selectNotification(NotificationItem item,NotificationViewHolder holder){

        if (selectedEvents.get(String.valueOf(item.count)) == null) {
            selectedEvents.put(String.valueOf(item.count), item.contentTitle);
            selectedItems.add(item);
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.replyButton.setVisibility(View.INVISIBLE);
            holder.replyButton.setClickable(false);
            actionBar.setVisibility(View.GONE);
            ((HomeActivity) activity).showSelectionActions();
            recyclerView.setNestedScrollingEnabled(false);
        }

        for (int j = 0; j < holder.messageLayout.getChildCount(); j++) {
            RelativeLayout relativeLayout = (RelativeLayout) holder.messageLayout.getChildAt(j);
            for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                View view = relativeLayout.getChildAt(i);
                if (view.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                }
            }
        }

        for (int i = 0; i < holder.textLayout.getChildCount(); i++) {
            View view = holder.textLayout.getChildAt(i);
            if (view.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                TextView textView = (TextView) view;
                textView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            }
        }

        // holder.headlineText is the headline built by this holder's latest bind, so the view
        // painted here is the one on screen.
        holder.headlineText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Binds row pos from NotificationCache.tempList according to the holder type that
     * onCreateViewHolder produced. Holders are recycled between rows, so notification cards
     * discard and rebuild all child views on each bind, and every listener is attached again. Any
     * exception from the row's data, such as malformed JSON or a short date string, is printed by
     * the outer catch and leaves the row partly bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int pos) {
        try {

            // The item is read before the type check. For a progress row it is the null element
            // that selected the spinner type.
            final NotificationItem item = NotificationCache.tempList.get(pos);

            if (viewHolder instanceof HeaderViewHolder) {

                final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.headerText.getLayoutParams();
                // Margins are in pixels, not dp, so this 20 px gap varies with screen density.
                layoutParams.setMargins(0, 20, 0, 0);
                holder.headerText.setText(item.contentTitle.trim());

                // The UPCOMING header becomes a tappable card that shows or hides the upcoming
                // calendar events in the list. Any other header shows only its text.
                if(item.contentTitle.trim().equalsIgnoreCase("UPCOMING")){
                    holder.headerText.setVisibility(View.GONE);
                    holder.lineLayout.setVisibility(View.VISIBLE);
                    holder.cardView.setVisibility(View.VISIBLE);
                    // Counts all but the last element of TimeLine.calendarEvents, which matches
                    // how many rows the toggle below inserts.
                    holder.titleText.setText((TimeLine.calendarEvents.size()-1) +" Upcoming Events");

                    try {
                        holder.profileImage.setImageResource(R.mipmap.icon_cal_green);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Toggles ShowUpComing in the ONEAPP preferences (an absent key reads OFF).
                    // Going from OFF to ON inserts calendarEvents 0 through size-2 at the front of
                    // pendingList. Walking backwards while inserting at index 0 keeps their order:
                    // with four events, indexes 2, 1 and 0 are inserted and the list starts 0, 1,
                    // 2. Going from ON to OFF removes the same count from the front, which relies
                    // on those rows still being first.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try{
                                if(item.contentTitle.trim().equalsIgnoreCase("UPCOMING")) {
                                    SharedPreferences prefs = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).edit();
                                    if(prefs.getString("ShowUpComing","OFF").equalsIgnoreCase("ON")){
                                        editor.putString("ShowUpComing","OFF");
                                        editor.apply();
                                        for(int j = 0; j < TimeLine.calendarEvents.size()-1; j++){
                                            NotificationCache.pendingList.remove(0);
                                        }
                                        // This assigns the same list object, so from here on
                                        // tempList and pendingList alias each other and later
                                        // additions to either show in both.
                                        NotificationCache.tempList = NotificationCache.pendingList;
                                        MainListAdapter.this.notifyDataSetChanged();
                                    }else{
                                        editor.putString("ShowUpComing","ON");
                                        editor.apply();
                                        for(int j = TimeLine.calendarEvents.size()-2; j >= 0; j--){
                                            NotificationCache.pendingList.add(0,TimeLine.calendarEvents.get(j));
                                        }
                                        NotificationCache.tempList = NotificationCache.pendingList;
                                        MainListAdapter.this.notifyDataSetChanged();
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                        }
                    });

                }else{
                    holder.headerText.setVisibility(View.VISIBLE);
                    holder.lineLayout.setVisibility(View.GONE);
                    holder.cardView.setVisibility(View.GONE);
                }

                // The same toggle as the card above, attached to the line layout. It is set on
                // every header, but its body only acts for the UPCOMING title.
                holder.lineLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try{
                            if(item.contentTitle.trim().equalsIgnoreCase("UPCOMING")) {
                                SharedPreferences prefs = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).edit();

                                if(prefs.getString("ShowUpComing","OFF").equalsIgnoreCase("ON")){
                                    editor.putString("ShowUpComing","OFF");
                                    editor.apply();
                                    for(int j = 0; j < TimeLine.calendarEvents.size()-1; j++){
                                        NotificationCache.pendingList.remove(0);
                                    }
                                    NotificationCache.tempList = NotificationCache.pendingList;
                                    MainListAdapter.this.notifyDataSetChanged();
                                }else{
                                    editor.putString("ShowUpComing","ON");
                                    editor.apply();
                                    for(int j = TimeLine.calendarEvents.size()-2; j >= 0; j--){
                                        NotificationCache.pendingList.add(0,TimeLine.calendarEvents.get(j));
                                    }
                                    NotificationCache.tempList = NotificationCache.pendingList;
                                    MainListAdapter.this.notifyDataSetChanged();
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                    }
                });


            } else if (viewHolder instanceof ProgressViewHolder) {
                ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
            } else {

                // Search paging fetches the next page when search is active, the trimmed query has
                // at least three characters, no request is in flight, and this row is among the
                // last two. Example: with 40 rows, binding position 38 or 39 triggers a fetch,
                // while position 37 does not.
                if(HomeActivity.searchActive && HomeActivity.searchQuery.trim().length() >= 3 && TimeLine.searchDone && pos >= NotificationCache.tempList.size()-2) {
                    // one page request at a time: the other of the last two rows waits for it
                    TimeLine.searchDone = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // The query runs on a new thread, and only the list change is
                                // posted back to the UI thread, where RecyclerView data must be
                                // changed.
                                pendingItems = new ArrayList<>();
                                final String eventQuery = EventQueries.getEventSearchSql(TimeLine.searchOffset);
                                EventDatabase eventDatabase = new EventDatabase(activity);
                                pendingItems = eventDatabase.queryEvents(eventQuery, false, false);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationCache.tempList.addAll(pendingItems);
                                        // The offset advances by 20 per page. searchDone comes
                                        // back true only when the page had rows, so an empty page
                                        // stops further requests. An exception in the query also
                                        // leaves searchDone false, which stops paging as well.
                                        TimeLine.searchOffset = TimeLine.searchOffset + 20;
                                        MainListAdapter.this.notifyDataSetChanged();
                                        TimeLine.searchDone = pendingItems.size() > 0;
                                        if(pendingItems.size() <= 0){
                                            TimeLine.searchDone = false;
                                        }
                                    }
                                });
                            } catch (Exception ie) {
                                Log.e(tag, "onSearch : " + ie.toString());
                            }
                        }
                    }).start();
                }

                // Items from the app's own package get the compact tip layout; everything else
                // gets the full card.
                final NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
                if (item.name.equalsIgnoreCase(activity.getPackageName())) {
                    holder.oneAppLayout.setVisibility(View.VISIBLE);
                    holder.mainLayout.setVisibility(View.GONE);
                    // The app's own items carry JSON in summaryText with "message" and "video_id"
                    // keys; a missing key throws and aborts the bind. The time shows the second
                    // and third space-separated words of contentText, so "A B C" shows "B C".
                    // Fewer than three words throws.
                    JSONObject jsonObject = new JSONObject(item.summaryText);
                    holder.detailsOneApp.setText(jsonObject.getString("message"));
                    holder.timeOneAppTip.setText(item.contentText.split(" ")[1] + " " +item.contentText.split(" ")[2]);
                    String previewKey = jsonObject.getString("video_id");
                    // A non-empty video_id loads a thumbnail with Picasso from the URL that
                    // UrlBuilder gives; an empty one hides the image.
                    if(!previewKey.equals("")) {
                        Picasso.with(activity).load(UrlBuilder.getThumbnailUrl(previewKey)).into(holder.largeImageOneApp);
                        holder.largeImageOneApp.setVisibility(View.VISIBLE);
                    }else{
                        holder.largeImageOneApp.setVisibility(View.GONE);
                    }
                    // The selection look is reapplied from selectedEvents because the recycled
                    // holder may still show another row's state.
                    if(selectedEvents.get(String.valueOf(item.count)) != null){
                        holder.selectedOneApp.setVisibility(View.VISIBLE);
                        holder.timeOneAppTip.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                        holder.detailsOneApp.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                        holder.tipText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    }else{
                        holder.selectedOneApp.setVisibility(View.GONE);
                        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                        holder.timeOneAppTip.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                        holder.detailsOneApp.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));
                        holder.tipText.setTextColor(activity.getResources().getColor(R.color.colorDarkGray));
                    }
                    // Passing group "push" makes a deselecting click restore the tip-card views
                    // rather than the normal-card views.
                    bindClick(holder,holder.oneAppLayout,item,pos,"push");
                    bindTouchListener(holder.oneAppLayout,item);
                    bindLongClick(holder,holder.oneAppLayout,item);

                    final SharedPreferences prefs = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = prefs.edit();
                    // A one-time first-view tip, shown 1600 ms after the bind. The flag is written
                    // before the post, so later binds skip it. Unlike the card path further down,
                    // which uses the same flag, this path neither checks nor sets introShowing.
                    boolean notShownYet = prefs.getBoolean("ONE_FIRST_TIME", true);

                    if(notShownYet && ((HomeActivity) activity).isTimelineTab() && ((HomeActivity) activity).isActivityResumed()){
                        editor.putBoolean("ONE_FIRST_TIME", false);
                        editor.apply();
                        editor.commit();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSpotlight(holder.oneAppLayout, "one_tip_intro", LocalizedText.getText("MessageViewHeading"), LocalizedText.getText("MessageViewText"));
                            }
                        }, 1600);
                    }

                }else {
                    holder.oneAppLayout.setVisibility(View.GONE);
                    holder.mainLayout.setVisibility(View.VISIBLE);
                    holder.selectedIcon.setVisibility(View.GONE);

                    // contentTitle is overwritten in the cached item, so each later bind of the
                    // same item parses the already-extracted name again.
                    if(item.name.equalsIgnoreCase("com.facebook.katana")){
                        item.contentTitle = TextParser.extractSenderName(item.contentTitle);
                    }

                    // Both containers are emptied because the holder may still carry child rows
                    // from another item. headlineText is then replaced with a new view on each
                    // bind.
                    holder.textLayout.removeAllViews();
                    holder.messageLayout.removeAllViews();
                    holder.headlineText = new TextView(activity);
                    holder.headlineText.setSingleLine(true);
                    holder.headlineText.setEllipsize(TextUtils.TruncateAt.END);
                    holder.headlineText.setLines(1);
                    holder.headlineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    String headline = item.contentTitle;

                    // A "~" anywhere in the title is stripped. Only a title exactly equal to "-2"
                    // becomes Private Number.
                    if (headline.contains("~")) {
                        headline = headline.replace("~", "");
                    } else if (headline.equals("-2")) {
                        headline = "Private Number";
                    }
                    DebugLog.log("Package Name:"+item.name + " Event Headline:"+headline,activity);
                    // Calendar items show plain text. All other items highlight matches of
                    // HomeActivity.searchQuery through SearchHighlighter.
                    if(item.name.equalsIgnoreCase("com.google.android.calendar") || item.name.equalsIgnoreCase("com.android.calendar")){
                        holder.headlineText.setText(headline);
                    }else{
                        SearchHighlighter.setHighlightedText(headline.trim(), HomeActivity.searchQuery, holder.headlineText);
                    }

                    holder.textLayout.addView(holder.headlineText);
                    // The layout params exist only after addView, which is why the headline is
                    // added before they are read. The cast holds because textLayout is a
                    // LinearLayout.
                    LinearLayout.LayoutParams headlineParams = (LinearLayout.LayoutParams)
                            holder.headlineText.getLayoutParams();
                    // A birthday value of "S" right-aligns the headline with no margin. Any other
                    // value aligns it left and keeps 80 px free on the right.
                    if (item.birthday.equals("S")) {
                        headlineParams.setMargins(0, 0, 0, 0);
                        holder.headlineText.setGravity(Gravity.RIGHT);
                    } else {
                        headlineParams.setMargins(0, 0, 80, 0);
                        holder.headlineText.setGravity(Gravity.LEFT);
                    }

                    holder.headlineText.setLayoutParams(headlineParams);

                    // Actions are cached under the concatenation contentTitle + name + group, read
                    // after the title rewrite above. A framework action wins, and then the plain
                    // action is not copied. bindClick and the reply-button icon both depend on
                    // which one is set.
                    if (NotificationCache.frameworkActionCache.containsKey(item.contentTitle + item.name + item.group)) {
                        item.frameworkAction = NotificationCache.frameworkActionCache.get(item.contentTitle + item.name + item.group);
                    } else if (NotificationCache.actionCache.containsKey(item.contentTitle + item.name + item.group)) {
                        item.action = NotificationCache.actionCache.get(item.contentTitle + item.name + item.group);
                    }

                    // Each child becomes one RelativeLayout row in messageLayout. The holder's
                    // dateText, dateLabel and bodyText fields are pointed at new views on each
                    // pass, so after the loop they refer to the last child's views.
                    for (int i = 0; i < item.children.size(); i++) {
                        final NotificationItem child = item.children.get(i);
                        holder.dateText = new TextView(activity);
                        holder.dateLabel = new TextView(activity);
                        holder.bodyText = new TextView(activity);
                        RelativeLayout childRow = new RelativeLayout(activity);

                        TextView replyBody = new TextView(activity);
                        ImageView replyIcon = new ImageView(activity);
                        RelativeLayout.LayoutParams dateLabelParams, textViewParams = null;
                        RelativeLayout.LayoutParams bodyTextParams = null;
                        RelativeLayout.LayoutParams replyTextViewParams = null;
                        RelativeLayout.LayoutParams replyImageViewParams = null;
                        RelativeLayout.LayoutParams layoutViewParams = null;
                        RelativeLayout.LayoutParams dividerParams = null;

                        holder.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        holder.dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        replyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        holder.dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                        // View ids come from a separate range per role: dateLabel 10+i, dateText
                        // 100+i, bodyText 200+i, reply icon 300+i, reply text 500+i. This lets
                        // RelativeLayout rules reference siblings. The ranges stay distinct only
                        // while a card has fewer than 90 children.
                        holder.dateText.setId(100 + i);
                        holder.dateText.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                        textViewParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // These params are used only when the first child's date view is added to
                        // textLayout further down.
                        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        textViewParams.rightMargin = 50;

                        holder.dateLabel.setId(10 + i);
                        holder.dateLabel.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                        dateLabelParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        dateLabelParams.addRule(RelativeLayout.BELOW, holder.dateText.getId());
                        dateLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                        holder.bodyText.setEllipsize(TextUtils.TruncateAt.END);
                        holder.bodyText.setId(200 + i);
                        bodyTextParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        bodyTextParams.rightMargin = 20;
                        // Children marked "S" keep their date label's space but hide the label, so
                        // the body still lines up.
                        if (child.birthday.equals("S")) {
                            holder.dateLabel.setVisibility(View.INVISIBLE);
                        } else {
                            holder.dateLabel.setVisibility(View.VISIBLE);
                        }

                        dateLabelParams.rightMargin = 20;

                        // The line limit for the body comes from AppSettings.linesMap, which holds
                        // a count per package. A value of -1, or the one package named here, means
                        // unlimited multi-line text. An unlisted package or an empty map also gets
                        // multi-line text. A value that is not an integer throws and ends the
                        // bind.
                        if(AppSettings.linesMap.size() > 0){
                            if (AppSettings.linesMap.containsKey(item.name)) {
                                final int maxLines = Integer.parseInt(AppSettings.linesMap.get(item.name));
                                if(maxLines == -1 || item.name.equalsIgnoreCase("com.viber.voip")){
                                    holder.bodyText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                                }else{
                                    holder.bodyText.setMaxLines(maxLines);
                                }
                            }else{
                                holder.bodyText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                            }
                        }else{
                            holder.bodyText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                        }

                        String eventText = child.summaryText;

                        // Children from the app's own package store JSON, so the message is taken
                        // from it. A placeholder preview bitmap is cached under the parent's
                        // count, so the image step below treats the card as having a preview.
                        if(child.name.equalsIgnoreCase(activity.getPackageName())){
                            eventText = (new JSONObject(child.summaryText)).getString("message");

                            if (!NotificationCache.bitmapCache.containsKey(String.valueOf(item.count)))
                                NotificationCache.bitmapCache.put(String.valueOf(item.count),
                                        BitmapFactory.decodeResource(activity.getResources(), R.drawable.video_preview));

                        }

                        DebugLog.log("Sub Item Package Name:"+item.name + " Event Text:"+eventText,activity);
                        if(item.name.equalsIgnoreCase("com.google.android.calendar") ||
                                item.name.equalsIgnoreCase("com.android.calendar")){
                            holder.bodyText.setText(eventText.trim());
                        }else {
                            SearchHighlighter.setHighlightedText(eventText.trim(), HomeActivity.searchQuery, holder.bodyText);
                        }

                        // The date source is reformatDateTime(child.sender) for "S" children and
                        // child.contentText for the rest, split on spaces.
                        String[] dateText;
                        if (child.birthday.equals("S")) {
                            String eventTime = DateFormats.reformatDateTime(child.sender);
                            dateText = eventTime.split(" ");
                        } else {
                            dateText = child.contentText.split(" ");
                        }

                        String dateTime = "";

                        // Outside the "calender" group, the label shows the second and third words
                        // and the date text shows the first: for "A B C" the label is "B C" and
                        // the date is "A". In that group, the date badge shows the last two
                        // characters of item.ticker and the full string becomes the date text. A
                        // ticker shorter than two characters throws.
                        if (item.children.size() > 0 && !item.group.equalsIgnoreCase("calender")) {
                            holder.dateLabel.setText(dateText[1].trim() + " " + dateText[2]);
                            childRow.addView(holder.dateLabel, dateLabelParams);
                            bodyTextParams.addRule(RelativeLayout.RIGHT_OF, holder.dateLabel.getId());
                            bodyTextParams.addRule(RelativeLayout.BELOW, holder.dateText.getId());
                            holder.dateCal.setVisibility(View.GONE);
                            dateTime = dateText[0];
                        } else {
                            bodyTextParams.addRule(RelativeLayout.RIGHT_OF, holder.dateLabel.getId());
                            bodyTextParams.addRule(RelativeLayout.BELOW, holder.dateText.getId());
                            holder.dateCal.setVisibility(View.VISIBLE);
                            holder.dateCal.setText(item.ticker.substring(item.ticker.length() - 2, item.ticker.length()));
                            if (child.birthday.equals("S")) {
                                dateTime = DateFormats.reformatDateTime(child.sender);
                            } else {
                                dateTime = child.contentText;
                            }
                        }

                        // Calendar items reformat the time with the device's date format setting,
                        // falling back to the locale's medium date format when that setting is
                        // empty. The source must match yyyy-MM-dd HH:mm:ss, or parse throws and
                        // ends the bind.
                        if(item.name.equalsIgnoreCase("com.google.android.calendar") ||
                                item.name.equalsIgnoreCase("com.android.calendar")){
                            String strTimeFormat = Settings.System.getString(activity.getContentResolver(), Settings.System.DATE_FORMAT);
                            DateFormat simpleDateFormat;
                            if(TextUtils.isEmpty(strTimeFormat)){
                                simpleDateFormat = android.text.format.DateFormat.getMediumDateFormat(activity.getApplicationContext());
                            }else{
                                simpleDateFormat = new SimpleDateFormat(strTimeFormat, Locale.ENGLISH);
                            }

                            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                            Date d = sourceFormat.parse(dateTime);
                            String date = simpleDateFormat.format(d);
                            String time = timeFormat.format(d);

                            Calendar now = Calendar.getInstance();
                            Date today = now.getTime();
                            now.add(Calendar.DAY_OF_YEAR, 1);
                            Date tomorrow = now.getTime();

                            String todayTime = simpleDateFormat.format(today);
                            String tomorrowTime = simpleDateFormat.format(tomorrow);
                            String calendarDate = "";

                            // Today and tomorrow are recognised by comparing formatted strings, so
                            // the match works at the precision of the display format: any time on
                            // today's date gets the today label. The result is the label, the
                            // date, then " at " and the time.
                            if (todayTime.equals(date)) {
                                calendarDate = LocalizedText.getText("TodayLabel")+" "+date + " at " + time;
                            }else if(tomorrowTime.equals(date)){
                                calendarDate = LocalizedText.getText("TomorrowLabel") +" "+date + " at " + time;
                            }else{
                                calendarDate = date + " at " + time;
                            }

                            holder.dateText.setText(calendarDate);
                        }else {
                            holder.dateText.setText(dateTime.trim());
                        }

                        // A child's own large icon replaces the profile image. The item-level icon
                        // step after the loop may overwrite it again.
                        if (child.largeIcon != null) {
                            holder.profileImage.setImageBitmap(child.largeIcon);
                        }
                        // For every package except the one compared here, the shared reply button
                        // serves the whole card and textLayout is placed to its left. These are
                        // the view's existing params, so rules added here persist across binds.
                        if (!item.name.equals("com.google.android.gm")) {

                            if(!item.name.equalsIgnoreCase("com.google.android.calendar") &&
                                    !item.name.equalsIgnoreCase("com.android.calendar")){
                                // This may schedule the reply or open-app tip, and it runs once
                                // for each child row bound.
                                showReplyIntro(holder.replyButton,holder.profileImage);
                            }

                            holder.replyButton.setVisibility(View.VISIBLE);
                            replyTextViewParams = (RelativeLayout.LayoutParams) holder.textLayout.getLayoutParams();
                            replyTextViewParams.addRule(RelativeLayout.LEFT_OF, holder.replyButton.getId());
                            replyTextViewParams.leftMargin = 15;
                            replyTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            holder.textLayout.setLayoutParams(replyTextViewParams);
                        } else {

                            // For the package compared above, each child gets its own reply icon,
                            // which opens the reply dialog for that child. The child's website
                            // text is shown as a separate linkified reply line.
                            replyIcon.setId(i + 300);
                            replyIcon.setImageResource(R.mipmap.ic_replay_black);
                            replyIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        ReplyDialogHelper.showReplyDialog(activity, child, NotificationCache.pendingList.size(), pos, "TimeLine");
                                }
                            });

                            replyImageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            replyImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            replyImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            replyImageViewParams.rightMargin = 10;
                            textViewParams.addRule(RelativeLayout.RIGHT_OF, replyIcon.getId());

                            try {
                                // An empty website string adds no reply line. When there is one,
                                // its line limit follows the same linesMap rule as the body text.
                                if (!child.website.equalsIgnoreCase("")) {
                                    if (AppSettings.linesMap.size() > 0) {
                                        if (AppSettings.linesMap.containsKey(item.name)) {
                                            final int maxLines = Integer.parseInt(AppSettings.linesMap.get(item.name));
                                            if (maxLines == -1 || item.name.equalsIgnoreCase("com.viber.voip")) {
                                                replyBody.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                                            } else {
                                                replyBody.setMaxLines(maxLines);
                                            }
                                        } else {
                                            replyBody.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                                        }
                                    } else {
                                        replyBody.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                                    }

                                    replyBody.setEllipsize(TextUtils.TruncateAt.END);
                                    replyBody.setId(i + 500);
                                    replyBody.setText(child.website.trim());
                                    replyTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    replyTextViewParams.addRule(RelativeLayout.BELOW, holder.bodyText.getId());
                                    replyTextViewParams.addRule(RelativeLayout.LEFT_OF, replyIcon.getId());

                                    bodyTextParams.addRule(RelativeLayout.LEFT_OF, replyIcon.getId());

                                    replyTextViewParams.addRule(RelativeLayout.RIGHT_OF, holder.dateLabel.getId());

                                    // For "S" children only the reply line shows, right-aligned,
                                    // and the body text is hidden.
                                    if (child.birthday.equals("S")) {
                                        replyBody.setGravity(Gravity.RIGHT);
                                        replyTextViewParams.leftMargin = 10;
                                        holder.bodyText.setVisibility(View.GONE);
                                    } else {
                                        replyTextViewParams.rightMargin = 10;
                                        replyBody.setGravity(Gravity.LEFT);
                                        holder.bodyText.setVisibility(View.VISIBLE);
                                    }
                                    childRow.addView(replyBody, replyTextViewParams);
                                    Linkify.addLinks(replyBody, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            bindClick(holder,replyBody,item,pos,"Notification");
                            bindNotificationLongClick(holder,replyBody,item);
                            bindTouchListener(replyBody,item);

                            // For children not marked "S", the first uses the card's reply button
                            // and later ones show their own icon at the row's right edge. "S"
                            // children get neither.
                            if (!child.birthday.equals("S")) {

                                if (i == 0) {
                                    holder.replyButton.setVisibility(View.VISIBLE);

                                    if(!item.name.equalsIgnoreCase("com.google.android.calendar") &&
                                            !item.name.equalsIgnoreCase("com.android.calendar")){
                                        showReplyIntro(holder.replyButton,holder.profileImage);
                                    }
                                } else {
                                    childRow.addView(replyIcon, replyImageViewParams);
                                }
                            }
                            // textLayout is given fresh params placed to the right of the profile
                            // image, replacing the params from the layout file.
                            layoutViewParams =
                                    new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutViewParams.addRule(RelativeLayout.RIGHT_OF, holder.profileImage.getId());
                            layoutViewParams.leftMargin = 15;

                            holder.textLayout.setLayoutParams(layoutViewParams);
                        }

                        // Only the first child's date is added, into textLayout above the child
                        // rows, so it serves as the card's date line.
                        if (i == 0) {
                            holder.textLayout.addView(holder.dateText, textViewParams);
                        }

                        if (child.birthday.equals("S")) {
                            holder.bodyText.setGravity(Gravity.RIGHT);
                        } else {
                            holder.bodyText.setGravity(Gravity.LEFT);
                        }

                        // The image is chosen in this order. First, a bitmap cached under the
                        // item's count; the app's own cards show a Picasso thumbnail instead, or
                        // hide it when video_id is empty. Otherwise, a photo icon cached under the
                        // child's count when the summary is one of the two photo markers.
                        // Otherwise, for the package named here, the latest image is fetched and
                        // cached. Any exception hides the image.
                        try {
                            if (NotificationCache.bitmapCache.containsKey(String.valueOf(item.count))) {

                                DisplayMetrics metrics = new DisplayMetrics();
                                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                holder.largeImage.setScaleType(ImageView.ScaleType.FIT_XY);

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.largeImage.getLayoutParams();

                                if(item.name.equalsIgnoreCase(activity.getPackageName())){

                                    JSONObject jsonObject = new JSONObject(child.summaryText);

                                    String previewKey = jsonObject.getString("video_id");
                                    if(!previewKey.equals("")) {
                                        Picasso.with(activity).load(UrlBuilder.getThumbnailUrl(previewKey)).into(holder.largeImage);
                                    }else{
                                        holder.largeImage.setVisibility(View.GONE);
                                    }

                                }else {
                                    holder.largeImage.setImageBitmap(NotificationCache.bitmapCache.get(String.valueOf(item.count)));
                                }
                                holder.largeImage.setLayoutParams(layoutParams);
                                holder.largeImage.setVisibility(View.VISIBLE);
                            }
                            else {
                                holder.largeImage.setVisibility(View.GONE);
                                if(NotificationCache.iconCache.containsKey(String.valueOf(child.count)) && (child.summaryText.equals("📷 Photo") || child.summaryText.equals("\uD83D\uDCF7 Photo"))) {
                                    holder.largeImage.setImageBitmap(NotificationCache.iconCache.get(String.valueOf(child.count)));
                                    holder.largeImage.setVisibility(View.VISIBLE);
                                }
                                else if(child.name.equals("com.whatsapp") && (child.summaryText.equals("📷 Photo") || child.summaryText.equals("\uD83D\uDCF7 Photo"))){
                                    // The time elapsed since item.contentText, parsed as
                                    // dd-MMM-yyyy hh:mm a, is split into days, hours, minutes and
                                    // seconds of the remainder.
                                    String date = item.contentText;

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
                                    Date d = dateFormat.parse(date);
                                    Date c = new Date();

                                    long diff = c.getTime() - d.getTime();
                                    long minuteMillis = 60L * 1000L;
                                    long hourMillis = 60L * minuteMillis;
                                    long dayMillis = 24L * hourMillis;
                                    long days = diff / dayMillis;
                                    long hours = diff % dayMillis / hourMillis;
                                    // minute part of the elapsed time, not the total minutes
                                    long minutes = diff % dayMillis % hourMillis / minuteMillis;
                                    long seconds = diff % dayMillis % hourMillis % minuteMillis / 1000L;

                                    Bitmap bmp = null;

                                    // The fetch happens only within two minutes of the timestamp.
                                    // 90,000 ms gives days 0, hours 0, minutes 1 and fetches;
                                    // three hours gives hours 3 and skips. A fetched image is
                                    // cached by the child's count, so later binds take the cached
                                    // photo branch above.
                                    if (days == 0 && hours == 0 && minutes < 2){
                                        bmp =  WhatsAppImages.getLatestImage(child.rawData);
                                        if(bmp != null){
                                            NotificationCache.iconCache.put(String.valueOf(child.count),bmp);
                                            holder.largeImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                            holder.largeImage.setImageBitmap(bmp);
                                            holder.largeImage.setVisibility(View.VISIBLE);
                                        }
                                    }


                                }
                            }
                        } catch (Exception ee) {
                            holder.largeImage.setVisibility(View.GONE);
                        }

                        // A 1 px divider goes between children but not after the last one. It sits
                        // below the reply line for the package compared above, and below the body
                        // text otherwise.
                        if (i + 1 < item.children.size()) {

                            View view = new View(activity);
                            dividerParams =
                                    new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                            view.setBackgroundColor(activity.getResources().getColor(R.color.colorLightGray));
                            dividerParams.setMargins(0, 10, 20, 10);

                            if (item.name.equals("com.google.android.gm")) {
                                dividerParams.addRule(RelativeLayout.BELOW, replyBody.getId());
                            } else {
                                dividerParams.addRule(RelativeLayout.BELOW, holder.bodyText.getId());
                            }
                            dividerParams.addRule(RelativeLayout.RIGHT_OF, holder.dateLabel.getId());

                            childRow.addView(view, dividerParams);
                        }

                        // The body text gets the same click, long-press and touch handling as the
                        // card, so tapping a message acts on the whole item.
                        bindClick(holder,holder.bodyText,item,pos,"Notification");
                        bindNotificationLongClick(holder,holder.bodyText,item);
                        bindTouchListener(holder.bodyText,item);

                        // The body is added to the row last; its RIGHT_OF and BELOW rules were set
                        // above.
                        childRow.addView(holder.bodyText, bodyTextParams);

                        holder.messageLayout.addView(childRow);
                        Linkify.addLinks(holder.bodyText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                    }


                    // The reply count area shows only when a card groups more than one child.
                    if (item.children.size() > 1) {
                        holder.replyLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyLayout.setVisibility(View.GONE);
                    }

                    // The call icon is used for items with a framework action, except from the two
                    // packages excluded here, and for all default-dialer items. Every other item
                    // gets the reply icon.
                    if ((item.frameworkAction != null && !item.name.equalsIgnoreCase("com.google.android.talk") &&
                            !item.name.equalsIgnoreCase("com.linkedin.android")) || item.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                        holder.replyButton.setImageResource(R.mipmap.ic_call_black);
                    } else {
                        holder.replyButton.setImageResource(R.mipmap.ic_replay_black);
                    }

                    holder.calIcon.setVisibility(View.GONE);
                    // When the item has an icon and is outside the "calender" group, the icon
                    // fills the profile image and the app's application icon shows as a badge.
                    // Otherwise the badge is hidden: calendar packages show the calendar icon and
                    // leave the profile invisible but still taking space, and other packages show
                    // their app icon as the profile. getApplicationIcon throws for a package that
                    // is not installed; the exception is printed and the views keep their earlier
                    // state.
                    if (item.largeIcon != null && !item.group.equalsIgnoreCase("calender")) {
                        holder.profileImage.setImageBitmap(item.largeIcon);
                        try {

                            holder.profileImage.setVisibility(View.VISIBLE);
                            holder.appIcon.setVisibility(View.VISIBLE);
                            Drawable icon = activity.getPackageManager().getApplicationIcon(item.name);

                            holder.appIcon.setImageDrawable(icon);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        holder.appIcon.setVisibility(View.GONE);

                        try {

                            if(item.name.equalsIgnoreCase("com.google.android.calendar") ||
                                    item.name.equalsIgnoreCase("com.android.calendar")){
                                holder.calIcon.setImageResource(R.mipmap.icon_cal_green_empty);
                                holder.calIcon.setVisibility(View.VISIBLE);
                                holder.profileImage.setVisibility(View.INVISIBLE);
                            }else {

                                Drawable icon = activity.getPackageManager().getApplicationIcon(item.name);
                                holder.profileImage.setImageDrawable(icon);
                                holder.profileImage.setVisibility(View.VISIBLE);
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Tapping the badge or the profile image opens the item's target directly,
                    // even while rows are selected.
                    holder.appIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HomeActivity.shouldResetTimeline = false;
                            NotificationLauncher.openNotificationTarget(activity, item);
                        }
                    });

                    holder.profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HomeActivity.shouldResetTimeline = false;
                            NotificationLauncher.openNotificationTarget(activity,item);
                        }
                    });

                    // The selection is reapplied for this row on the freshly built views.
                    // Unselected rows need only the card and icons reset, because their text views
                    // were just created with default colours.
                    if(selectedEvents.get(String.valueOf(item.count)) != null){
                        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                        holder.replyButton.setVisibility(View.INVISIBLE);
                        for (int i = 0; i < holder.textLayout.getChildCount(); i++) {
                            View view = holder.textLayout.getChildAt(i);
                            if (view.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                                TextView textView = (TextView) view;
                                textView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                            }
                        }
                        for (int j = 0; j < holder.messageLayout.getChildCount(); j++) {
                            RelativeLayout relativeLayout = (RelativeLayout) holder.messageLayout.getChildAt(j);
                            for (int i = 0; i < relativeLayout.getChildCount(); i++) {
                                View view = relativeLayout.getChildAt(i);
                                if (view.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                                    TextView textView = (TextView) view;
                                    textView.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                                }
                            }
                        }

                        holder.headlineText.setTextColor(activity.getResources().getColor(R.color.colorWhite));
                        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    }else{
                        holder.replyButton.setVisibility(View.VISIBLE);
                        holder.selectedIcon.setVisibility(View.GONE);
                        holder.cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                    }

                    // The reply button shares the card's click handler, so while a selection is
                    // active it toggles selection instead of replying.
                    bindClick(holder,holder.replyButton,item,pos,"Notification");
                    bindClick(holder,holder.cardView,item,pos,"Notification");
                    bindNotificationLongClick(holder,holder.cardView,item);
                    bindTouchListener(holder.cardView,item);

                    // A first-view tip on the card once the list has more than four rows. It
                    // shares ONE_FIRST_TIME with the tip-card path above, so whichever path runs
                    // first consumes the flag and the other never shows.
                    if (NotificationCache.tempList.size() > 4) {
                        final SharedPreferences prefs = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();
                        boolean notShownYet = prefs.getBoolean("ONE_FIRST_TIME", true);
                        if (notShownYet && ((HomeActivity) activity).isTimelineTab() && ((HomeActivity) activity).isActivityResumed() && !introShowing) {
                            introShowing = true;
                            editor.putBoolean("ONE_FIRST_TIME", false);
                            editor.apply();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showSpotlight(holder.mainLayout, "one_tip_intro", LocalizedText.getText("MessageViewHeading"), LocalizedText.getText("MessageViewText"));
                                }

                            }, 600);
                        }
                    }

                    // A hold-down tip once the list has more than 19 rows, for non-calendar cards
                    // while search is not active. It needs ONE_IS_SHOWN_SEARCH_INTRO to read
                    // false; an absent key reads true and holds it back. ONE_HOLD_DOWN_CARD is
                    // cleared before the post, so the tip is offered once.
                    if (NotificationCache.tempList.size() > 19) {
                        final SharedPreferences prefs = activity.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();

                        if(!item.name.equalsIgnoreCase("com.google.android.calendar") &&
                                !item.name.equalsIgnoreCase("com.android.calendar")) {

                            boolean searchIntroShown = prefs.getBoolean("ONE_IS_SHOWN_SEARCH_INTRO", true);
                            if (!HomeActivity.searchActive && !searchIntroShown) {
                                boolean notShownYet = prefs.getBoolean("ONE_HOLD_DOWN_CARD", true);
                                if (notShownYet && ((HomeActivity) activity).isTimelineTab() && ((HomeActivity) activity).isActivityResumed() && !introShowing &&
                                        ((spotlightView == null) || !spotlightView.isShown())) {
                                    introShowing = true;
                                    editor.putBoolean("ONE_HOLD_DOWN_CARD", false);
                                    editor.apply();
                                    editor.commit();
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showSpotlight(holder.mainLayout, "one_hold_down_intro", LocalizedText.getText("SelectMessageHeading"), LocalizedText.getText("SelectMessageText"));
                                        }

                                    }, 600);
                                }
                            }
                        }
                    }

                }


            }
        } catch (Exception nnfe) {
            nnfe.printStackTrace();
        }
    }

    /**
     * Reports the size of NotificationCache.tempList. A null or empty list is replaced with a new
     * empty ArrayList; replacing an empty list that was aliased to pendingList separates the two.
     */
    @Override
    public int getItemCount() {
        try {
            if(NotificationCache.tempList == null || NotificationCache.tempList.size() <= 0){
                NotificationCache.tempList = new ArrayList<>();
            }
            return NotificationCache.tempList.size();
        } catch (Exception ie) {
            return 0;
        }
    }

    /**
     * Returns the type codes that onCreateViewHolder uses: a null element marks the loading row
     * (2), an item with read set is a section header (0), and anything else is a notification card
     * (1). A position outside the list throws; the exception is printed and the row is treated as
     * a card.
     */
    @Override
    public int getItemViewType(int position) {
        try{
            final NotificationItem item = NotificationCache.tempList.get(position);
            if(item == null){
                return 2;
            }else if(item.read){
                return 0;
            }else{
                return 1;
            }
        }catch(Exception ee){
            ee.printStackTrace();
            return 1;
        }
    }

    /**
     * Sets the callback whose onCompleted runs when scrolling nears the end of the list.
     */
    public void setLoadMoreListener(ActionCallback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Must be called after each load finishes; until then the scroll listener makes no further
     * requests.
     */
    public void resetLoading(){
        loadingMore = false;
    }

    /**
     * Callback types for NotificationViewHolder's forwarding listeners below.
     */
    public interface ItemTouchListener {
        boolean onItemTouch(View view, MotionEvent event);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(View view);
    }

    public interface ItemClickListener {
        void onItemClick(View view);
    }

    /**
     * The spinner row. The root of the progress_item layout must itself be a ProgressBar, because
     * the constructor casts itemView. A failed cast surfaces in onCreateViewHolder's catch, which
     * then returns null.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        protected ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView;
        }
    }

    /**
     * Holds the fixed views of list_item_notification. headlineText, dateText, bodyText and
     * dateLabel are not looked up here; onBindViewHolder creates them, so they refer to the views
     * from the latest bind. The holder also listens for clicks, long presses and touches on its
     * root and forwards them to optional listeners.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener,View.OnTouchListener{

        private ItemClickListener clickListener;
        private ItemLongClickListener longClickListener;
        private ItemTouchListener touchListener;
        RelativeLayout mainLayout;
        TextView headlineText, dateText, bodyText, dateLabel;
        protected CircleImageView profileImage;
        ImageView replyButton,selectedIcon;
        protected CircleImageView appIcon;
        ImageView largeImage;
        LinearLayout textLayout, messageLayout, replyLayout;
        private CardView cardView;
        TextView dateCal;
        ImageView calIcon;
        RelativeLayout oneAppLayout;
        TextView timeOneAppTip;
        TextView detailsOneApp;
        ImageView largeImageOneApp;
        ImageView selectedOneApp;
        TextView tipText;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            // Each lookup's cast assumes the view type in the layout. A mismatch throws, is
            // printed, and leaves the remaining fields null.
            try {
                //Root Layout
                mainLayout = (RelativeLayout) itemView.findViewById(R.id.main);

                //Reply Layout Profile Image
                profileImage = (CircleImageView) itemView.findViewById(R.id.img_profile);

                //Reply Icon
                replyButton = (ImageView) itemView.findViewById(R.id.img_replay);

                selectedIcon = (ImageView) itemView.findViewById(R.id.img_selected);

                //Reply Layout App Icon
                appIcon = (CircleImageView) itemView.findViewById(R.id.img_app);

                //Text Layout Image
                largeImage = (ImageView) itemView.findViewById(R.id.large_image);

                //Sub items Layout
                textLayout = (LinearLayout) itemView.findViewById(R.id.text_layout);

                //Replies Layout
                messageLayout = (LinearLayout) itemView.findViewById(R.id.message_layout);

                //Total Number of Replies
                replyLayout = (LinearLayout) itemView.findViewById(R.id.reply_layout);

                cardView = (CardView) itemView.findViewById(R.id.card_view);

                dateCal = (TextView) itemView.findViewById(R.id.date_cal);

                calIcon = (ImageView) itemView.findViewById(R.id.img_cal_icon);

                TextView replyText = (TextView) itemView.findViewById(R.id.txt_reply);

                LocalizedText.setTextViewText(replyText, "ReplyLabel");
                // These listeners are registered on the root view only; the adapter attaches its
                // own handlers to child views such as the card.
                itemView.setOnClickListener(this);
                itemView.setOnTouchListener(this);
                itemView.setOnLongClickListener(this);

                oneAppLayout = (RelativeLayout) itemView.findViewById(R.id.onePush);

                timeOneAppTip = (TextView) itemView.findViewById(R.id.time_oneAppTip);

                detailsOneApp = (TextView) itemView.findViewById(R.id.details_oneApp);

                largeImageOneApp = (ImageView) itemView.findViewById(R.id.large_imageOneApp);

                selectedOneApp = (ImageView) itemView.findViewById(R.id.img_selectedOneApp);

                tipText = (TextView) itemView.findViewById(R.id.txt_oneTip);


            } catch (Exception ie) {
                ie.printStackTrace();
            }

        }

        @Override
        public void onClick(View view) {
            if(view != null && clickListener != null){
                clickListener.onItemClick(view);
            }

        }

        /**
         * Returns true even with no listener, so a long press on the root is always consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            if(longClickListener != null)
                longClickListener.onItemLongClick(view);
            return true;
        }

        /**
         * Returns false so that touches on the root continue on to its click and long-click
         * handling. Listener failures are printed and ignored.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            try{
                if(touchListener != null)
                    touchListener.onItemTouch(view, motionEvent);
            }catch(Exception e){
                e.printStackTrace();
            }
            return false;
        }

    }

    /**
     * Inner (non-static) holder for section headers. It keeps the header text for ordinary
     * sections, plus the line, title, icon and card used by the UPCOMING toggle.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;
        RelativeLayout lineLayout;
        TextView titleText;
        ImageView profileImage;
        CardView cardView;
        HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.txtHeader);
            lineLayout = (RelativeLayout) itemView.findViewById(R.id.line);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            profileImage = (ImageView) itemView.findViewById(R.id.img_profile);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }



}
