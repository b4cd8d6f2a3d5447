/*
 * Opens the app or conversation behind a timeline notification item. openNotificationTarget first
 * records the open and sends an analytics event. It then matches the item's package name against a
 * fixed sequence of branches. A branch either builds an intent from the item's sortKey, its JSON
 * payload or a contacts data-row id found by display name and MIME type, or it fires a stored
 * PendingIntent. Branches that fail or find no target usually end in fallbackAction, which sends
 * the first child's PendingIntent and otherwise lets launchApp start the package's launcher
 * activity.
 */
package app.timeline;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.activity.YouTubeActivity;
import io.evravio.utils.App;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationLauncher {

    /**
     * Returns the WhatsApp number of the contact: the trimmed profile text of the first contact
     * row with this display name and that profile MIME type. Returns "" when no row matches.
     */
    public static String getWhatsAppNumber(Context context, String contactName)
    {
        // Get the WhatsApp profile entry of the contact

        ContentResolver resolver = context.getContentResolver();
        // Only DATA3 is projected. It is named through the Phone constant, but on these
        // profile-typed rows it is simply the third generic data column.
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{
                ContactsContract.CommonDataKinds.Phone.DATA3},

                // the selection criteria
                ContactsContract.Data.DISPLAY_NAME + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",

                // the selection args
                new String[]{contactName, "vnd.android.cursor.item/vnd.com.whatsapp.profile"},

                // the sort order (if any)
                null);

        // read the profile text of the first match
        String number = "";
        // No sort order is given, so when several contacts share the display name, the provider's
        // row order decides which one is used.
        if(cursor.moveToNext())
        {
            number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3));
        }
        cursor.close();

        // The replace is case-sensitive and removes every occurrence of "Message". For example,
        // "Message +49 151 23" becomes " +49 151 23", and the trim on return gives "+49 151 23".
        if(!number.equalsIgnoreCase("")){
            number = number.replace("Message", "");
        }
        // return the result
        return number.trim();

    }

    /**
     * Deletes every run of non-digits, so "+49 (151) 23" gives "4915123". Input without any digits
     * gives "", and a null input throws.
     */
    public static String stripNonDigits(String input) {
        return input.replaceAll("\\D+", "");
    }

    /**
     * Returns the id of the first data row whose display name and MIME type match, or null when
     * none does. The contact's alternative names are tried as well, so a conversation titled with
     * a nickname can still resolve.
     */
    public static String findContactId(String contactName, Context context, String mimeType) {

        String lookupKey = ContactImageLoader.findLookupKey(contactName,context);
        ArrayList<String> allNames = new ArrayList<>();

        String contactID = null;

        // An empty lookup key means only the given name is tried. Otherwise findAllNames supplies
        // the list of names, and an empty list leaves the result null.
        if(lookupKey.equalsIgnoreCase("")){
            allNames.add(contactName);
        }
        else{
            allNames = ContactImageLoader.findAllNames(context,lookupKey,contactName);
        }


        // Names are tried in list order, and the loop stops at the first name that yields a row. A
        // later name can therefore never override an earlier match.
        for(String name : allNames)
        {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,new String[]{
                    ContactsContract.Contacts._ID},

                    // the selection criteria
                    ContactsContract.Data.DISPLAY_NAME + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",

                    // the selection args
                    new String[]{name, mimeType},

                    // the sort order (if any)
                    null);
            if(cursor.moveToNext())
            {
                contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
            cursor.close();
            if(contactID!=null){
                break;
            }
        }

        return contactID;
    }

    /**
     * Records the open, then tries each package branch in order. Each branch returns, so at most
     * one target is launched. Any exception not caught inside a branch ends in fallbackAction, as
     * the branches' own catches do.
     */
    public static void openNotificationTarget(Activity context,NotificationItem item) {


        // Recording and analytics sit in their own try. A failure there, such as an application
        // object that is not App, only prints and still lets the launch below proceed.
        try{
            RecordSaver saver = new RecordSaver();
            saver.saveRecord(context,item.parentId,item.contentTitle,item.name,"ActivityOpenApp");
            Tracker tracker = ((App) context.getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("View_Config")
                    .setAction("Launched_"+item.name)
                    .build());
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try{

            // This branch needs an exact package match and a stored PendingIntent. Without one,
            // control falls through to the contains("com.viber.voip") branch further down, which
            // looks up a contact row instead.
            if(item.name.equalsIgnoreCase("com.viber.voip")) {
                if(item.intent!=null){
                    item.intent.send();
                    return;
                }

            }

            // notifications posted by this app carry a JSON payload
            if(item.name.equalsIgnoreCase(context.getPackageName())) {
                // The payload is read from the newest child. All three keys below are required: a
                // missing one throws before the action is checked, and the fallback runs.
                NotificationItem temp = item.children.get(item.children.size()-1);

                // If summaryText is not valid JSON, the constructor throws, and the outer catch
                // runs fallbackAction.
                JSONObject jsonObject = new JSONObject(temp.summaryText);
                String action = jsonObject.getString("action");
                String videoId = jsonObject.getString("video_id");
                String provider = jsonObject.getString("provider");

                // The query embeds the coordinates and a label. For example, latitude "52.5",
                // longitude "13.4" and message "Office" give "geo:0,0?q=52.5,13.4 (Office)".
                if(action.equalsIgnoreCase("showGoogleMap")){

                    String longitude = jsonObject.getString("longitude");
                    String latitude = jsonObject.getString("latitude");
                    String message = jsonObject.getString("message");

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( "geo:0,0?q=" + latitude + "," + longitude + " (" + message + ")"));
                    context.startActivity(intent);
                    return;
                }

                if(action.equalsIgnoreCase("navigate")){


                    // A JSON null read with getString comes back as the text "null", so that text
                    // marks "no video". When a video id is present but the provider is not
                    // "youtube", nothing is started, yet the method still returns.
                    if(!videoId.equals("null")){
                        if(provider.equals("youtube")){
                            Intent intent = new Intent(context, YouTubeActivity.class);
                            intent.putExtra("video_id", videoId);
                            intent.putExtra("FromApp", true);
                            context.startActivity(intent);
                        }
                        return;
                    }

                    else{
                        // The "link" key is read only on this path. A missing link throws, and the
                        // outer catch falls back.
                        String link = jsonObject.getString("link");

                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        return;
                    }

                }
                // Any other action value does nothing. Payload items from this app never reach the
                // branches below.
                return;
            }

            // contains matches any package whose name includes "whatsapp", not only the exact
            // package.
            if(item.name.contains("whatsapp")){
                try{
                    // sortKey is expected to hold "key=value" pairs joined by "~". For example,
                    // "a=1~b=2" becomes the extras a="1" and b="2". A pair without "=" throws when
                    // keyValue[1] is read, and the catch below falls back.
                    String [] componentList = item.sortKey.split("~");
                    Intent whatsappIntent = new Intent();
                    String number     = getWhatsAppNumber(context,item.contentTitle);
                    String toNumber = stripNonDigits(item.sortKey);

                    if (!number.equalsIgnoreCase("")) {

                        if (number.startsWith("+"))
                            number = number.replace("+", "");
                        number = number.replace(" ", "");

                        whatsappIntent.putExtra("jid", number + "@s.whatsapp.net");
                        whatsappIntent.setClassName("com.whatsapp" , "com.whatsapp.Conversation");
                        context.startActivity(whatsappIntent);
                        return;
                    }

                    else if(item.sortKey.length()>0 && toNumber.length()>0){

                        for (String component : componentList) {
                            String[] keyValue = component.split("=");
                            whatsappIntent.putExtra(keyValue[0], keyValue[1]);

                        }

                        whatsappIntent.setClassName("com.whatsapp" , "com.whatsapp.Conversation");
                        context.startActivity(whatsappIntent);
                        return;

                    }
                    else{
                        // This path opens the app's launcher directly, without trying the
                        // children's PendingIntent that fallbackAction would send.
                        launchApp(context,item);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    fallbackAction(context, item);
                    return;
                }
            }

            if(item.name.contains("com.viber.voip")){
                try{
                    // The id is a data row carrying the given MIME type, which the VIEW intent
                    // opens inside the named package.
                    String contactId = findContactId(item.contentTitle,context,"vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message");
                    if(contactId!=null){
                        Intent viberIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + contactId));
                        viberIntent.addFlags(50855936);
                        viberIntent.setPackage("com.viber.voip");
                        context.startActivity(viberIntent);
                        return;
                    }
                    else{
                        fallbackAction(context,item);
                        return;
                    }

                }
                catch (Exception e){
                    fallbackAction(context, item);
                    return;
                }

            }

            // Checked before the "skype" and "facebook" branches, so an SMS package whose name
            // also contains those words goes this way. sortKey is used as the recipient. Without a
            // default SMS app the branches below are tried.
            String smsPackage = PackageUtils.getDefaultSmsPackage(context);
            if(smsPackage != null && item.name.contains(smsPackage)){
                // sortKey serves as the recipient. The package is set to item.name, the
                // notification's own package, rather than to smsPackage.
                Uri smsUri = Uri.parse("smsto:"+item.sortKey);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                intent.setPackage(item.name);
                context.startActivity(intent);
                return;
            }

            if(item.name.contains("skype")){
                try{
                    // Keys containing "@thread.skype" are not handled here and always go to the
                    // fallback.
                    if(item.sortKey.contains("@thread.skype")){
                        fallbackAction(context,item);
                        return;
                    }
                    else if(!item.sortKey.equalsIgnoreCase("")){

                        // Only the pair whose key equals "com.skype.identitiy" is used. For
                        // example, "com.skype.identitiy=live:abc~x=y" gives "skype:live:abc?chat".
                        String [] componentList = item.sortKey.split("~");
                        boolean found = false;

                        Intent skypeIntent = new Intent(Intent.ACTION_VIEW);
                        skypeIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));

                        for(int index = 0; index<componentList.length; index++){
                            String component = componentList[index];
                            String[] keyValue = component.split("=");
                            if(keyValue[0].equalsIgnoreCase("com.skype.identitiy")){
                                found = true;
                                skypeIntent.setData(Uri.parse("skype:" + keyValue[1] + "?chat"));
                                break;
                            }
                        }

                        if(found){
                            context.startActivity(skypeIntent);
                            return;
                        }
                        else{
                            fallbackAction(context,item);
                            return;
                        }

                    }
                    else{
                        fallbackAction(context,item);
                        return;
                    }
                }
                catch (Exception e){
                    fallbackAction(context, item);
                    return;
                }

            }

            // This branch follows the same contact-row lookup as the Viber branch. When no row
            // matches, it sends the stored PendingIntent before falling back.
            if(item.name.contains("com.google.android.talk")){
                try{
                    String contactId = findContactId(item.contentTitle,context,"vnd.android.cursor.item/vnd.googleplus.profile.comm");
                    if(contactId!=null){
                        Intent gHangoutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + contactId));
                        gHangoutIntent.addFlags(50855936);
                        gHangoutIntent.setPackage("com.google.android.talk");
                        context.startActivity(gHangoutIntent);
                        return;
                    }
                    else {
                        if(item.intent!=null){
                            item.intent.send();
                            return;
                        }
                        else{
                            fallbackAction(context, item);
                            return;
                        }
                    }
                }
                catch (Exception e){
                    fallbackAction(context,item);
                    return;
                }
            }

            // This branch is checked before the generic "facebook" one, so items from this package
            // never reach the URI-based branch. The cached PendingIntent is keyed by the item's
            // summaryText.
            if(item.name.contains("com.facebook.katana")){
                try{

                    if(NotificationCache.pendingIntentCache.containsKey(item.summaryText)){
                        PendingIntent pendingIntent = NotificationCache.pendingIntentCache.get(item.summaryText);
                        pendingIntent.send();
                        return;
                    }
                    else{
                        fallbackAction(context,item);
                        return;
                    }
                }
                catch (Exception e){
                    fallbackAction(context, item);
                    return;
                }

            }

            // This branch tries three paths in turn: the framework action's PendingIntent, then
            // item.intent, then a VIEW intent. A null action or intent throws a
            // NullPointerException, which moves on to the next path.
            if(item.name.contains("com.linkedin.android")) {
                try {
                    PendingIntent pendingIntent = item.frameworkAction.actionIntent;
                    pendingIntent.send();
                    return;
                }
                catch (Exception e){

                    try {
                        PendingIntent pendingIntent = item.intent;
                        pendingIntent.send();
                        return;
                    }
                    catch (Exception ex){

                        try {
                            String [] componentList = item.sortKey.split("~");
                            Intent linkedInIntent = new Intent(Intent.ACTION_VIEW);
                            linkedInIntent.setPackage(item.name);

                            // The first "uri" pair supplies the data. Without one, the intent is
                            // started with only the package set.
                            for(int index = 0; index<componentList.length; index++){
                                String component = componentList[index];
                                String[] keyValue = component.split("=");
                                if(keyValue[0].equalsIgnoreCase("uri")){

                                    linkedInIntent.setData(Uri.parse(keyValue[1]));
                                    break;
                                }
                            }

                            context.startActivity(linkedInIntent);
                            return;

                        }
                        catch (Exception exc){
                            fallbackAction(context, item);
                            return;
                        }
                    }
                }

            }



            // An empty sortKey sends item.intent or opens the launcher. Otherwise the whole
            // sortKey is parsed as the URI handed to the messenger handler activity, and any start
            // failure falls back.
            if(item.name.contains("facebook")){
                try{

                    if(item.sortKey.equals("")){
                        if(item.intent!=null){
                            item.intent.send();
                        }
                        else{
                            launchApp(context,item);
                        }
                    }
                    else{
                        ComponentName messengerQuerySenderClass = new ComponentName("com.facebook.orca", "com.facebook.messenger.intents.IntentHandlerActivity");
                        Intent messengerIntent = new Intent(Intent.ACTION_VIEW);
                        messengerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messengerIntent.setData(Uri.parse(item.sortKey));
                        messengerIntent.setComponent(messengerQuerySenderClass);
                        context.startActivity(messengerIntent);
                    }
                    return;
                }
                catch (Exception e){
                    fallbackAction(context,item);
                    return;
                }

            }

            if(item.name.contains("org.telegram.messenger")){
                try{
                    String contactId = findContactId(item.contentTitle,context,"vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile");
                    if(contactId!=null){
                        Intent telegramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/data/" + contactId));
                        telegramIntent.addFlags(50855936);
                        telegramIntent.setPackage("org.telegram.messenger");
                        context.startActivity(telegramIntent);
                        return;
                    }
                    else{
                        if(item.intent!=null){
                            item.intent.send();
                            return;
                        }
                        else{
                            fallbackAction(context, item);
                            return;
                        }
                    }
                }
                catch (Exception e){
                    fallbackAction(context, item);
                    return;
                }

            }

            if(item.name.contains("com.android.calendar") || item.name.contains("com.google.android.calendar") )
            {
                // sortKey must be the numeric event id; a non-numeric value throws and the
                // fallback runs.
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(item.sortKey));
                // A value outside the int range also throws here. After the start, the method
                // simply ends, since no later code remains.
                Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
                context.startActivity(i);


            }
            else{
                // Every package not matched by an earlier branch ends here.
                fallbackAction(context,item);
                return;
            }





        }catch (Exception e){
            e.printStackTrace();
            fallbackAction(context,item);
            return;
        }

    }

    /**
     * getLaunchIntentForPackage returns null for a package without a launcher activity. The
     * resulting NullPointerException is caught and printed, so nothing opens.
     * FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a non-Activity context.
     */
    public static void launchApp(Context context, NotificationItem item) {
        try {

            Intent intent = context.getPackageManager().getLaunchIntentForPackage(item.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The log call has its own try, so a missing child or intent does not stop the send attempt.
     * If the send fails for an empty children list, a null intent or a canceled PendingIntent,
     * launchApp is used.
     */
    private static void fallbackAction(Context context,NotificationItem item)
    {
        try{
            Log.e("Email Log",item.children.get(0).intent.toString());
        }catch (Exception e)
        {

        }
        try{
            item.children.get(0).intent.send();
        }catch (Exception e)
        {
            launchApp(context,item);
        }
    }

}
