/*
 * Shows a reply dialog for a timeline notification and delivers the typed reply. showReplyDialog
 * picks which notification to answer and fills the dialog. On send, it dispatches either an SMS,
 * when the package is the default SMS app, or the notification's RemoteInput action via sendReply.
 * saveReplyToHistory then stores a "Me" reply item and appends it to the cached lists that match
 * the calling screen, posting EventBus events. The dialog, selectedNotification and replyIndex are
 * static, so each call replaces the previous dialog's state. Separate helpers place calls and send
 * a call-back action.
 */
package app.timeline;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.HomeActivity;
import io.evravio.utils.CustomEditText;
import io.evravio.voice.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.greenrobot.event.EventBus;

public class ReplyDialogHelper {


    /**
     * This is static so that isReplyDialogShowing can query it, and so that the click listeners
     * can dismiss the dialog currently shown.
     */
    private static Dialog replyDialog;
    /**
     * The listeners read this field at send time, and sendReply uses it when the action cannot be
     * sent.
     */
    public static NotificationItem selectedNotification;


    /**
     * Overwritten by each showReplyDialog call. The send listeners pass its value at click time to
     * saveReplyToHistory.
     */
    static int replyIndex = 0;
    public static void showReplyDialog(final Activity context,final NotificationItem item,final int groupIndex,final int position,final String type)

