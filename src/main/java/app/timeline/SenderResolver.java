/*
 * Works out the sender of a message notification and rewrites the item's title and text in place.
 * A tagged notification, or one whose stored time is over 20 seconds old, yields "unread
 * messages", which NotificationParser's filter then drops once the result becomes the title. An
 * item with neither a tag nor a phone yields an empty string. Otherwise numeric titles are
 * normalised to a "+" form, and "part@part" titles move their first part into the text. Errors are
 * logged and return the sender found so far.
 */
package app.timeline;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SenderResolver {

	public static String resolveSender(NotificationItem notificationInfo) {		
		 String sender = "";
		 try {
		 if (notificationInfo.tag == null) {
            
            if (notificationInfo.phone != null) {
                    
                    SimpleDateFormat dateFormat_combined = new SimpleDateFormat(DateFormats.getDateTimeFormat());
                    // The present time goes through the same format and parse as contentText, so
                    // both are compared at the pattern's precision.
                    Date now = dateFormat_combined.parse(dateFormat_combined.format(new java.util.Date()).toString());
                    Date posted = dateFormat_combined.parse(notificationInfo.contentText);
                    long diff = now.getTime() - posted.getTime();        
                    
                    long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                    // Notifications older than 20 seconds are treated as unread summaries
                    if (diffSeconds > 20) sender = "unread messages";
                    else {


                            if(notificationInfo.contentTitle.equalsIgnoreCase("WhatsApp")){
                                    // The sender is the text before the first colon: the summary
                                    // "X: hi" gives the title "X" and the summary "hi".
                                    notificationInfo.contentTitle = notificationInfo.summaryText.split(":")[0].trim();
                                    notificationInfo.summaryText = notificationInfo.summaryText.replace(notificationInfo.contentTitle+": ", "");
                            }
                            else
                                    notificationInfo.email = "";

                            sender = notificationInfo.contentTitle;

                            // Titles made only of digits and "+" become "+" plus the number read
                            // as a long, which drops leading zeros: "+0123" gives "+123". If the
                            // digits are too long for a long, parseLong throws and the title stays
                            // without its plus signs.
                            if ( ( sender.matches("[+0-9]+") ) || ( sender.matches("[0-9]+") ) )
                            {
                                try
                                {
                                    notificationInfo.contentTitle = notificationInfo.contentTitle.replace(" ","");
                                    if (notificationInfo.contentTitle.startsWith("+"))
                                            notificationInfo.contentTitle = notificationInfo.contentTitle.substring(1);
                                    if (notificationInfo.contentTitle.contains("+"))
                                            notificationInfo.contentTitle = notificationInfo.contentTitle.replace("+", "");
                                    notificationInfo.contentTitle = "+" + Long.parseLong(notificationInfo.contentTitle);
                                }
                                catch(Exception e) {}
                            }
                            else
                                    sender = notificationInfo.contentTitle.trim();
                       
                    // Group messages carry the group in the title, separated by "@"
                    if(notificationInfo.contentTitle.contains("@")){
                            
                            notificationInfo.summaryText=notificationInfo.contentTitle.split("@")[0]+": "+notificationInfo.summaryText;
                            notificationInfo.email=notificationInfo.contentTitle;
                            Log.e("Whatsapp Group", notificationInfo.email+" : "+"User="+notificationInfo.contentTitle.split("@")[1]);
                            sender = notificationInfo.contentTitle.split("@")[1];
                    }
                    else
                            sender = notificationInfo.contentTitle;
                    }
                            
                    
            }
           }
		 else
			 sender = "unread messages";
		 
		 } catch (Exception exp) {
             Log.e("Whatsapp", exp.toString());

     }
		 return sender;
	}

}
