/*
 * Binds an expandable list of conversations: each group is an AppItem taken by position from
 * NotificationCache.eventList, and each child is one of that group's events, drawn as a card with
 * one row per nested message. Views are recycled, so each bind clears and rebuilds the dynamic
 * rows and resets every visibility it relies on. Read events at the ends of a group act as paging
 * rows, and showing or tapping one extends that group's events list from EventDatabase and then
 * asks the list to redraw. State is shared through statics: the selection maps,
 * NotificationCache's lists, AppListFragment.searchQuery, ApiUrls.guestId and HomeActivity's
 * flags. Touches on rows write the touched package and title into these statics and broadcast
 * REFRESH_APPLICATION_FRAGMENT.
 */
package app.timeline;

import com.squareup.picasso.Picasso;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.activity.Contacts;
import io.evravio.voice.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Groups are the AppItem entries of NotificationCache.eventList. Children are the NotificationItem
 * entries in each group's events, and each child draws its own children as message rows.
 */
public class ConversationExpandableAdapter extends BaseExpandableListAdapter implements Filterable {


    /**
     * Tag passed to DbLogger when getChildView fails with anything other than an index error.
     */
    final String logTag = "AdapterConversationExpandable";

    /**
     * Keys are group positions as strings, e.g. "2" for the third group. A key marks a position,
     * not an item, so after eventList changes it colours whichever group now sits there. Any entry
     * also stops the list merge at the end of getGroupView.
     */
    public static HashMap<String, AppItem> selectedGroups = new HashMap<>();
    /**
     * Ordered with CASE_INSENSITIVE_ORDER, so keys that differ only in letter case share one
     * entry.
     */
    public static Map<String, AppItem> caseInsensitiveItems = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Activity activity;
    FragmentManager fragmentManager;
    LayoutInflater inflater;
    ExpandableListView listView;

    /**
     * Inflater is fetched once and reused by getChildView. The shared AppListFragment.searchQuery
     * is reset to empty on every construction.
     */
    public ConversationExpandableAdapter(final ExpandableListView listView, Activity activity, FragmentManager fragmentManager) {

        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.listView = listView;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AppListFragment.searchQuery = "";

    }