    {

        // The row that was tapped: the child of the group (Convo) or the day view row (DayView).
        replyIndex = position;
        // Answers the item itself when every child is one of our own replies.
        selectedNotification = item;

        // Except for the "com.google.android.gm" package, the newest child not marked "S" is
        // answered. Replies stored by saveReplyToHistory carry birthday "S", so they are skipped.
        if(!item.name.equals("com.google.android.gm")){
            for(int j = item.children.size()-1; j>=0; j--){
                NotificationItem child = item.children.get(j);
                if(!child.birthday.equals("S")){
                    selectedNotification = child;
                    break;
                }
            }
        }
        else{
            selectedNotification = item;
        }


        Analytics.trackEvent(context,selectedNotification.name, "View_Timeline", "Replay");


        replyDialog = new Dialog(context);
        // The transparent window background lets the layout's own drawable show through.
        replyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // requestWindowFeature must be called before setContentView; calling it afterwards throws.
        replyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        replyDialog.setContentView(R.layout.replay_dialog);

        replyDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final View shadow = replyDialog.findViewById(R.id.shadow);

        ImageView img_send = (ImageView) replyDialog.findViewById(R.id.img_send);

        CircleImageView imgProfile = (CircleImageView) replyDialog.findViewById(R.id.img_profile);
        CircleImageView imgApp = (CircleImageView) replyDialog.findViewById(R.id.img_app);

        Button btnClose = (Button) replyDialog.findViewById(R.id.btnClose);
        Button btnView = (Button) replyDialog.findViewById(R.id.btnView);

        try {
            // An unknown package throws NameNotFoundException, which is caught, so the view keeps
            // its layout image.
            imgApp.setImageDrawable(context.getPackageManager().getApplicationIcon(selectedNotification.name));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView txt_title = (TextView) replyDialog.findViewById(R.id.txt_title);

        LinearLayout textlayout = (LinearLayout)replyDialog.findViewById(R.id.text_layout);

        LinearLayout messagelayout = (LinearLayout)replyDialog.findViewById(R.id.message_layout);

        final CustomEditText edit_msg = (CustomEditText) replyDialog.findViewById(R.id.edit_msg);

        edit_msg.setHint(LocalizedText.getText("ReplyLabel"));

        imgProfile.setImageBitmap(selectedNotification.largeIcon);
        txt_title.setText(selectedNotification.contentTitle.trim());

        NotificationItem r = selectedNotification;

        TextView highText = new TextView(context);
        TextView normalText = new TextView(context);
        normalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        highText.setPadding(0,0,0,20);

        normalText.setTextAppearance(context, R.style.Roboto_Regular);
        normalText.setTextColor(context.getResources().getColor(R.color.colorLightGray));
        // summaryText is drawn with the current search query highlighted, below the plain
        // contentText added first.
        SearchHighlighter.setHighlightedText(r.summaryText, HomeActivity.searchQuery, highText);
        normalText.setText(r.contentText.trim());

        textlayout.addView(normalText);
        textlayout.addView(highText);

        try {
            // A null website throws inside this try and is only printed, so no website line is
            // added.
            if (!r.website.equalsIgnoreCase("")) {
                TextView webView = new TextView(context);
                webView.setEllipsize(TextUtils.TruncateAt.END);
                webView.setText(r.website.trim());
                textlayout.addView(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        ViewTreeObserver vto = messagelayout.getViewTreeObserver();
        // Registered before show so the cap applies on the first layout. The listener is never
        // removed, so it runs on every later layout pass too.
        vto.addOnGlobalLayoutListener(new ViewHeightListener(context,messagelayout,shadow));



        // Asks for the keyboard to be visible as soon as the dialog opens.
        replyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        replyDialog.show();

        img_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace-only text is ignored and the dialog stays open. When there is no
                // default SMS app, the comparison with null is false and sendReply is used.
                if(!edit_msg.getText().toString().trim().equalsIgnoreCase("")){
                    replyDialog.dismiss();
                        if(selectedNotification.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(context)))
                        {
                            // sortKey is used as the destination phone number.
                            sendSms(edit_msg.getText().toString(),selectedNotification.sortKey);
                        }
                        else
                        {
                            sendReply(context,selectedNotification,edit_msg.getText().toString());
                        }

                        // History is saved after the send call, whatever that call's outcome.
                        saveReplyToHistory(position,context,edit_msg.getText().toString(),selectedNotification,groupIndex,replyIndex,type);

                }
            }
        });

        edit_msg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Send action is consumed even when the text is empty. Other actions return
                // false so the editor handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    if(!edit_msg.getText().toString().trim().equalsIgnoreCase("")){

                        replyDialog.dismiss();
                            if(selectedNotification.name.equalsIgnoreCase(PackageUtils.getDefaultSmsPackage(context)))
                            {
                                sendSms(edit_msg.getText().toString(),selectedNotification.sortKey);
                            }
                            else
                            {
                                sendReply(context,selectedNotification,edit_msg.getText().toString());
                            }

                            saveReplyToHistory(position,context,edit_msg.getText().toString(),selectedNotification,groupIndex,replyIndex,type);
                    }
                    return true;
                }
                return false;
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyDialog.dismiss();
            }
        });

        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyDialog.dismiss();
                // Opens the group item passed in, not the child chosen as selectedNotification.
                NotificationLauncher.openNotificationTarget(context,item);
            }
        });

    }

    /**
     * Puts the same reply text under every result key of the action's RemoteInputs, attaches them
     * to a fill-in intent and sends the action's PendingIntent with it. Without an action, the app
     * of selectedNotification is opened instead.
     */
    public static void sendReply(Activity context, NotificationItem n, String reply)
    {
        if (n != null) {
            NotificationCompat.Action wearableAction = n.action;
            if (wearableAction != null) {
                Intent localIntent = new Intent();
                Bundle localBundle = new Bundle();
                RemoteInput[] arrayOfRemoteInput = wearableAction.getRemoteInputs();
                int j = arrayOfRemoteInput.length;
                int i = 0;
                for(;i<j;i++){
                    RemoteInput remoteInput = arrayOfRemoteInput[i];
                    Log.i("","RemoteInput: "+remoteInput.getLabel());
                    localBundle.putCharSequence(remoteInput.getResultKey(), reply);

                }
                RemoteInput.addResultsToIntent(wearableAction.getRemoteInputs(), localIntent, localBundle);

                try {
                    // The fill-in intent carries the RemoteInput results to the receiving app,
                    // using request code 0.
                    wearableAction.actionIntent.send(context, 0, localIntent);
                    // For this package, HomeActivity is scheduled to start 100 ms later through an
                    // RTC alarm, and the current activity finishes. FLAG_CANCEL_CURRENT replaces
                    // any earlier PendingIntent with request code 0.
                    if(n.name.contains("com.google.android.gm")){

                        // restart the home screen shortly after finishing
                        Intent mStartActivity = new Intent(context, HomeActivity.class);
                        int mPendingIntentId = 0;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        context.finish();
                    }

                } catch (PendingIntent.CanceledException e1) {

                    NotificationLauncher.launchApp(context,selectedNotification);

                }
            }
            else
            {

                try {

                    NotificationLauncher.launchApp(context,selectedNotification);



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }


    /**
     * ACTION_CALL needs the CALL_PHONE permission. Without it, startActivity throws a
     * SecurityException, which is not caught here. The contact text is appended to "tel:" without
     * any cleanup.
     */
    public static void callNumber(Context context,String contact){
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+contact));
        context.startActivity(callIntent);
    }

    public static void callViaSkype(Context context,NotificationItem item){
        try{

            // Takes the text between the first and second "=". For example, "id=live:abc" gives
            // "live:abc". A key without "=" throws, and a toast is shown.
            String sortKey = item.sortKey.split("=")[1];

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(item.name);
            intent.setData(Uri.parse("skype:"+sortKey+"?call=true"));
            context.startActivity(intent);
        }
        catch (Exception e){

            Toast.makeText(context, "Unable to call !", Toast.LENGTH_SHORT).show();
        }

    }

    public static void sendSms(String msg, String number){
        SmsManager sms = SmsManager.getDefault();
        // No sent or delivery PendingIntents are passed, so the outcome is not reported back.
        sms.sendTextMessage(number, null, msg, null, null);
    }

    public static boolean isReplyDialogShowing(){

        return replyDialog!=null&&replyDialog.isShowing();
    }

    /**
     * Returns 30% of the display height in pixels. For example, a height of 1920 gives 576.
     */
    private static int getMaxDialogHeight(Context context){

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        return (int) (outMetrics.heightPixels * 0.3);


    }

    /**
     * Builds a reply item, stores it with insertReply and appends it to the in-memory lists chosen
     * by From ("Convo", "TimeLine" or "DayView"). Any exception is only printed, so the UI lists
     * may stay unchanged.
     */
    private static void saveReplyToHistory(int GroupPosition, Activity context,String reply,
                                           NotificationItem selectedNotification,int groupIndex,int replyIndex,String From)
    {
        NotificationItem replyItem = new NotificationItem();
        try {

            replyItem.count = selectedNotification.count;
            // "Me" as the title and birthday "S" mark this item as the user's own reply.
            // showReplyDialog relies on this marker to skip it.
            replyItem.contentTitle ="Me";
            replyItem.summaryText = reply;
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormats.getDateTimeFormat());
            replyItem.contentText = dateFormat.format(new Date()).toString();
            replyItem.sender= dateFormat.format(new Date()).toString();
            replyItem.read = false;
            replyItem.action = null;
            replyItem.frameworkAction = null;
            replyItem.name = selectedNotification.name;
            // sortKey holds the conversation title, and company holds the current month name.
            replyItem.sortKey = selectedNotification.contentTitle;
            replyItem.group = "text";
            replyItem.category = selectedNotification.category;
            replyItem.address= selectedNotification.address;
            replyItem.company = (String) android.text.format.DateFormat.format("MMMM",new Date());
            replyItem.birthday = "S";
            SimpleDateFormat df = new SimpleDateFormat(DateFormats.getDateFormat());
            replyItem.ticker= df.format(new Date()).toString();
            if(selectedNotification.name.equals("com.google.android.gm")) {
                replyItem.website= reply;
            }
            EventDatabase database = new EventDatabase(context);

            // The value returned by insertReply, cast to int, becomes the item's count.
            int childCount = (int) database.insertReply(replyItem);
            replyItem.count = childCount;
            // The reply item is added to its own children list.
            replyItem.children.add(replyItem);
            if(From.equals("Convo")){
                // For "Convo", the reply goes to the event at replyIndex in the group at
                // groupIndex. It is also appended to the first pending item with the same title
                // that has a child with the same summaryText. The loop then stops.
                NotificationCache.eventList.get(groupIndex).events.get(replyIndex).children.add(replyItem);
                for(int i=0;i<NotificationCache.pendingList.size();i++){
                    if(NotificationCache.pendingList.get(i).contentTitle.equals(selectedNotification.contentTitle)){
                        boolean notify = false;
                        NotificationItem pItem = NotificationCache.pendingList.get(i);

                        for(int j=0;j<pItem.children.size();j++){
                            if(pItem.children.get(j).summaryText.equals(selectedNotification.summaryText)){
                                NotificationCache.pendingList.get(i).children.add(replyItem);
                                notify = true;
                                break;
                            }
                        }
                        if(notify){
                            break;
                        }

                    }


                }
                // Convo posts an AppItem and returns here, so the post of selectedNotification at
                // the end is skipped.
                EventBus.getDefault().post(new AppItem());
                return;
            }
            if(From.equals("TimeLine")){
                // GroupPosition indexes tempList, the list on screen: pendingList itself, or the
                // search results during a search. Events inserted at the top of pendingList since
                // the dialog opened shift it: 10 pending items, groupIndex 8, GroupPosition 2 gives
                // index 4. When groupIndex equals the size, GroupPosition is used as is.
                if(groupIndex==NotificationCache.pendingList.size() || NotificationCache.tempList != NotificationCache.pendingList){
                    NotificationCache.tempList.get(GroupPosition).children.add(replyItem);
                }
                else{
                    int index = ((NotificationCache.pendingList.size()-groupIndex) + GroupPosition);
                    NotificationCache.pendingList.get(index).children.add(replyItem);
                }
            }
            // Matched case-insensitively, unlike the two checks above. replyIndex indexes
            // DayViewAdapter.items here.
            if(From.equalsIgnoreCase("DayView")){
                DayViewAdapter.items.get(replyIndex).children.add(replyItem);
                for(int i=0;i<NotificationCache.pendingList.size();i++){
                    if(NotificationCache.pendingList.get(i).contentTitle.equals(selectedNotification.contentTitle)){
                        boolean notify = false;
                        NotificationItem pItem = NotificationCache.pendingList.get(i);

                        for(int j=0;j<pItem.children.size();j++){
                            if(pItem.children.get(j).summaryText.equals(selectedNotification.summaryText)){
                                NotificationCache.pendingList.get(i).children.add(replyItem);
                                notify = true;
                                break;
                            }
                        }
                        if(notify){
                            break;
                        }
                    }
                }
            }

            // "TimeLine", "DayView" and any other From value end by posting the answered
            // notification.
            EventBus.getDefault().post(selectedNotification);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Builds one RemoteInput result, with key "Call" and value "Call back". It sends the framework
     * action's PendingIntent with this result, restricted to the notification's package. Without
     * an action, the app's launcher is opened. A canceled PendingIntent shows its exception text
     * in a toast.
     */
    public static void callBack(Context context, NotificationItem n){
        try{
            Notification.Action wearableAction = n.frameworkAction;
            if(wearableAction!=null){
                Intent intent = new Intent();
                intent.setPackage(n.name);
                Bundle bundle = new Bundle();
                RemoteInput hangOutRemoteInput = new RemoteInput.Builder("Call")
                        .setLabel(null)
                        .setChoices(null)
                        .addExtras(null)
                        .setAllowFreeFormInput(true)
                        .build();
                RemoteInput [] myRemoteInputs = { hangOutRemoteInput};
                bundle.putCharSequence("Call", "Call back");

                RemoteInput.addResultsToIntent(myRemoteInputs, intent, bundle);

                try{
                    wearableAction.actionIntent.send(context, 0, intent);
                }
                catch (PendingIntent.CanceledException e){
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            }
            else{
                try{
                    NotificationLauncher.launchApp(context,n);

                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Caps the watched layout's height and reveals the shadow view once content grows too tall. It
     * only ever shrinks: it never restores the height or hides the shadow again.
     */
    static class ViewHeightListener implements ViewTreeObserver.OnGlobalLayoutListener{

        /**
         * Static, with 350 as the starting value. Each constructor overwrites it for all instances
         * with 30% of the display height.
         */
        private static int maxHeight = 350;
        View shadowView;

        private View layout;
        public ViewHeightListener(Context context,View layout,View shadow){

            this.layout = layout;
            this.shadowView = shadow;
            maxHeight = getMaxDialogHeight(context);
        }

        @Override
        public void onGlobalLayout() {

            // For example, with maxHeight 576, a height of 700 is set to 576 and the shadow is
            // shown, while a height of 400 is left unchanged.
            int height = layout.getHeight();

            if(height>maxHeight){
                layout.getLayoutParams().height = maxHeight;
                shadowView.setVisibility(View.VISIBLE);

            }
        }
    }

}
