/*
 * Reads calendar event instances from the device's calendar provider for a window that runs from
 * the start of today to a configurable number of days ahead, and turns each one into a
 * NotificationItem for the timeline. getUpcomingEvents queries the instances table and formats
 * each start with formatTimestamp. It moves recurring events from their first start to their next
 * occurrence and fills the day, month and label fields. It keeps only items that have not started
 * and whose calendar package is listed in AppSettings.appClasses, then sorts them by start time
 * with DATE_COMPARATOR. Results collect in the events field, which outlives each call.
 */
package app.timeline;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarEventReader
{
    Context context;

    ContentResolver contentResolver;

    
    /**
     * Shared across calls of getUpcomingEvents: each call appends to this list and returns the
     * same list object, so items from an earlier call remain in it and take part in the check
     * against the last added title.
     */
    ArrayList<NotificationItem> events = new ArrayList<NotificationItem>();

    /**
     * The getString indices in getUpcomingEvents depend on this order (title at 0, start at 2,
     * event id at 8), so inserting a column shifts every later index.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Instances.TITLE,           // 0
            CalendarContract.Instances.DESCRIPTION,     // 1
            CalendarContract.Instances.DTSTART,         // 2
            CalendarContract.Instances.DTEND,           // 3
            CalendarContract.Instances._ID,             // 4
            CalendarContract.Instances.EXDATE,          // 5
            CalendarContract.Instances.RRULE,           // 6
            CalendarContract.Instances.RDATE,           // 7
            CalendarContract.Instances.EVENT_ID         // 8
    };
    
    
    public CalendarEventReader(Context context)
    {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }
    
    /**
     * Turns a millisecond start string from the provider into text in the app's date-time pattern.
     * Dividing by 1000 and multiplying back drops the milliseconds, so 1500 formats as 1000 ms
     * after the epoch. A null or non-numeric input is caught and yields null. The recurring
     * branches and DATE_COMPARATOR parse the result with yyyy-MM-dd HH:mm:ss, so they work only
     * while DateFormats.getDateTimeFormat() produces that form.
     */
    String formatTimestamp(String startMillis){
        String timestamp = null;
        try {
            long seconds = Long.valueOf(startMillis);
            seconds=seconds/1000;
            SimpleDateFormat formatter = new SimpleDateFormat(DateFormats.getDateTimeFormat());
            timestamp=formatter.format(new java.util.Date(seconds*1000));
        } catch (Exception e) { e.printStackTrace(); }
        return timestamp;
    }


    /**
     * Orders items by the start time held in contentText. Equal times compare as 0.
     */
    private static final Comparator<NotificationItem> DATE_COMPARATOR = new Comparator()   {
        // One parser instance serves every comparison, and each contentText must match this
        // pattern exactly.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        public int compareItems(NotificationItem item1, NotificationItem item2)
        {   
            Date date1=null,date2=null;
            try {
                date1 = simpleDateformat.parse(item1.contentText);
                date2 = simpleDateformat.parse(item2.contentText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            long time1 = date1.getTime();
            long time2 = date2.getTime();
            if (time1>time2) return 1; 
            else if (time1<time2) return -1;
            else return 0;
        }

        // The comparator is declared raw, so the sort calls this Object overload, which casts both
        // arguments to NotificationItem and delegates.
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareItems((NotificationItem)arg0, (NotificationItem)arg1);
        }
    };

    public ArrayList<NotificationItem> getUpcomingEvents()
    {
        // The lookahead setting is read as its first space-separated word, so "14 days" gives
        // "14", and a null or empty setting falls back to 7 days. That word must be an integer, or
        // the parseInt calls throw.
        String upcomingDays = "";
        if (AppSettings.eventLookahead==null)
        {
            upcomingDays = "7";
        }
        else if (AppSettings.eventLookahead.equalsIgnoreCase(""))
        {
            upcomingDays = "7";
        }
        else
            upcomingDays = AppSettings.eventLookahead.split(" ")[0];

        Calendar today = Calendar.getInstance();
        // This five-argument set resets only the hour and minute, so the window begins at midnight
        // plus the current seconds and milliseconds.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE),0, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(upcomingDays.trim()));

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The instances URI takes begin and end as two appended path segments in epoch
        // milliseconds, in that order. The provider returns every instance overlapping that range,
        // already expanded from its recurrence rule.
        ContentUris.appendId(builder, today.getTimeInMillis());
        ContentUris.appendId(builder, calendar.getTimeInMillis());

        Uri uri = builder.build();
        Cursor query = contentResolver.query(uri, EVENT_PROJECTION, null, null, "dtstart ASC");
        try {
            if (query.getCount() > 0) {
                while (query.moveToNext()) {
                    NotificationItem calendarEventInfo = new NotificationItem();
                   
                    calendarEventInfo.contentTitle = query.getString(0);
                    calendarEventInfo.summaryText = query.getString(1);
                    // DTSTART in the instances table is the event's own start, so for a recurring
                    // event it is the first occurrence rather than this instance; the rrule block
                    // below corrects contentText.
                    String timestamp = formatTimestamp(query.getString(2));
                    calendarEventInfo.contentText = timestamp;
                   
                    // Above API level 22 the Google calendar package name is used. NotificationLauncher
                    // opens either of the two names.
                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                    		calendarEventInfo.name = "com.google.android.calendar";
                    }
                    else
                    	calendarEventInfo.name = "com.android.calendar";
                      
                    	calendarEventInfo.group = "calender";
                	
                    calendarEventInfo.ticker = timestamp.split(" ")[0];
                    // The event id is the sort key, so all instances of one event share it.
                    calendarEventInfo.sortKey = query.getString(8);
                    calendarEventInfo.action = null;
                    calendarEventInfo.frameworkAction= null;
                   
                    
                    String dtend = query.getString(3);
                    String exdate = query.getString(5);
                    String rruleStr = query.getString(6);
                    String rdate = query.getString(7);
                    String eventID = query.getString(8);
                    
                    // Recurring events are moved forward to their next occurrence
                    if (rruleStr != null)
                    {
                    	
                    	// The frequency comes from the first ;-separated part, so the rule must
                    	// begin with FREQ: "FREQ=WEEKLY;BYDAY=MO,WE" gives ruleType "WEEKLY".
                    	String freqPart=rruleStr.split(";")[0];
                    	String ruleType=freqPart.split("=")[1];
                    	// "INTERVAL=2" repeats every second day, week, month or year; without it every one.
                    	Matcher intervalMatcher=Pattern.compile("INTERVAL=(\\d+)").matcher(rruleStr);
                    	int interval=intervalMatcher.find() ? Integer.parseInt(intervalMatcher.group(1)) : 1;
                    	Calendar currentDateCal = Calendar.getInstance();
                    	Calendar calEvent = Calendar.getInstance();
                    	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

                    	// byDay keeps the text after "BYDAY=" up to the next semicolon. In
                    	// "FREQ=WEEKLY;BYDAY=MO,WE;WKST=SU", end+1 skips the "=" and leaves
                    	// "MO,WE;WKST=SU", which is then cut at the semicolon to "MO,WE". A rule
                    	// without BYDAY leaves byDay empty.
                    	String byDay="";
                    	Pattern byDayPattern=Pattern.compile("BYDAY");  
                    	Matcher matcher = byDayPattern.matcher(rruleStr);
                    	while(matcher.find()){
                    		Integer start=matcher.start();  
                    		byDay=rruleStr.substring(start=(matcher.end()+1));
                    		Log.e("Calendar", "Sub:"+byDay);
                    		Pattern p=Pattern.compile(";");
                    		Matcher m=p.matcher(byDay);
                    		if(m.find()){
                    			Integer last=m.end();
                    			byDay=byDay.substring(0, last-1);
                    		}
                    		
                    	}
                    	
                    	// Only WEEKLY, MONTHLY, YEARLY and DAILY are adjusted. Any other frequency
                    	// keeps the first start, which the started-event check below removes once
                    	// it is a minute or more in the past.
                    	if ((ruleType).contains("WEEKLY"))
    					{
                    		if(!byDay.equals("")){
    						try {
    						// A later occurrence is searched for only when the parsed first start
    						// already lies before now; a first start that is still ahead stays as
    						// it is.
    						calEvent.setTime(sf.parse(timestamp));
    						if (currentDateCal.getTime().after(calEvent.getTime()))
    						{
    							
    							String[] days = { "SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    							// Weeks start on the rule's WKST day (Monday when it names none); only
    							// every interval-th week from the first start's week is taken.
    							Matcher wkst=Pattern.compile("WKST=(\\w\\w)").matcher(rruleStr);
    							// firstDay is the first start's offset from the start of its week.
    							// For a Wednesday (DAY_OF_WEEK 4) with weekStart 1 (Monday) it is
    							// (4-1-1+7)%7 = 2, and with WKST=SU it is 3.
    							int weekStart=wkst.find() ? Arrays.asList(days).indexOf(wkst.group(1)) : 1;
    							int firstDay=(calEvent.get(Calendar.DAY_OF_WEEK)-1-weekStart+7)%7;
    							Date toDate=new Date();
    							Date fromDate=calEvent.getTime();
    							long dayCount=(toDate.getTime()-fromDate.getTime())/(1000*60*60*24);
    							Boolean special_condition = false;
    							// The scan covers at most as many days as the lookahead window. If
    							// no matching day after now turns up, contentText keeps the first
    							// start and the item is dropped later as already started.
    							int dayindex = Integer.parseInt(upcomingDays);
    							
    							for(int k=1;k<=dayindex;k++)
    							{	
    								// The first step jumps dayCount whole days, landing on the
    								// first start's time of day less than a day before now. Each
    								// later step adds one day, so at step k calEvent lies
    								// dayCount+k-1 days after the first start.
    								if(k==1)
    									calEvent.add(Calendar.DAY_OF_YEAR, (int)dayCount);
    								else
    									calEvent.add(Calendar.DAY_OF_YEAR, 1);
    								
									// Example: first start on a Wednesday, Monday weeks (firstDay
									// 2), interval 2, now ten days later (dayCount 10). Step 1 is
									// day 10, a Saturday in week (10+2)/7 = 1, and is skipped.
									// Step 3 is day 12, a Monday in week 2, and is taken if byDay
									// lists MO and the time lies after now.
									if(byDay.contains(days[calEvent.get(Calendar.DAY_OF_WEEK)-1]) && (dayCount+k-1+firstDay)/7%interval==0){
	    								if(calEvent.getTime().after(currentDateCal.getTime()))
	    								{
		    								special_condition=true;
		    								calendarEventInfo.contentText = sf.format(calEvent.getTime());
		    								calendarEventInfo.ticker = calendarEventInfo.contentText.split(" ")[0];
		    								break;
	    								}
	    							}
	    							
    							}
    						}
    					} catch (ParseException e) {
    						e.printStackTrace();
    					}
                    		}
                    		else{
                    			try {
        						calEvent.setTime(sf.parse(timestamp));
        						if (currentDateCal.getTime().after(calEvent.getTime()))
        						{
        							// The do-while always advances at least one interval of weeks and
        							// stops at the first occurrence not before now.
        							do
        							{
        								
        								// With interval 2 and a first start 20 days back, one step
        								// lands 6 days ago and the next lands 8 days ahead, where
        								// the loop stops.
        								calEvent.add(Calendar.DAY_OF_YEAR, 7*interval);
        								calendarEventInfo.contentText = sf.format(calEvent.getTime());
        								calendarEventInfo.ticker = calendarEventInfo.contentText.split(" ")[0];

        							} while (calEvent.getTime().before(currentDateCal.getTime()));

        						}
        					} catch (ParseException e) {
        						e.printStackTrace();
        					}
                    		}
    					}
    					else if(ruleType.contains("MONTHLY"))
    					{
    						try {
    						calEvent.setTime(sf.parse(timestamp));
    						int monthDay=calEvent.get(Calendar.DAY_OF_MONTH);
    						if (currentDateCal.getTime().after(calEvent.getTime()))
    						{
    							do
    							{
    								
    								// Calendar clamps the day of month (Jan 31 plus one month gives
    								// Feb 28 or 29), so the first start's day is set again where the
    								// month has it, and months without it are skipped.
    								calEvent.add(Calendar.MONTH, interval);
    								calEvent.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, calEvent.getActualMaximum(Calendar.DAY_OF_MONTH)));
    								calendarEventInfo.contentText = sf.format(calEvent.getTime());
    								calendarEventInfo.ticker = calendarEventInfo.contentText.split(" ")[0];

    							} while (calEvent.getTime().before(currentDateCal.getTime()) || calEvent.get(Calendar.DAY_OF_MONTH)!=monthDay);

    						}
    					} catch (ParseException e) {
    						e.printStackTrace();
    					}
    					}
    					else if(ruleType.contains("YEARLY"))
    					{
    						try {
    						calEvent.setTime(sf.parse(timestamp));
    						if (currentDateCal.getTime().after(calEvent.getTime()))
    						{
    							do
    							{
    								
    								calEvent.add(Calendar.YEAR, interval);
    								calendarEventInfo.contentText = sf.format(calEvent.getTime());
    								calendarEventInfo.ticker = calendarEventInfo.contentText.split(" ")[0];

    							} while (calEvent.getTime().before(currentDateCal.getTime()));

    						}
    					} catch (ParseException e) {
    						e.printStackTrace();
    					}
    					}
    					else if(ruleType.contains("DAILY"))
    					{
    						try {
    						calEvent.setTime(sf.parse(timestamp));
    						if (currentDateCal.getTime().after(calEvent.getTime()))
    						{
    							do
    							{
    								
    								// With interval 3 and a first start exactly 10 days back, the
    								// steps land at -7, -4, -1 and then +2 days, and the loop
    								// stops there.
    								calEvent.add(Calendar.DATE, interval);
    								calendarEventInfo.contentText = sf.format(calEvent.getTime());
    								calendarEventInfo.ticker = calendarEventInfo.contentText.split(" ")[0];

    							} while (calEvent.getTime().before(currentDateCal.getTime()));

    						}
    					} catch (ParseException e) {
    						e.printStackTrace();
    					}
    					}
                    	
                    }
                    
                    
                    // The weekday and day of month come from the start, as moved above, and give
                    // labels such as "MON,5". company gets the month name of the current date, not
                    // of the event. A parse failure leaves all three fields unset.
                    Calendar dateCal = Calendar.getInstance();
                    try {
                    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
    				Date d1 = format.parse(calendarEventInfo.contentText.split(" ")[0]);
    				dateCal.setTime(d1);
    	           	
					String[] days={"SUN","MON","TUE","WED","THU","FRI","SAT"};
					String day=days[dateCal.get(Calendar.DAY_OF_WEEK)-1];
					String date=dateCal.get(Calendar.DATE)+"";
					calendarEventInfo.address=day+","+date;
					calendarEventInfo.company=(String) android.text.format.DateFormat.format("MMMM", new java.util.Date());
					calendarEventInfo.website="UPCOMING";
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    
                    try{
                           if (calendarEventInfo.summaryText==null)
                           {
                                   calendarEventInfo.summaryText="";
                           }
                    } catch (Exception e) { e.printStackTrace(); }
                    
                    DebugLog.log("Calender headline:" + calendarEventInfo.contentTitle + " Event_Text:" + calendarEventInfo.summaryText + " Event_Timestamp:" + calendarEventInfo.contentText +" EXTRA1:"+calendarEventInfo.address + " EXTRA2:" +calendarEventInfo.company+ " RRule: " + rruleStr + " RDate: " + rdate, context);

                    Calendar dateCal1 = Calendar.getInstance();
                    Calendar current_time = Calendar.getInstance();     
                    try {
                    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
    				Date d1 = format.parse(calendarEventInfo.contentText);
    				dateCal1.setTime(d1);
    				
    	           	long difference = dateCal1.getTime().getTime() - current_time.getTime().getTime();
    				
    				long MILLI_SECONDS = 1000L;
    		           int SECONDS = 60;
    		           int MINUTES = 60;
    		           int HOURS = 24;

    		           long milliSecondsInADay = MILLI_SECONDS * SECONDS * MINUTES * HOURS;

    		           long numerOfDays;
    		           long numerOfHours;
    		           long numerOfMinutes;

    		           long duration = difference;
    		           // Java's division truncates toward zero, so a negative difference under one
    		           // minute gives zero in all three parts. For example, -30000 ms passes,
    		           // while -90000 ms gives minutes -1 and fails. Together the checks admit
    		           // exactly the differences above minus one minute.
    		           numerOfDays = duration / milliSecondsInADay;
    		           duration = duration % milliSecondsInADay;

    		           numerOfHours = duration / (1000 * 60 * 60);
    		           duration = duration % (1000 * 60 * 60);

    		           numerOfMinutes = duration / (1000 * 60);

    		           // Only events that have not started yet are listed
    		           if (numerOfMinutes > -1 && numerOfDays >= 0 && numerOfHours>=0)
    		           {
    		        	   // Events are listed only when the settings' Calendar row (its package by
    		        	   // SDK, as Config keys it) is shown.
    		        	   if (AppSettings.appClasses.contains(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? "com.google.android.calendar" : "com.android.calendar"))
        		           {
        		        	   DebugLog.log("app name contains calender :: added", context);
	                           calendarEventInfo.read = false;
	                           calendarEventInfo.children.add(calendarEventInfo);
	                           // An item is skipped when its title matches the last added item's
	                           // title, ignoring case. Instances of one recurring event share a
	                           // DTSTART, so the dtstart order usually puts them side by side and
	                           // only the first is kept.
	                           if (events.size()>0)
	                           {
	                        	   if (!events.get(events.size()-1).contentTitle.equalsIgnoreCase(calendarEventInfo.contentTitle))
	                        		   events.add(calendarEventInfo);
	                           }
	                           else
	                        	   events.add(calendarEventInfo);
        		           }
        		           else
        		           {
        		        	   DebugLog.log("app name not contains calender", context);
        		           }
    		           }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        } catch (AssertionError ex) { } 
        finally
        {
            if (query != null && !query.isClosed())
            {
                query.close();
            }
        }
        
        
        // The list must be sorted again because the cursor was ordered by first start, while
        // recurring items now carry their next occurrence in contentText.
        Collections.sort(events,DATE_COMPARATOR);

        return events;
    }
    
}
