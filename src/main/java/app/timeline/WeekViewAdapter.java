/*
 * Shows timeline notification items from the shared static list in a RecyclerView, picks one of
 * three row layouts for each item, and wires taps on each row to call, reply or open the source
 * app. onBindViewHolder fills a row and attaches listeners whose branches lead to
 * openConversation, callNumber, callViaSkype, replyCallBack or showReplyDialog. The dialog in turn
 * ends in sendSms or replyInline. Most paths fall back to openNotificationAction and then
 * launchApp when an intent cannot be sent. A scroll listener added in the constructor signals the
 * load-more listener once the list nears its end and sets a loading flag, which stays set until
 * resetLoading is called. Most failures are caught and logged or ignored rather than passed up.
 */
package app.timeline;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.voice.R;

import java.util.ArrayList;

public class WeekViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every adapter instance and any other class writing WeekViewAdapter.items share
     * one list. getItemCount replaces a null list with an empty one.
     */
    public static ArrayList<NotificationItem> items = new ArrayList<>();
    final String tag = "AdapterTimeLine";
    private final int offset = 2;
    Activity activity;
    private ActionListener loadMoreListener;
    /**
     * Set when the end-of-list signal fires and cleared only by resetLoading; while it is true the
     * scroll listener sends no further signal, however often it is called.
     */
    private boolean loading;
    private int lastVisibleItem, totalItemCount;
    /**
     * Number of positions before the end that trigger the signal: with 20 items and threshold 1,
     * the signal fires once the last visible position reaches 19, because 20 <= 19 + 1.
     */
    private int threshold = 1;

    /**
     * Only a LinearLayoutManager reports a last visible position, so with any other layout manager
     * no scroll listener is added and no load-more signal is ever sent.
     */
    public WeekViewAdapter(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Runs on every scroll callback; the loading flag stops repeated callbacks
                    // near the end from signalling again.
                    if (!loading && totalItemCount <= (lastVisibleItem + threshold)) {
                        if (loadMoreListener != null) {
                            // The owner's listener is reached through onCancelled. The loading
                            // flag is set even when no listener is registered, so a listener
                            // registered later is not called until resetLoading runs.
                            loadMoreListener.onCancelled();
                        }
                        loading = true;
                    }
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 rather than throwing if anything fails. A null shared list is replaced here,
        // so later reads of items see an empty list.
        int size = 0;
        try {
            if (items == null) {
                items = new ArrayList<>();
            }
            size = items.size();
        } catch (Exception ex) {
        }
        return size;
    }

    /**
     * ACTION_CALL dials straight away and needs the CALL_PHONE permission; the item's sortKey is
     * used as the number.
     */
    void callNumber(Context context, String sortKey) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + sortKey));
        context.startActivity(intent);
    }

    /**
     * Picks how to open the item's conversation by testing its package name against fixed
     * substrings in order, so the first match wins. A narrower name is tested before a broader
     * name that contains it, so that package gets the plain notification intent instead. An
     * exception in a branch that has no catch of its own is swallowed by the outer catch, and then
     * nothing opens.
     */
    public void openConversation(Context context, NotificationItem it) {
        try {
            if (it.name.contains("whatsapp")) {
                try {
                    // Here sortKey holds extras as key=value pairs joined by '~'; for example
                    // "k1=v1~k2=v2" adds k1 and k2 as string extras. A part without a value, such
                    // as "k1" or "k1=", leaves no index 1, throws, and falls back to the
                    // notification intent.
                    String[] parts = it.sortKey.split("~");
                    Intent intent = new Intent();
                    for (String part : parts) {
                        String[] values = part.split("=");
                        String intentId = values[0];
                        String value = values[1];
                        intent.putExtra(intentId, value);
                    }
                    intent.setClassName("com.whatsapp", "com.whatsapp.ConversationView");
                    context.startActivity(intent);
                } catch (Exception e) {
                    openNotificationAction(context, it);
                }
            } else if (it.name.contains(PackageUtils.getDefaultSmsPackage(activity))) {

                // For the default SMS app, sortKey is taken as the phone number in an smsto: URI.
                Uri uri = Uri.parse("smsto:" + it.sortKey);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.setPackage(it.name);
                context.startActivity(intent);

            } else if (it.name.contains("skype")) {
                try {
                    String[] parts = it.sortKey.split("~");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    for (String part : parts) {
                        String[] values = part.split("=");
                        String intentId = values[0];
                        String value = values[1];
                        intent.putExtra(intentId, value);
                    }
                    intent.setPackage(it.name);
                    context.startActivity(intent);
                } catch (Exception e) {
                    openNotificationAction(context, it);
                }
            } else if (it.name.contains("com.google.android.talk")) {
                try {

                    ComponentName component = new ComponentName("com.google.android.talk", "com.google.android.apps.hangouts.phone.ConversationActivity");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // sortKey is used whole as the data URI for the explicit component.
                    Uri uri = Uri.parse(it.sortKey);
                    intent.setData(uri);
                    intent.setComponent(component);
                    context.startActivity(intent);

                } catch (Exception e) {
                    openNotificationAction(context, it);
                }

            } else if (it.name.contains("com.facebook.katana")) {
                openNotificationAction(context, it);
            } else if (it.name.contains("facebook")) {
                try {

                    ComponentName component = new ComponentName("com.facebook.orca",
                            "com.facebook.messenger.intents.IntentHandlerActivity");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri uri = Uri.parse(it.sortKey);
                    intent.setData(uri);
                    intent.setComponent(component);
                    context.startActivity(intent);

                } catch (Exception e) {
                    openNotificationAction(context, it);
                }
            } else if (it.name.contains("com.android.calendar")) {
                // sortKey must be a decimal event id. parseInt throws on anything else, and the
                // outer catch then drops the tap without any message.
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(it.sortKey));
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                openNotificationAction(context, it);
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            // Any failure here is caught and logged, including an out-of-range position or a null
            // holder. The row then keeps whatever it showed before.
            final NotificationItem it = items.get(position);

            if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).headerTitle.setText(it.contentTitle);
            } else if (holder instanceof ProgressHolder) {
                ((ProgressHolder) holder).progressBar.setIndeterminate(true);
            } else {
                // Any holder that is neither a header nor a progress holder is treated as a
                // notification row.
                final TimelineItemHolder timelineHolder = (TimelineItemHolder) holder;

                // While a search is active, matches of the shared query are highlighted in both
                // the title and the details; otherwise the plain text is set.
                if (HomeActivity.searchActive) {
                    SearchHighlighter.setHighlightedText(it.contentTitle, HomeActivity.searchQuery, timelineHolder.title);
                } else {
                    timelineHolder.title.setText(it.contentTitle);
                }
                if (HomeActivity.searchActive) {
                    SearchHighlighter.setHighlightedText(it.summaryText, HomeActivity.searchQuery, timelineHolder.details);
                } else {
                    timelineHolder.details.setText(it.summaryText);
                }

                timelineHolder.dateTime.setText(it.contentText);
                timelineHolder.profileImage.setImageBitmap(it.largeIcon);

                // getApplicationIcon throws for a package that is not installed. The icon is then
                // not reset, so a recycled view keeps its earlier icon.
                try {
                    Drawable appicon = activity.getPackageManager().getApplicationIcon(it.name);
                    timelineHolder.appIcon.setImageDrawable(appicon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Both the app icon and the profile picture always open the conversation, never
                // the reply dialog.
                timelineHolder.appIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openConversation(activity, it);
                    }
                });
                timelineHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openConversation(activity, it);
                    }
                });
                // Hidden for outgoing calls, and for items that have neither kind of action and
                // come from neither the default SMS app nor the default dialer. For example, a
                // dialer item with no actions still shows the button, because its package makes
                // the last test fail.
                if (it.summaryText.contains("Outgoing call") || (it.frameworkAction == null && it.action == null &&
                        !it.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity)) &&
                        !it.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity)))) {
                    timelineHolder.replayButton.setVisibility(View.GONE);

                } else {
                    // Shows the call icon when a framework action exists outside one excluded
                    // package, or when the item comes from the default dialer; otherwise shows the
                    // reply icon.
                    if ((it.frameworkAction != null && !it.name.equalsIgnoreCase("com.google.android.talk")) || it.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                        timelineHolder.replayButton.setImageResource(R.mipmap.ic_call_black);
                    } else {
                        timelineHolder.replayButton.setImageResource(R.mipmap.ic_replay_black);
                    }
                    timelineHolder.replayButton.setVisibility(View.VISIBLE);
                }

                timelineHolder.replayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Button priority: a dialer item is called back by number; a call-group
                        // item or one with a framework action goes through replyCallBack with
                        // errors ignored; anything else gets the reply dialog.
                        if (it.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                            callNumber(activity, it.sortKey);
                        } else if (it.group.equalsIgnoreCase("call") || it.frameworkAction != null) {
                            try {

                                replyCallBack(it);
                            } catch (Exception ex) {
                            }
                        } else {
                            showReplyDialog(it);
                        }
                    }
                });

                timelineHolder.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position, boolean isLongClick) {

                        // Click order differs from the button: a call-group item from a package
                        // containing "skype" is called directly, and an item with no compat action
                        // outside the default SMS app opens its conversation.
                        if (it.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                            callNumber(activity, it.sortKey);
                        } else if (it.name.contains("skype") && it.group.equalsIgnoreCase("call")) {
                            callViaSkype(it);
                        } else if (it.action == null && !it.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity))) {
                            openConversation(activity, it);
                        } else {
                            showReplyDialog(it);
                        }
                    }
                });

                // Each row's listener keeps its own down position. It returns true for every
                // event, so a tap is resolved here on ACTION_UP.
                timelineHolder.setOnItemTouchListener(new OnItemTouchListener() {
                    int downX = 0;
                    int upX = 0;


                    @Override
                    public boolean onItemTouch(View view, MotionEvent event) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                downX = (int) event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                // The tap test allows less than 20 pixels of drift either way:
                                // down at 100 and up at 115 gives -15 and counts; up at 125 gives
                                // -25 and is ignored.
                                upX = (int) event.getX();
                                // only a touch without a horizontal swipe counts as a tap
                                if (downX - upX < 20 && downX - upX > -20) {
                                    // Same routing as the reply button, except that an item with
                                    // no compat action whose package is not the default SMS app
                                    // opens its conversation instead of the dialog.
                                    if (it.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(activity))) {
                                        callNumber(activity, it.sortKey);
                                    } else if (it.group.equalsIgnoreCase("call") || it.frameworkAction != null) {
                                        try {

                                            replyCallBack(it);
                                        } catch (Exception ex) {
                                        }
                                    } else if (it.action != null || it.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity))) {
                                        showReplyDialog(it);
                                    } else {
                                        openConversation(activity, it);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one text with no sent or delivery intents, so success or failure is not reported back.
     * Needs the SEND_SMS permission.
     */
    void sendSms(String smsBody, String phone) {
        SmsManager.getDefault().sendTextMessage(phone, null, smsBody, null, null);
    }

    public void setLoadMoreListener(ActionListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * sortKey is split on '='. The second field becomes the call target in a call URI for the
     * item's package. With no '=' the index throws and a toast is shown.
     */
    void callViaSkype(NotificationItem it) {
        try {
            String skypeId = it.sortKey.split("=")[1];
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(it.name);
            intent.setData(Uri.parse("skype:" + skypeId + "?call=true"));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to call !", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the same text under every RemoteInput result key of the item's action, then fires the
     * action's PendingIntent. A null item returns at once, and an item without an action, or whose
     * action was cancelled, opens its app instead.
     */
    void replyInline(NotificationItem it, String text) {
        Intent resultIntent;
        Bundle results;
        if (it == null) {
            return;
        }

        NotificationCompat.Action action = it.action;
        if (action != null) {
            resultIntent = new Intent();
            results = new Bundle();
            // Every result key gets the same text; the log line only records each label.
            for (RemoteInput remoteInput : action.getRemoteInputs()) {
                Log.i("", "RemoteInput: " + remoteInput.getLabel());
                results.putCharSequence(remoteInput.getResultKey(), text);
            }
            // addResultsToIntent packs the bundle into resultIntent in remote-input form, so the
            // receiving app reads it as a reply.
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), resultIntent, results);
            try {
                action.actionIntent.send(activity, 0, resultIntent);

                // For two package names the activity is finished after sending, and an RTC alarm
                // 100 ms later starts HomeActivity again. FLAG_CANCEL_CURRENT replaces any earlier
                // pending intent for the same HomeActivity intent and request code 0.
                if (it.name.contains("com.viber.voip") || it.name.contains("com.google.android.gm")) {
                    Intent homeIntent = new Intent(activity, HomeActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, homeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    activity.finish();
                }
            } catch (PendingIntent.CanceledException e) {
                // The reply cannot go through a cancelled action, so its app is opened instead.
                launchApp(activity, it);
            }
        } else {
            try {
                launchApp(activity, it);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Read items map to 0, unread items to 1 and null entries to 2. onCreateViewHolder
        // inflates the header, notification and progress layouts for these, so a null entry shows
        // a spinner. A failed lookup, such as an out-of-range position, gives 1.
        int viewType = 0;
        try {
            NotificationItem item = items.get(position);
            if (item == null)
                return 2;
            boolean isRead = item.read;
            viewType = isRead ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Any type other than 0 or 1 gets the progress layout. If inflation throws, null is
        // returned.
        RecyclerView.ViewHolder vh = null;
        try {

            if (viewType == 0) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_timeline_header, viewGroup, false);
                vh = new HeaderHolder(view);

            } else if (viewType == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_notification, viewGroup, false);
                vh = new TimelineItemHolder(view);

            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progress_item, viewGroup, false);
                vh = new ProgressHolder(view);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vh;
    }

    /**
     * Until the owner calls this, the scroll listener sends no further signal.
     */
    public void resetLoading() {
        loading = false;
    }

    /**
     * Fires the notification's own content intent. A null or cancelled intent throws, and the app
     * is launched instead.
     */
    void openNotificationAction(Context context, NotificationItem item) {
        try {
            item.intent.send();
        } catch (Exception ex) {
            launchApp(context, item);
        }
    }

    /**
     * Shows the item's picture, title, details and time above an input field. The send image acts
     * only on text that is not blank after trimming. It then dismisses the dialog and sends the
     * untrimmed text: default-SMS-app items go to sendSms with sortKey as the number, and all
     * others go to replyInline.
     */
    void showReplyDialog(final NotificationItem item) {

        final Dialog dialog = new Dialog(activity);
        //setting custom layout to dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.replay_dialog);
        //adjusting dialog width and height
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.img_send);
        final CircleImageView profileImage = (CircleImageView) dialog.findViewById(R.id.img_profile);
        final TextView title = (TextView) dialog.findViewById(R.id.txt_title);
        final TextView dateTime = (TextView) dialog.findViewById(R.id.date_time);
        final TextView details = (TextView) dialog.findViewById(R.id.details);
        final EditText input = (EditText) dialog.findViewById(R.id.edit_msg);

        profileImage.setImageBitmap(item.largeIcon);
        title.setText(item.contentTitle);
        details.setText(item.summaryText);
        dateTime.setText(item.contentText);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!input.getText().toString().trim().equalsIgnoreCase("")) {
                    dialog.dismiss();
                    if (item.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(activity))) {
                        sendSms(input.getText().toString(), item.sortKey);
                    } else {
                        replyInline(item, input.getText().toString());
                    }
                }
            }
        });
    }

    /**
     * getLaunchIntentForPackage returns null for a package with no launcher activity; the
     * exception that follows ends in a toast. NEW_TASK lets a context that is not an Activity
     * start it.
     */
    void launchApp(Context context, NotificationItem item) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(item.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "Unable to launch", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Answers a framework action with a free-form remote-input result: key "Call", value "Call
     * back". The intent is limited to the item's package. A cancelled action shows the exception
     * text in a toast; with no framework action, the app is launched.
     */
    void replyCallBack(NotificationItem it) {
        if (it.frameworkAction != null) {
            Intent intent = new Intent();
            intent.setPackage(it.name);
            Bundle bundle = new Bundle();

            Notification.Action action = it.frameworkAction;
            RemoteInput source = new RemoteInput.Builder("Call")
                    .setLabel(null)
                    .setChoices(null)
                    .addExtras(null)
                    .setAllowFreeFormInput(true)
                    .build();
            RemoteInput[] inputs = {source};

            bundle.putCharSequence("Call", "Call back");
            RemoteInput.addResultsToIntent(inputs, intent, bundle);
            try {
                action.actionIntent.send(activity, 0, intent);
            } catch (PendingIntent.CanceledException ex) {
                Toast.makeText(activity, ex.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                launchApp(activity, it);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public interface OnItemTouchListener {
        boolean onItemTouch(View view, MotionEvent event);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, boolean isLongClick);
    }

    /**
     * Holds only the header text; used for view type 0.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerTitle;

        public HeaderHolder(View itemView) {
            super(itemView);

            headerTitle = (TextView) itemView.findViewById(R.id.txtHeader);
        }
    }

    /**
     * The root of progress_item must itself be a ProgressBar, because the whole view is cast
     * directly.
     */
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        protected ProgressHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView;
        }
    }

    /**
     * Registers itself as both the click and the touch listener on the row and forwards each event
     * to the listeners that onBindViewHolder sets. Each rebind replaces them.
     */
    public static class TimelineItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
        protected TextView title, details, dateTime;
        protected CircleImageView profileImage, appIcon;
        protected ImageView replayButton;
        private OnItemClickListener clickListener;
        private OnItemTouchListener touchListener;

        public TimelineItemHolder(final View v) {
            super(v);

            try {
                title = (TextView) v.findViewById(R.id.txt_title);
                details = (TextView) v.findViewById(R.id.details);
                dateTime = (TextView) v.findViewById(R.id.date_time);
                profileImage = (CircleImageView) v.findViewById(R.id.img_profile);
                replayButton = (ImageView) v.findViewById(R.id.img_replay);
                appIcon = (CircleImageView) v.findViewById(R.id.img_app);
                v.setOnClickListener(this);
                v.setOnTouchListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public boolean setOnItemTouchListener(OnItemTouchListener listener) {
            this.touchListener = listener;
            return true;
        }

        @Override
        public void onClick(View v) {
            // Throws if no click listener has been set.
            clickListener.onItemClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            boolean consume = false;
            try {
                // The event counts as consumed only when the listener runs without throwing. If no
                // listener is set, false is returned and the view handles the touch itself.
                touchListener.onItemTouch(v, ev);
                consume = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return consume;
        }
    }
}
