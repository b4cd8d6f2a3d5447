/*
 * Turns a posted status-bar notification into a NotificationItem, filters it and stores new ones.
 * buildNotificationInfo fills date labels and a display time, then reads the title, text and icon
 * from the extras. The text comes either from the single-view extras or, in multi-view mode, from
 * the part after the last stored headline. After per-package sender clean-up, duplicates and
 * summary-style notifications are dropped. Items that pass get a text or call group, have their
 * actions cached by title, package and group, and are saved through EventDatabase. The static
 * textLines is set in each call before getTextLines reads it.
 */
package app.timeline;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class NotificationParser {
 
	/**
	 * Holds the lines of the most recently processed notification; it is overwritten on each
	 * buildNotificationInfo call and shared by all callers.
	 */
	static List<String> textLines;

	/**
	 * Returns the first wearable action whose title contains "reply" in any case, or null when
	 * none does.
	 */
	private static NotificationCompat.Action findReplyAction(NotificationCompat.WearableExtender wearableNotification){
    	if(wearableNotification.getActions().size()>0)
    		for (int i=0; i<wearableNotification.getActions().size();i++ ) {
    			
    		if(wearableNotification.getActions().get(i).title.toString().toLowerCase().contains("reply")){

            	return wearableNotification.getActions().get(i);
    		}
    		
        }
    	return null;
    }
	
	/**
	 * Since split keeps every segment and only index 1 is taken, the result is the part between
	 * the first and second " in " in any case: "A in B in C" gives "B". Text without " in " comes
	 * back unchanged.
	 */
	private static String extractTextAfterIn(String text){
		if(text.toLowerCase().contains(" in "))
		return text.split("(?i) in ", -1)[1];
		else
			return text;
	}
	
	
	public static List<String> getTextLines(){
		return textLines;
		
	}
	/**
	 * Never returns null: a missing array or an exception in the loop gives an empty list, and
	 * null entries are skipped.
	 */
	static List<String> getCharSequenceArrayList(Notification notification,
			String name) {
		CharSequence[] charSequences = notification.extras
				.getCharSequenceArray(name);
		List<String> textList;
		try {
			if (charSequences == null) {
				textList = new ArrayList<String>();
			} else {
				textList = new ArrayList<>(charSequences.length);
				for (CharSequence charSequence : charSequences) {
					if (charSequence != null) {
						textList.add(charSequence.toString());
					}
				}
			}
		} catch (Exception e) {
			textList = new ArrayList<String>();
		}

		return textList;
	}
    
	/**
	 * Returns the built item in every case, whether or not it passed the filter and was saved.
	 */
	public static NotificationItem buildNotificationInfo(final StatusBarNotification sbn,Context context,boolean multiViewFlag){
    	
    	NotificationItem notificationInfo=new NotificationItem();
        
        String packageName = sbn.getPackageName();
        
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
		notificationInfo.action = findReplyAction(new NotificationCompat.WearableExtender(notification));
    	
        notificationInfo.name = packageName;
        notificationInfo.extras = extras;
        notificationInfo.tag = sbn.getTag();
        notificationInfo.intent=notification.contentIntent;
        notificationInfo.read=false;
        Calendar calendar=Calendar.getInstance();
        
    	// The labels use the current date, such as "MON,5", and the current month name, in the
    	// same form as calendar items.
    	String[] days={"SUN","MON","TUE","WED","THU","FRI","SAT"};
    	String day=days[calendar.get(Calendar.DAY_OF_WEEK)-1];
    	String date=calendar.get(Calendar.DATE)+"";
    	notificationInfo.address=day+","+date;
        
        notificationInfo.company=(String) DateFormat.format("MMMM", new java.util.Date());
        notificationInfo.ticker=new SimpleDateFormat(DateFormats.getDateFormat()).format(new java.util.Date()).toString();
        notificationInfo.group="notification";
       
      
        notificationInfo.timestamp=sbn.getNotification().when;
        Date resultdate = new Date(notificationInfo.timestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormats.getDateTimeFormat());
        notificationInfo.contentText=dateFormat.format(resultdate).toString();
        notificationInfo.sender=dateFormat.format(new java.util.Date()).toString();
        
        // Use the current time unless the notification time lies ahead of it
        try
        {
	        // Both strings are parsed back, so they are compared at the pattern's precision. A
	        // when of 0 or any past time yields the present time, and a parse failure keeps the
	        // posted time.
	        SimpleDateFormat dateFormat_combined = new SimpleDateFormat(DateFormats.getDateTimeFormat());
	        Date now = dateFormat_combined.parse(notificationInfo.sender);
	        Date posted = dateFormat_combined.parse(notificationInfo.contentText);
	        if (!now.before(posted)) notificationInfo.contentText = notificationInfo.sender;
        }
        catch (Exception exc) {}
        
        NotificationParser.textLines=getCharSequenceArrayList(notification,"android.textLines");
        
        
        if(extras!=null){
        	
        	try{
        				
        	// String.valueOf turns a missing title into the text "null", which the filter below
        	// tests for.
        	notificationInfo.contentTitle= String.valueOf(extras.getCharSequence("android.title"));
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
            // A contact photo found for the title takes precedence over the notification's own
            // large icon.
            notificationInfo.largeIcon= ContactImageLoader.getContactPhoto(notificationInfo.contentTitle, context);
			if(notificationInfo.largeIcon==null){
            	// From Android 6 on the extra is an Icon; its bitmap is the photo.
            	Object largeIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            	if (largeIcon instanceof Icon) largeIcon = ((Icon) largeIcon).loadDrawable(context);
            	notificationInfo.largeIcon = largeIcon instanceof BitmapDrawable ? ((BitmapDrawable) largeIcon).getBitmap()
            			: largeIcon instanceof Bitmap ? (Bitmap) largeIcon : null;
			}
            // Small icons are discarded
            try{
            // A null icon throws inside this try and stays null. An image whose PNG encoding is
            // under 8000 bytes is also dropped.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            notificationInfo.largeIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            if(byteArray.length<8000)notificationInfo.largeIcon=null;
            }catch(Exception e){
            	
            }
        	if(!multiViewFlag){
        		String msg="";
        		for (String key : extras.keySet()) {
        			if(key.equalsIgnoreCase("android.text")){
        			msg = msg+extras.get(key);
        			break;
        			}
        		}
        		
        		// A call-in-progress text is replaced by a fixed call label.
        		if((msg).contains("Call in progress")){
        			msg="Viber call";
        		}
        		notificationInfo.summaryText=msg;
            	List<String> list=getTextLines();
    			// When text lines are present, the first line replaces the android.text value.
    			if(list!=null&&list.size()>0)
    			{
    				notificationInfo.summaryText=list.get(0);
    			}
    			else
    				notificationInfo.summaryText=msg;
    			// For these summary titles, the ticker supplies sender and text, split at colons:
    			// "X: hello" gives the title "X" and the text " hello" with its leading space.
    			// Anything after a second colon is dropped.
    			if(notificationInfo.contentTitle.contains("unread messages")){
    				try{
    					
    					if((sbn.getNotification().tickerText!=null)){
    						String ticker=sbn.getNotification().tickerText.toString();
    						if(ticker.contains(": ")){
    							notificationInfo.contentTitle=ticker.split(":")[0];
    							notificationInfo.summaryText=ticker.split(":")[1];
    						}
    					}
    				}
    				catch(Exception e){
    					
    				}
    			}
        	}else{
                // A null text makes the split below throw, which is caught, and the summary then
                // becomes empty.
                String text = NotificationParser.getCharSequenceText(notification, "android.text");
            	
                EventDatabase eventDatabase=new EventDatabase(context);
                String lastHeadline = eventDatabase.getLastHeadline(notificationInfo);
                // Keep only the text after the last stored headline; nothing new marks a duplicate
                if(!lastHeadline.equalsIgnoreCase(""))
                	if(!notificationInfo.summaryText.equalsIgnoreCase("Dup"))
                	try
                	{
        	            // The stored headline is matched literally. For text "A B C" and headline
        	            // "B", the rest is " C". If nothing follows the headline, the item is
        	            // marked "Dup".
        	            String parts[] = text.split(Pattern.quote(lastHeadline));
    	            	if (parts.length>1) text = parts[1];
            	            else notificationInfo.summaryText = "Dup";
                	}
	            	catch(Exception e){}
                	
                if (!notificationInfo.summaryText.equalsIgnoreCase("Dup")) notificationInfo.summaryText = text != null ? text : "";
            	
        	}
        	
        }
        
        // Applied to every title, including the "null" placeholder.
        notificationInfo.contentTitle = extractTextAfterIn(notificationInfo.contentTitle);
        // WhatsApp titles lose a "(2 messages)" count and become the sender, or the "unread
        // messages" mark the filter drops; the newest WhatsApp image name is kept so the card can
        // show an image saved after it. Facebook titles become the name taken from the text.
        try {
        	if (packageName.equals("com.whatsapp")) {
        		notificationInfo.contentTitle = NameTrimmer.cleanName(notificationInfo);
        		notificationInfo.contentTitle = SenderResolver.resolveSender(notificationInfo);
        		notificationInfo.rawData = WhatsAppImages.getLatestImageName();
        	} else if (packageName.equals("com.facebook.katana")) {
        		notificationInfo.contentTitle = TextParser.parseSender(notificationInfo);
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Drops duplicates and summary-style notifications. A notification without a title (read
        // as "null") or without a text passes only when showEmptyEvents is "ON".
        if ( !notificationInfo.summaryText.equalsIgnoreCase("Dup")
        		&& ( !notificationInfo.contentTitle.toLowerCase().equals("null") || AppSettings.showEmptyEvents.equals("ON") )
        		&& ( !notificationInfo.summaryText.trim().isEmpty() || AppSettings.showEmptyEvents.equals("ON") )
        		&& !notificationInfo.contentTitle.toLowerCase().contains("unread messages")
        		&& !notificationInfo.summaryText.toLowerCase().contains("you have new messages")
        		&& !notificationInfo.contentTitle.toLowerCase().contains("you have new messages") )
        {
            
    		// category keeps the title as filtered, before the missed-call swap below.
    		notificationInfo.category = notificationInfo.contentTitle;
    		Log.i("getContactNo", "Viber " + notificationInfo.category);

    		// The group is "call" when the text mentions an ongoing, missed or incoming call, and
    		// "text" otherwise.
    		if(!notificationInfo.summaryText.contains("Ongoing call") && !notificationInfo.summaryText.contains("Missed call") && !notificationInfo.summaryText.contains("Incoming call")){
    			
         		notificationInfo.group="text";
    		}else{
    			
    			notificationInfo.group="call";
    		}
    		// For missed-call titles, the title and text trade places so the caller's name becomes
    		// the title, and the group is set to call.
    		if(notificationInfo.contentTitle.contains("Missed Call")||notificationInfo.contentTitle.contains("Missed Calls")){
    			notificationInfo.group="call";
    			String temp=notificationInfo.contentTitle;
    			notificationInfo.contentTitle=notificationInfo.summaryText;
    			notificationInfo.summaryText=temp;
    		}
            
            try{
	            // Every action whose title contains "Call" is stored, so the last one wins. A
	            // notification without actions throws here, and the error is ignored.
	            for (Notification.Action action : sbn.getNotification().actions ){
			      	if (action.title.toString().contains("Call")||action.title.toString().contains("Call back"))
			      	{
			      		notificationInfo.frameworkAction=action;
			      		NotificationCache.frameworkActionCache.put(notificationInfo.contentTitle+notificationInfo.name+notificationInfo.group, action);
			      		Log.e("MemoryModule ",action.title.toString());
			      	}
	          	}	
            }catch(Exception e){
            	
            }
       
            try{
            	EventDatabase eventDatabase=new EventDatabase(context);
            	// Both caches are keyed by title, package and group joined after the swap above,
            	// so a reader must build the same key.
            	NotificationCache.actionCache.put(notificationInfo.contentTitle+notificationInfo.name+notificationInfo.group, notificationInfo.action);

            	// The item is saved only when both database checks return true.
            	if(eventDatabase.isNewEvent(notificationInfo))
        		 {	
        		 
        			 if(eventDatabase.isDuplicateByExtra(notificationInfo,""))
        			 	{
        				 	eventDatabase.saveEvent(notificationInfo);
			        
        			 	}
        		 }
        		 
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
        else
        	Log.i("Viber", "Message Not inserted "+
                             "\n Event_Text=" + notificationInfo.summaryText + 
                             "\nEvent_Headline=" + notificationInfo.contentTitle +
                             "\nSHOW_EMPTY_EVENTS=" + AppSettings.showEmptyEvents);
        
        return notificationInfo;
    }
    
    /**
     * Returns null, not an empty string, when the extra is missing.
     */
    public static String getCharSequenceText(Notification notification, String key) {
		CharSequence cs = notification.extras.getCharSequence(key);
		return cs != null ? cs.toString() : null;
	}
    
}