    /**
     * Returns null for a group with no events. A childPosition past the end of a non-empty list,
     * or a bad groupPosition, throws IndexOutOfBoundsException, which the callers here catch.
     */
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<NotificationItem> children = NotificationCache.eventList.get(groupPosition).events;
        if (children.size() > 0) {
            return children.get(childPosition);
        }
        return null;
    }

    /**
     * Ids are plain positions and hasStableIds reports false, so the list does not match views to
     * items by id across data changes.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Builds a child view and returns it even after a failure. Index errors, for example a time
     * string with too few tokens, end the bind silently with a partly filled view. Any other
     * exception is logged with DbLogger.
     */
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup viewGroup) {

        View view = convertView;
        try {
            // Read before inflation. A null child, from a group with no events, fails at the first
            // field access and falls into the logging catch.
            final NotificationItem child = (NotificationItem) getChild(groupPosition, childPosition);
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_convo_child, null);
            }
            final View itemView = view;
            final CircleImageView profileImage = (CircleImageView) view.findViewById(R.id.img_profile);
            final ImageView reply = (ImageView) view.findViewById(R.id.img_replay);
            final CircleImageView appBadge = (CircleImageView) view.findViewById(R.id.img_app);
            final LinearLayout nameLayout = (LinearLayout) view.findViewById(R.id.text_layout);
            final LinearLayout conversationLayout = (LinearLayout) view.findViewById(R.id.message_layout);
            final LinearLayout replyLayout = (LinearLayout) view.findViewById(R.id.reply_layout);
            final ImageView largeImageView = (ImageView) view.findViewById(R.id.large_image);
            CardView cardView = (CardView) view.findViewById(R.id.main);
            final RelativeLayout loadMoreLayout = (RelativeLayout) view.findViewById(R.id.load_more_layout);
            final RelativeLayout loadPreLayout = (RelativeLayout) view.findViewById(R.id.load_pre_layout);
            final RelativeLayout eventItemLayout = (RelativeLayout) view.findViewById(R.id.convo_item_main);
            TextView loadPre = (TextView) view.findViewById(R.id.load_pre);

            final RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
            final RelativeLayout onePush = (RelativeLayout) view.findViewById(R.id.onePush);
            final TextView time = (TextView) view.findViewById(R.id.time_oneAppTip);
            final TextView tipDetail = (TextView) view.findViewById(R.id.details_oneApp);
            final ImageView pushThumbnail = (ImageView) view.findViewById(R.id.large_imageOneApp);

            // Labels are looked up by key on every bind, so a recycled view shows the current
            // localized text.
            LocalizedText.setTextViewText(loadPre,"ShowMoreConversationLabel");
            TextView txtReply = (TextView) view.findViewById(R.id.txt_reply);
            LocalizedText.setTextViewText(txtReply,"ReplyLabel");

            // A read child at a non-zero position is drawn as the load-more row (see the
            // visibility block near the end). Binding it posts a load of later events for this
            // group, run on the UI thread after the layout pass that drew the row. The load
            // removes the row, so a load posted by a second bind of the same row is skipped.
            if (child.read && childPosition != 0) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Compares references, not equals, so the load runs only while the
                            // same object is still at the posted position.
                            if (NotificationCache.eventList.get(groupPosition).events.get(childPosition) != child) return;
                            EventDatabase eventDatabase = new EventDatabase(activity);
                            // With 5 events the anchor is index 3. Its ticker, moved forward one
                            // day by DateUtil.addDaysToDate(1, ...), is the bound passed with
                            // "SD". A group with fewer than two events gives a negative index, and
                            // the index catch below ends the load silently.
                            NotificationItem anchor = NotificationCache.eventList.get(groupPosition).events.get(NotificationCache.eventList.get(groupPosition).events.size() - 2);
                            // Loaded events are appended after all current events of the group,
                            // and the group object is taken from the cache again by position.
                            NotificationCache.eventList.get(groupPosition).events.addAll(eventDatabase.loadTimelineEvents(NotificationCache.eventList.get(groupPosition), "SD", DateUtil.addDaysToDate(1, anchor.ticker)));
                            // notifyDataSetChanged must run on the UI thread, so the refresh is
                            // posted to it.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ConversationExpandableAdapter.this.notifyDataSetChanged();

                                }
                            });

                        } catch (IndexOutOfBoundsException ignoredCrash) {

                        } catch (Exception exception) {
                            // Other failures are only printed, and the list keeps the events it
                            // had.
                            exception.printStackTrace();
                        }

                    }
                });

            }

            // Tap handler for the load-previous row, shown only for a read child at position 0.
            loadPreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EventDatabase eventDatabase = new EventDatabase(activity);
                        ArrayList<NotificationItem> olderEvents = new ArrayList<NotificationItem>();
                        // Index 1 is the first event after the row at position 0. Its ticker moved
                        // back one day is the bound passed with "SU".
                        NotificationItem anchor = NotificationCache.eventList.get(groupPosition).events.get(1);
                        olderEvents.addAll(eventDatabase.loadTimelineEvents(NotificationCache.eventList.get(groupPosition), "SU", DateUtil.addDaysToDate(-1, anchor.ticker)));
                        // Inserting at index 0 shifts every existing event, the row at 0 included,
                        // up by olderEvents.size(). With 3 older events it moves to index 3.
                        NotificationCache.eventList.get(groupPosition).events.addAll(0,olderEvents);
                        // A click already runs on the UI thread, so runOnUiThread runs the refresh
                        // at once.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ConversationExpandableAdapter.this.notifyDataSetChanged();

                            }
                        });

                    } catch (IndexOutOfBoundsException ignoredCrash) {

                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
            });

            // Events from this app's own package get the compact push card. summaryText must be
            // JSON with "message" and "video_id", or a JSONException sends the bind to the logging
            // catch.
            if (child.name.equalsIgnoreCase(activity.getPackageName())) {
                onePush.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.GONE);
                JSONObject jsonObject = new JSONObject(child.summaryText);
                tipDetail.setText(jsonObject.getString("message"));
                // contentText is split on single spaces and tokens 1 and 2 are joined, so "a b c"
                // shows "b c". Fewer than three tokens throws ArrayIndexOutOfBoundsException, an
                // index error that ends the bind silently.
                time.setText(child.contentText.split(" ")[1] + " " + child.contentText.split(" ")[2]);
                String videoID = jsonObject.getString("video_id");
                // A non-empty video id has Picasso load the thumbnail asynchronously from
                // UrlBuilder's URL. An empty id hides the image.
                if (!videoID.equals("")) {
                    Picasso.with(activity)
                            .load(UrlBuilder.getThumbnailUrl(videoID))
                            .into(pushThumbnail);

                } else {
                    pushThumbnail.setVisibility(View.GONE);
                }


            } else {
                // Every other package gets the full conversation card built below.
                onePush.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                if (child.name.equalsIgnoreCase("com.facebook.katana")) {
                    // The extracted name is written back into the cached child, so later binds
                    // start from the rewritten title.
                    child.contentTitle = TextParser.extractSenderName(child.contentTitle);

                }

                // Recycled views keep the rows added on earlier binds, so both containers are
                // emptied before any rows are added.
                nameLayout.removeAllViews();
                conversationLayout.removeAllViews();

                //content title

                TextView contentTitle = new TextView(activity);
                // Single line with an end ellipsis, so a long title cannot push the day label
                // down.
                contentTitle.setSingleLine(true);
                contentTitle.setEllipsize(TextUtils.TruncateAt.END);
                contentTitle.setLines(1);

                contentTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                contentTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                String contactTitle = child.contentTitle;

                // The own-package test is always true here because that package took the other
                // branch, so every "~" is removed. The exact title "-2" shows the fixed label
                // instead.
                if (contactTitle.contains("~") && !child.name.equalsIgnoreCase(activity.getPackageName())) {
                    contactTitle = contactTitle.replace("~", "");
                } else if (contactTitle.equals("-2")) {
                    contactTitle = "Private Number";

                }

                // Parts of the title that match HomeActivity.searchQuery are highlighted.
                SearchHighlighter.setHighlightedText(contactTitle.trim(), HomeActivity.searchQuery, contentTitle);
                nameLayout.addView(contentTitle);

                // One RelativeLayout row per message. An empty children list adds no rows and
                // hides replyLayout below.
                for(int i = 0;i < child.children.size();i++) {
                    final NotificationItem message = child.children.get(i);
                    if (message.name.equalsIgnoreCase("com.facebook.katana")) {
                        // For the package named in the check, the title is cut at the first "-"
                        // and stored back, so "A-B" becomes "A" and stays so.
                        message.contentTitle = message.contentTitle.split("-")[0];
                    }

                    RelativeLayout messageLayout = new RelativeLayout(activity);
                    final TextView msgDetail = new TextView(activity);
                    final TextView dayLabel = new TextView(activity);
                    dayLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // The id offsets (+10, +100, +200, +300, +500) keep ids distinct among views
                    // in one row while i < 90. At i = 90, timeTip's i + 10 equals row 0's dayLabel
                    // id of 100.
                    dayLabel.setId(i + 100);
                    // Day and time labels share the light grey text colour.
                    dayLabel.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                    RelativeLayout.LayoutParams dayLabelParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The day label sits at the top left of its parent, with a right margin to
                    // keep clear of the reply icon.
                    dayLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    dayLabelParams.rightMargin = 50;
                    dayLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    final TextView timeTip = new TextView(activity);
                    // The time sits below the day label and its id anchors msgTip and the divider
                    // horizontally.
                    timeTip.setId(i + 10);
                    timeTip.setTextColor(activity.getResources().getColor(R.color.colorLightGray));
                    RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    timeParams.rightMargin = 20;
                    timeParams.addRule(RelativeLayout.BELOW, dayLabel.getId());
                    final TextView msgTip = new TextView(activity);

                    // The ellipsis shows only when a line limit is set below.
                    msgTip.setEllipsize(TextUtils.TruncateAt.END);

                    // A limit comes from linesMap as a numeric string, e.g. "3" gives
                    // three lines and then an ellipsis. -1, a missing entry, an empty map or the
                    // package excluded here gives unlimited multi-line text instead. A non-numeric
                    // value throws NumberFormatException, and the outer catch abandons the whole
                    // child view.
                    if (AppSettings.linesMap.size() > 0) {

                        if (AppSettings.linesMap.containsKey(child.name)) {
                            int maxLines = Integer.parseInt(AppSettings.linesMap.get(child.name));
                            if (maxLines != -1 && !child.name.equalsIgnoreCase("com.viber.voip")) {

                                msgTip.setMaxLines(maxLines);


                            } else {
                                msgTip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);


                            }
                        } else {
                            msgTip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                        }
                    } else {
                        msgTip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                    }

                    // msgTip's id anchors msgDetail and the divider vertically.
                    msgTip.setId(i + 200);
                    RelativeLayout.LayoutParams msgTipParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    msgTipParams.rightMargin = 20;


                    // Message text, time and detail share the 12sp size, smaller than the 18sp
                    // title and 16sp day label.
                    msgTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    timeTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    msgDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    // INVISIBLE, not GONE, keeps the time's width, so text in rows whose birthday
                    // is "S" still lines up after the time column.
                    if (message.birthday.equals("S")) {
                        timeTip.setVisibility(View.INVISIBLE);

                    } else {
                        timeTip.setVisibility(View.VISIBLE);

                    }

                    // Own-package messages carry JSON in summaryText, and only its "message" value
                    // is shown. Other messages show summaryText as is.
                    String contentTxt = message.summaryText;

                    if (message.name.equalsIgnoreCase(activity.getPackageName())) {
                        JSONObject jsonObject = new JSONObject(message.summaryText);
                        contentTxt = jsonObject.getString("message");
                    }

                    SearchHighlighter.setHighlightedText(contentTxt.trim(), HomeActivity.searchQuery, msgTip);
                    String day;
                    String[] timeParts;
                    // For "S" rows the time string comes from
                    // DateFormats.reformatDateTime(message.sender); other rows use contentText.
                    // Both are split on single spaces.
                    if (message.birthday.equals("S")) {
                        String formattedTime = DateFormats.reformatDateTime(message.sender);
                        timeParts = formattedTime.split(" ");

                    } else {
                        timeParts = message.contentText.split(" ");
                    }

                    // Always true inside the loop. Token 0 becomes the day and tokens 1 and 2 the
                    // time, so "d t1 t2" gives day "d" and time "t1 t2". Fewer than three tokens
                    // throws an index error, and the bind stops with the rows built so far.
                    if (child.children.size() > 0) {
                        timeTip.setText(timeParts[1].trim() + " " + timeParts[2]);
                        messageLayout.addView(timeTip, timeParams);
                        msgTipParams.addRule(RelativeLayout.RIGHT_OF, timeTip.getId());
                        day = timeParts[0];

                    } else {
                        msgTipParams.addRule(RelativeLayout.RIGHT_OF, timeTip.getId());
                        msgTipParams.addRule(RelativeLayout.BELOW, dayLabel.getId());
                        day = message.contentText;

                    }

                    // Trimmed because the split can leave spaces when the string holds runs of
                    // spaces.
                    dayLabel.setText(day.trim());

                    // For the package named in the check, each message row gets its own reply icon
                    // and an optional detail text from message.website.
                    if (child.name.equals("com.google.android.gm")) {

                        final ImageView rowReply = new ImageView(activity);
                        // The +300 offset separates this icon's id from the row's other views.
                        rowReply.setId(i + 300);
                        rowReply.setImageResource(R.mipmap.ic_replay_black);
                        rowReply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Analytics.trackEvent(activity,child.name,"View_Conversation","Replay");

                                // The dialog gets this message, not the whole child, with its
                                // positions and the "Convo" source tag.
                                ReplyDialogHelper.showReplyDialog(activity, message, groupPosition, childPosition,"Convo");
                            }
                        });
                        RelativeLayout.LayoutParams replyParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        replyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        replyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        replyParams.rightMargin = 10;
                        // The day label is placed to the right of the reply icon.
                        dayLabelParams.addRule(RelativeLayout.RIGHT_OF, rowReply.getId());

                        try {
                            // An empty website adds no detail view. Failures here, a non-numeric
                            // line limit included, are caught by this inner try and skip only the
                            // detail text.
                            if (!message.website.equalsIgnoreCase("")) {

                                // The same linesMap rules as msgTip, except that no package is
                                // excluded from the line limit.
                                if (AppSettings.linesMap.size() > 0) {

                                    if (AppSettings.linesMap.containsKey(child.name)) {
                                        int maxLines = Integer.parseInt(AppSettings.linesMap.get(child.name));
                                        if (maxLines != -1) {
                                            msgDetail.setMaxLines(maxLines);

                                        } else {
                                            msgDetail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                                        }
                                    } else {
                                        msgDetail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                                    }
                                } else {
                                    msgDetail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                                }

                                // The ellipsis marks text cut by the line limit.
                                msgDetail.setEllipsize(TextUtils.TruncateAt.END);

                                msgDetail.setId(i + 500);


                                RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                msgDetail.setText(message.website.trim());

                                // The detail sits under the message text, between the time column
                                // and the row's reply icon.
                                detailParams.addRule(RelativeLayout.BELOW, msgTip.getId());
                                detailParams.addRule(RelativeLayout.LEFT_OF, rowReply.getId());
                                detailParams.addRule(RelativeLayout.RIGHT_OF, timeTip.getId());

                                // "S" rows show only the detail, right-aligned. Other rows show
                                // the message text with the detail left-aligned beneath it.
                                if (message.birthday.equals("S")) {
                                    msgDetail.setGravity(Gravity.RIGHT);
                                    detailParams.leftMargin = 10;
                                    msgTip.setVisibility(View.GONE);
                                } else {
                                    detailParams.rightMargin = 10;
                                    msgDetail.setGravity(Gravity.LEFT);
                                    msgTip.setVisibility(View.VISIBLE);
                                }

                                messageLayout.addView(msgDetail, detailParams);
                                // Turns web addresses, email addresses and phone numbers in the
                                // detail into tappable links.
                                Linkify.addLinks(msgDetail, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                            }

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // "S" rows get no reply icon. Row 0 uses the card's reply icon, and later
                        // rows add their own rowReply.
                        if (!message.birthday.equals("S")) {
                            msgTipParams.addRule(RelativeLayout.LEFT_OF, rowReply.getId());
                            if (i == 0) {
                                reply.setVisibility(View.VISIBLE);
                            } else {
                                reply.setVisibility(View.GONE);

                                messageLayout.addView(rowReply, replyParams);
                            }
                        }

                        // The name block is re-anchored to the right of the profile image, at the
                        // top of the card.
                        RelativeLayout.LayoutParams titleParams=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        titleParams.addRule(RelativeLayout.RIGHT_OF, profileImage.getId());
                        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        titleParams.leftMargin = 15;

                        nameLayout.setLayoutParams(titleParams);


                    } else {
                        // Other packages use only the card's reply icon, with the name block kept
                        // to its left. addRule changes the existing params in place, so running
                        // this for each message sets the same rules again.
                        reply.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameLayout.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.LEFT_OF, reply.getId());
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                        nameLayout.setLayoutParams(layoutParams);


                    }

                    // Only the first message's day label is shown, under the title inside
                    // nameLayout.
                    if (i == 0) {
                        nameLayout.addView(dayLabel, dayLabelParams);
                    }

                    // Text in "S" rows is right-aligned, and text in other rows left-aligned.
                    if (message.birthday.equals("S")) {
                        msgTip.setGravity(Gravity.RIGHT);
                    } else {
                        msgTip.setGravity(Gravity.LEFT);

                    }

                    try {
                        // The bitmap cache is keyed by String.valueOf(count): the message's picture
                        // is shown when cached, else the child's. Any failure while loading hides
                        // the image instead of aborting the row.
                        if (NotificationCache.bitmapCache.containsKey(String.valueOf(message.count)) ||
                                NotificationCache.bitmapCache.containsKey(String.valueOf(child.count))) {

                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            largeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The same params object is set back on the view below, so the image
                            // keeps its layout rules.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) largeImageView.getLayoutParams();
                            if (child.name.equalsIgnoreCase(activity.getPackageName())) {
                                JSONObject jsonObject = new JSONObject(message.summaryText);

                                String videoID = jsonObject.getString("video_id");
                                if (!videoID.equals("")) {
                                    Picasso.with(activity)
                                            .load(UrlBuilder.getThumbnailUrl(videoID))
                                            .into(largeImageView);

                                } else {
                                    largeImageView.setVisibility(View.GONE);
                                }


                            } else {
                                // The message's key wins when it is cached. With message.count 7
                                // uncached and child.count 3 cached, the bitmap under "3" is
                                // shown. There is one image per card, so the last message in the
                                // loop decides what it shows.
                                largeImageView.setImageBitmap(NotificationCache.bitmapCache.get(String.valueOf(NotificationCache.bitmapCache.containsKey(String.valueOf(message.count)) ? message.count : child.count)));
                            }

                            largeImageView.setLayoutParams(layoutParams);
                            largeImageView.setVisibility(View.VISIBLE);

                        } else {
                            largeImageView.setVisibility(View.GONE);
                        }
                    } catch (Exception exception) {
                        // Any failure hides the image, so a stale bitmap from a recycled view is
                        // not left on screen.
                        largeImageView.setVisibility(View.GONE);


                    }

                    // Dividers go only between messages, so 3 messages get 2 dividers.
                    if (i + 1 < child.children.size()) {
                        View underline = new View(activity);
                        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        underline.setBackgroundColor(activity.getResources().getColor(R.color.colorLightGray));
                        dividerParams.setMargins(0, 10, 20, 10);
                        // For the package named in the check the divider goes under the detail
                        // text, and for others under the message text.
                        if(child.name.equals("com.google.android.gm")){
                            dividerParams.addRule(RelativeLayout.BELOW,msgDetail.getId());
                        }else{
                            dividerParams.addRule(RelativeLayout.BELOW, msgTip.getId());

                        }
                        dividerParams.addRule(RelativeLayout.RIGHT_OF, timeTip.getId());
                        messageLayout.addView(underline, dividerParams);

                    }

                    // Returning false lets link and click handling still receive the touch.
                    // ACTION_DOWN records the package and title in shared statics and refreshes
                    // the Apps tab.
                    msgTip.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    ApiUrls.guestId = child.name;
                                    AppListFragment.searchQuery = child.contentTitle;
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_APPLICATION_FRAGMENT"));
                                    break;
                            }
                            return false;
                        }
                    });

                    // msgTip is added last, after the views its rules point to.
                    messageLayout.addView(msgTip, msgTipParams);
                    conversationLayout.addView(messageLayout);
                    // Links are added after the highlighted text is set, and setClickable lets the
                    // text view take taps for those links.
                    Linkify.addLinks(msgTip, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                    msgTip.setClickable(true);
                }

                // The reply layout is shown only when the conversation holds more than one
                // message.
                if (child.children.size() > 1)
                    replyLayout.setVisibility(View.VISIBLE);
                else
                    replyLayout.setVisibility(View.GONE);


                // Final state of the images: with a largeIcon the profile shows it and the badge
                // shows the app icon, and without one the badge is hidden and the profile shows
                // the app icon.
                profileImage.setImageBitmap(child.largeIcon);

                try {
                    // Throws for a package that is not installed. The catch only prints, leaving
                    // the images as set so far.
                    Drawable d = activity.getPackageManager().getApplicationIcon(child.name);
                    appBadge.setImageDrawable(d);
                    if (child.largeIcon == null){
                        profileImage.setImageDrawable(d);
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();

                }

                if (child.largeIcon != null) {
                    profileImage.setImageBitmap(child.largeIcon);

                    try {
                        appBadge.setVisibility(View.VISIBLE);
                        Drawable d = activity.getPackageManager().getApplicationIcon(child.name);
                        appBadge.setImageDrawable(d);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                } else {
                    appBadge.setVisibility(View.GONE);

                    try {
                        Drawable d = activity.getPackageManager().getApplicationIcon(child.name);
                        profileImage.setImageDrawable(d);

                    } catch (Exception exception) {
                        exception.printStackTrace();

                    }

                }

                // The badge and the profile image both record analytics and open the source app.
                // shouldResetTimeline is cleared first, and any failure is ignored.
                appBadge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Analytics.trackEvent(activity,child.name,"View_Conversation","Drill");
                            HomeActivity.shouldResetTimeline = false;
                            NotificationLauncher.launchApp(activity, child);
                        } catch (Exception exception) {

                        }


                    }
                });
                //launch app

                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Analytics.trackEvent(activity,child.name,"View_Conversation","Drill");
                            HomeActivity.shouldResetTimeline = false;
                            NotificationLauncher.launchApp(activity, child);
                        } catch (Exception exception) {

                        }


                    }
                });

                // Runs after the message loop, so the card's reply icon always ends up visible on
                // conversation cards.
                reply.setVisibility(View.VISIBLE);

                // The default dialer always gets the call icon. Other packages get the reply icon
                // when frameworkAction is null or the package is one of the two listed, and the
                // call icon otherwise.
                if ((child.frameworkAction == null || child.name.equalsIgnoreCase("com.google.android.talk") || child.name.equalsIgnoreCase("com.linkedin.android")) && !child.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                    reply.setImageResource(R.mipmap.ic_replay_black);

                } else {
                    reply.setImageResource(R.mipmap.ic_call_black);

                }

                // When the child's count is a key in MainListAdapter.selectedEvents, the tap only
                // deselects it and whitens the row. Otherwise the first matching branch wins:
                // dialer, a package name containing the checked substring with group "call", the
                // named package, an action or the default SMS app, and last a plain launch.
                reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            HomeActivity.shouldResetTimeline = false;

                            if (MainListAdapter.selectedEvents.get(String.valueOf(child.count)) == null) {
                                if (child.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {

                                    // The number is the sortKey of the last message. An empty
                                    // children list throws, and the empty catch swallows it.
                                    ReplyDialogHelper.callNumber(activity, child.children.get(child.children.size() - 1).sortKey);

                                } else if (child.name.contains("skype") && child.group.equalsIgnoreCase("call")) {

                                    ReplyDialogHelper.callViaSkype(activity, child);

                                } else if (child.name.equalsIgnoreCase("com.viber.voip")) {

                                    NotificationLauncher.launchApp(activity, child);

                                } else if (child.action != null || child.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity))) {

                                    Analytics.trackEvent(activity,child.name,"View_Conversation","Replay");
                                    ReplyDialogHelper.showReplyDialog(activity, child, groupPosition, childPosition,"Convo");

                                } else {

                                    NotificationLauncher.launchApp(activity, child);

                                }

                            } else {

                                MainListAdapter.selectedEvents.remove(String.valueOf(child.count));
                                itemView.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                            }

                        } catch (Exception exception) {

                        }


                    }
                });

            }

            // Set for both card types. Its dispatch matches the reply icon handler, so a tap
            // anywhere on the row acts like the reply icon.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        HomeActivity.shouldResetTimeline = false;

                        if (MainListAdapter.selectedEvents.get(String.valueOf(child.count)) == null) {
                            if (child.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {

                                ReplyDialogHelper.callNumber(activity, child.children.get(child.children.size() - 1).sortKey);

                            } else if (child.name.contains("skype") && child.group.equalsIgnoreCase("call")) {

                                ReplyDialogHelper.callViaSkype(activity, child);

                            } else if (child.name.equalsIgnoreCase("com.viber.voip")) {

                                NotificationLauncher.launchApp(activity, child);

                            } else if (child.action != null || child.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity))) {

                                Analytics.trackEvent(activity,child.name,"View_Conversation","Replay");
                                ReplyDialogHelper.showReplyDialog(activity, child, groupPosition, childPosition,"Convo");

                            } else {

                                NotificationLauncher.launchApp(activity, child);

                            }

                        } else {

                            MainListAdapter.selectedEvents.remove(String.valueOf(child.count));
                            itemView.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
                        }

                    } catch (Exception exception) {

                    }


                }
            });

            // Reset first so a recycled view never keeps this row. A read child at a non-zero
            // position shows the load-more row, a read child at 0 shows the load-previous row, and
            // an unread child shows the card.
            loadPreLayout.setVisibility(View.GONE);
            if (child.read && childPosition != 0 ) {
                loadMoreLayout.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.GONE);
            }else if(child.read){
                loadPreLayout.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.GONE);

            } else {

                cardView.setVisibility(View.VISIBLE);
                loadMoreLayout.setVisibility(View.GONE);
            }

            // Returns false so the row's click handler still runs. ACTION_DOWN records the child's
            // package and title before the click fires.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            ApiUrls.guestId = child.name;
                            AppListFragment.searchQuery = child.contentTitle;
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_APPLICATION_FRAGMENT"));
                            break;
                    }
                    return false;
                }
            });

            // Selection is looked up by group position, so every child of a selected group gets
            // the primary colour.
            if (selectedGroups.containsKey(String.valueOf(groupPosition))) {
                eventItemLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            } else {
                eventItemLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorHomeBg));
            }


            // The same view is returned on success and on failure, so the list always gets a row
            // object.
            return view;
        } catch (IndexOutOfBoundsException ignoredCrash) {

            // Index errors are expected here, from short time strings or positions gone stale
            // after a load, and are not logged.
            return view;
        } catch (Exception exception) {
            // Only failures other than index errors reach the log.
            DbLogger.log(logTag, "getChildView=" + exception.toString());
        }
        return view;
    }

    /**
     * A position past the end is clamped to the last group, so with 4 groups position 6 counts
     * group 3. An empty eventList gives index -1, which throws, and the count is 0.
     */
    public int getChildrenCount(int groupPosition) {

        try {

            if(groupPosition>=NotificationCache.eventList.size()){
                groupPosition = NotificationCache.eventList.size() -1;
            }

            return NotificationCache.eventList.get(groupPosition).events.size();
        } catch (Exception exception) {
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter over NotificationCache.selectedList, so filter state is
        // not kept between calls.
        return new ConversationDeepFilter(this, NotificationCache.selectedList);
    }

    public Object getGroup(int groupPosition) {
        // Throws for a position outside eventList, and getGroupView's outer catch handles that.
        return NotificationCache.eventList.get(groupPosition);
    }

    public int getGroupCount() {
        return NotificationCache.eventList.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Draws the group header, then on the last group may merge ignoredList into the list and
     * redraw.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        try {

            final AppItem appItem = (AppItem) getGroup(groupPosition);
            if (appItem.packageName.equalsIgnoreCase("com.facebook.katana")) {

                // For the package named in the check, the name is cut at the first "-" and stored
                // back into the cached AppItem.
                appItem.name = appItem.name.split("-")[0];

            }
            View view = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_con_view_user, null);
            } else {
                view = convertView;
            }
            try {


                TextView textView = (TextView) view.findViewById(R.id.txt_title1);
                // The title must not take focus or selection, so taps reach the group row and it
                // can still expand.
                textView.setFocusable(false);
                textView.setTextIsSelectable(false);
                textView.setFocusableInTouchMode(false);
                CircleImageView imageView = (CircleImageView) view.findViewById(R.id.img_app);
                ImageView expandImageView = (ImageView) view.findViewById(R.id.expand_activities);
                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.con_view_user);
                final ImageView selectedImage = (ImageView) view.findViewById(R.id.img_selected);

                try {

                    // Selected groups get the primary background, white text and the check mark in
                    // place of the expand arrow. Both branches set all four properties, so
                    // recycled views reset.
                    if (selectedGroups.containsKey(String.valueOf(groupPosition))) {
                        layout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                        textView.setTextColor((activity.getResources().getColor(R.color.colorWhite)));
                        selectedImage.setVisibility(View.VISIBLE);
                        expandImageView.setVisibility(View.GONE);

                    } else {
                        textView.setTextColor((activity.getResources().getColor(R.color.colorDarkGray)));
                        layout.setBackgroundColor(activity.getResources().getColor(R.color.colorHomeBg));
                        selectedImage.setVisibility(View.GONE);
                        expandImageView.setVisibility(View.VISIBLE);

                    }


                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Returns false so the list's expand and collapse still handle the tap.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:

                                // The touched group is stored in Contacts.selectedApp and its
                                // package and name in the shared search statics.
                                Contacts.selectedApp = appItem;
                                ApiUrls.guestId = appItem.packageName;
                                AppListFragment.searchQuery = appItem.name;
                                // An app group has no contact to look up: the Apps tab lists
                                // the share targets.
                                AppListFragment.refreshNeeded = appItem.isApp;
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_APPLICATION_FRAGMENT"));

                                break;
                        }
                        return false;
                    }
                });


                // The arrow follows the expanded state the list passes in.
                if (isExpanded) {
                    expandImageView.setImageResource(R.mipmap.ic_arrow_down);

                } else {
                    expandImageView.setImageResource(R.mipmap.ic_arrow_right);

                }
                // Unlike child titles, "~" is removed here for every package.
                String contactTitle = appItem.name;
                if (contactTitle.contains("~")) {
                    contactTitle = contactTitle.replace("~", "");
                } else if (contactTitle.equals("-2")) {
                    contactTitle = "Private Number";
                }
                // Search matches are highlighted only while a search is active. Otherwise the
                // plain title is set.
                if (HomeActivity.searchActive) {
                    SearchHighlighter.setHighlightedText(contactTitle.trim(), HomeActivity.searchQuery, textView);
                } else {
                    textView.setText(contactTitle.trim());

                }
                try {
                    // Looks for "<profileKey>.png" in the app-private "profile" directory. If it
                    // is missing, the app icon is used, and if that lookup fails, the default
                    // profile image.
                    ContextWrapper cw = new ContextWrapper(activity);
                    File dir = cw.getDir("profile", Context.MODE_PRIVATE);

                    File imageFile = new File(dir, appItem.profileKey + ".png");
                    if (imageFile.exists()) {
                        imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                    } else {
                        try {
                            Drawable icon = activity.getPackageManager().getApplicationIcon(appItem.packageName);
                            imageView.setImageDrawable(icon);
                        } catch (Exception exception) {
                            imageView.setImageResource(R.mipmap.ic_profile);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();


                }

                // Set again after binding, so the text calls above cannot leave the title
                // focusable.
                textView.setFocusable(false);
                textView.setTextIsSelectable(false);
                textView.setFocusableInTouchMode(false);

                // The merge runs only when nothing is selected, no refresh is running and search
                // is off. Binding the last group then sorts ignoredList by name, appends it to
                // selectedList and triggers a redraw. ignoredList is cleared, so the redraw that
                // reaches the last group again appends nothing.
                if (selectedGroups.size() > 0) {

                } else if (ContactsFragment.refreshing) {

                } else {

                    // Only the bind of the last group starts the merge.
                    if (groupPosition == (NotificationCache.eventList.size() - 1)) {
                        if (HomeActivity.searchActive) {


                        } else {

                            try {

                                //sort contacts
                                Collections.sort(NotificationCache.ignoredList, new GroupNameComparator());
                                // Sorted ignored items go after the current selected items, so the
                                // earlier groups keep their positions.
                                NotificationCache.selectedList.addAll(NotificationCache.ignoredList);
                                // From here on eventList and selectedList are the same list
                                // object, so a change through either name shows in both.
                                NotificationCache.eventList = NotificationCache.selectedList;
                                // Clearing makes the next pass append nothing, so the merge
                                // happens once per filled ignoredList.
                                NotificationCache.ignoredList.clear();

                                NotificationCache.eventList = NotificationCache.selectedList;
                                // The redraw binds the groups again against the merged list.
                                this.notifyDataSetChanged();

                            } catch (Exception exception) {

                            }

                        }
                    }

                }

            } catch (Exception exception) {

            }


            return view;
        } catch (Exception exception) {

        }

        // The outer catch returns the view the list passed in, which is null when it had none to
        // recycle.
        return convertView;
    }

    public boolean hasStableIds() {
        // Ids are positions, which change as groups are merged or loaded, so they are reported as
        // not stable.
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so the list delivers child clicks.
        return true;
    }


    /**
     * Nothing happens on expand. Loading is driven by child binding and taps.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    /**
     * Orders AppItems by name, ignoring letter case and spaces, so "Ann Lee" and "annlee" compare
     * equal and "b" sorts after "A". A null name throws in the sort, which getGroupView catches
     * before anything is merged.
     */
    class GroupNameComparator implements Comparator {

        public int compare(Object item1, Object item2) {
            return compareNames((AppItem) item1, (AppItem) item2);
        }

        public int compareNames(AppItem contact1, AppItem contact2) {
            // Lower-cases with the default locale.
            String nameContact1 = contact1.name.toLowerCase();
            String nameContact2 = contact2.name.toLowerCase();
            nameContact1 = nameContact1.replace(" ", "");
            nameContact2 = nameContact2.replace(" ", "");
            return nameContact1.compareTo(nameContact2);
        }
    }

}
