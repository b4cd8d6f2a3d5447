package app.timeline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MonthViewDatabase {

	String lastMatch="";
	final String tag = "DataHelperMonthView";
	EventDatabaseHelper helper;
	SQLiteDatabase database;
	Context context;


	public MonthViewDatabase(Context context) {
		helper = new EventDatabaseHelper(context);
		this.context=context;
	}
	/**
	 * If opening fails, database stays null. Every query then throws, which is caught, so lookups
	 * return empty results.
	 */
	public void open() {
		try{
			database = helper.getWritableDatabase();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	public void close() {
		try{
			database.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}




	/**
	 * Returns "" when no row matches or the query fails, never null from this method itself.
	 */
	String getUserNumber(String id){
		Cursor c = null;
		String query="SELECT User_Number FROM TblUser WHERE id=?";
		String userNumber="";
		try{


			c=database.rawQuery(query, new String[]{id});

			if(c.getCount() > 0){
				c.moveToFirst();
				userNumber=c.getString(c.getColumnIndex("User_Number"));
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
		return userNumber ;
	}
	String getDrillKey(String id){
		Cursor c = null;
		String query="SELECT Drill_Key FROM TblUser WHERE id=?";
		String drillKey="";
		try{


			c=database.rawQuery(query, new String[]{id});

			if(c.getCount() > 0){
				c.moveToFirst();
				drillKey=c.getString(c.getColumnIndex("Drill_Key"));
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
		return drillKey ;
	} 

	String getUserName(String id){

		Cursor c = null;
		String query="SELECT User_Name FROM TblUser WHERE id=?";
		String userName="";
		try{


			c=database.rawQuery(query, new String[]{id});

			if(c.getCount() > 0){
				c.moveToFirst();
				userName=c.getString(c.getColumnIndex("User_Name"));


			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
		return userName ;
	}


	ArrayList<NotificationItem> getReplies(int messageId){
		Cursor c = null;
		// Replies are matched by the parent row's id and read newest first. The grouping below
		// depends on this order.
		String query ="Select * from TblReply where Msg_Id='"+messageId+"' ORDER BY datetime(Event_Timestamp) DESC";
		ArrayList<NotificationItem> dataList=new ArrayList<NotificationItem>();
		
		try{
			c=database.rawQuery(query, null);
			if(c.getCount() > 0){
				while(c.moveToNext()){
					
					NotificationItem item = new NotificationItem();
					
					item.count = c.getInt(c.getColumnIndex("id"));
					item.guid = c.getString(c.getColumnIndex("Event_GUID"));
					item.sender = c.getString(c.getColumnIndex("Event_Processed_Time"));
					item.subtitle = c.getString(c.getColumnIndex("Event_Class"));
					item.name = c.getString(c.getColumnIndex("Event_App"));
					String timestamp = c.getString(c.getColumnIndex("Event_Timestamp"));
					item.contentText = DateFormats.reformatDateTime(timestamp);				
					item.category = c.getString(c.getColumnIndex("User_Id"));

					item.contentTitle =c.getString(c.getColumnIndex("Event_Headline"));
					item.summaryText = c.getString(c.getColumnIndex("Event_Text"));
					item.read = false;
					item.group = c.getString(c.getColumnIndex("Event_Type"));
					item.ticker = c.getString(c.getColumnIndex("Event_Date"));
					item.address = c.getString(c.getColumnIndex("Day"));
					item.company = c.getString(c.getColumnIndex("Month"));
					item.website = c.getString(c.getColumnIndex("Event_Text"));
					item.birthday = c.getString(c.getColumnIndex("Extra4"));
					item.notes = c.getString(c.getColumnIndex("Extra5"));
					item.intent=null;

					item.bigPicture = null;
					item.action = null;
					item.largeIcon=null;


					try{
						// A package containing "facebook" anywhere in its name, or one of the
						// listed messengers, is keyed by Drill_Key. Every other package uses
						// User_Number.
						if(item.name.contains("com.linkedin.android") || item.name.contains("com.skype.raider")  || item.name.contains("com.whatsapp")  || item.name.contains("com.google.android.talk") ||item.name.contains("facebook") ){

							item.sortKey =getDrillKey(item.category);

						}
						else{

							item.sortKey = getUserNumber(item.category);

						}
					}
					catch(Exception e){
						e.printStackTrace();
					}  


					try{
						if(AppSettings.groupApp.containsKey(item.name)){


							if(AppSettings.groupApp.get(item.name).equalsIgnoreCase("yes")){

								item.contentTitle=AppSettings.appNames.get(item.name);	
								

							}		

						}

						else{
							// Unlike queryEvents, a label taken from the package here gets a "~"
							// suffix.
							item.contentTitle =  PackageUtils.getAppLabel(context, item.name, item.contentTitle)+"~";		
							
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}

					
					item.children.add(item);
					if(dataList.size() > 0){
						if(isSameEvent(item, dataList.get(dataList.size()-1), "DB")){
							item.children.addAll(dataList.get(dataList.size() - 1).children);
							dataList.remove(dataList.size() - 1);
						}

					}
					dataList.add(item);
				

				}

			}


		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(c!=null && !c.isClosed()){
				c.close();
			}
		}
		

		return dataList;
	}


	// Entries of the same app, title and date are grouped, except calls outside the default dialer and short "Image" texts.
	boolean isSameEvent(NotificationItem newItem,NotificationItem oldItem,String source){
		try{
			lastMatch="";
			String oldTitle=oldItem.contentTitle;
			String newTitle=newItem.contentTitle;
			String oldPackage=oldItem.name;
			String newPackage=newItem.name;

			boolean exception = false;
			if(newItem.group.equalsIgnoreCase("call") == true || oldItem.group.equalsIgnoreCase("call") == true){
				if(oldItem.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(this.context)) == false || newItem.name.equalsIgnoreCase(PackageUtils.getDefaultDialerPackage(this.context)) == false) 
					exception = true;
			}
			if( exception == false &&
					(newItem.summaryText.trim().contains("Image") == true || oldItem.summaryText.contains("Image") == true)){
				// An "Image" text shorter than 9 characters blocks grouping, so bare image
				// placeholders stay as separate entries.
				if(oldItem.summaryText.length() < 9 || newItem.summaryText.length() < 9)
					exception = true;
			}

			// Grouping needs the same Event_Date (ticker), title and package, all compared
			// ignoring case. Any null among these fields throws, and the catch returns false.
			if(newItem.ticker.equalsIgnoreCase(oldItem.ticker)==true
					&& oldTitle.equalsIgnoreCase(newTitle)==true && oldPackage.equalsIgnoreCase(newPackage)==true
					&& exception == false ){

				return true;
			}



		}
		catch (Exception e) { 
			
			return false;			
		}


		return false;

	}

	
	/**
	 * Expects the query to return all TblEvent-style columns read below. A missing column makes
	 * getColumnIndex return -1, which throws, and the catch returns whatever rows were built so
	 * far.
	 */
	public ArrayList<NotificationItem> queryEvents(String sql) { 
		
		Cursor c = null;
		ArrayList<NotificationItem> dataList = new ArrayList<NotificationItem>();


		try {
			c = database.rawQuery(sql, null);
			
			if(c.getCount() > 0){
				
				while(c.moveToNext()) {

					NotificationItem item = new NotificationItem();

					item.count = c.getInt(c.getColumnIndex("id"));
					item.guid = c.getString(c.getColumnIndex("Event_GUID"));
					item.sender = c.getString(c.getColumnIndex("Event_Processed_Time"));
					item.subtitle = c.getString(c.getColumnIndex("Event_Class"));
					item.name = c.getString(c.getColumnIndex("Event_App"));
					
					String timestamp = c.getString(c.getColumnIndex("Event_Timestamp"));
					
					item.contentText = DateFormats.reformatDateTime(timestamp);	
					
					item.category = c.getString(c.getColumnIndex("User_Id"));

					// The title comes from TblUser, not the event row. An unknown User_Id gives
					// "".
					item.contentTitle =getUserName(item.category);
					
					item.summaryText = c.getString(c.getColumnIndex("Event_Headline"));
					
					item.read = false;
					item.group = c.getString(c.getColumnIndex("Event_Type"));
					item.ticker = c.getString(c.getColumnIndex("Event_Date"));
					item.address = c.getString(c.getColumnIndex("Day"));
					item.company = c.getString(c.getColumnIndex("Month"));
					item.website = c.getString(c.getColumnIndex("Event_Text"));
					item.birthday = c.getString(c.getColumnIndex("Extra4"));
					
					// Extra4 may be NULL in the table, so it is turned into "" for later string
					// use.
					if(item.birthday==null){
						item.birthday="";
					}
					

					// The cache lookups below use the user name set above as contentTitle. They
					// must run before the app-label step replaces it, or the keys change.
					try{
						if(item.name.equalsIgnoreCase("com.facebook.katana") || item.name.equalsIgnoreCase("com.linkedin.android")){


							if(NotificationCache.pendingIntentCache.containsKey(item.summaryText)){

								item.intent = NotificationCache.pendingIntentCache.get(item.summaryText);

							}
						}else if (item.name.contains("com.google.android.gm")){
							if(NotificationCache.pendingIntentCache.containsKey(item.contentTitle+c.getString(c.getColumnIndex("Extra1")))){
								item.intent = NotificationCache.pendingIntentCache.get(item.contentTitle+c.getString(c.getColumnIndex("Extra1")));
							}
						}
						else{

							if(NotificationCache.pendingIntentCache.containsKey(item.contentTitle)){

								item.intent = NotificationCache.pendingIntentCache.get(item.contentTitle);


							}
						}
					}
					catch(Exception e){

					}

					{
						try{
							// Pictures are cached by row id, so they are lost if ids are
							// reassigned.
							if(NotificationCache.bitmapCache.containsKey(String.valueOf(item.count))){

								item.bigPicture = NotificationCache.bitmapCache.get(String.valueOf(item.count));

							}
						}
						catch(Exception e){
							e.printStackTrace();
						}


						try{
							if(item.name.contains("com.google.android.gm")){
								
								String groupKey = c.getString(c.getColumnIndex("Extra1"));
	 							String actionsKey = item.contentTitle+item.name+item.group;
	 							if(NotificationCache.actionCache.containsKey(actionsKey)){
	 								item.action=NotificationCache.actionCache.get(actionsKey);
								}

							}else{
								if(NotificationCache.actionCache.containsKey(item.contentTitle+item.name+item.group)){
									item.action = NotificationCache.actionCache.get(item.contentTitle+item.name+item.group);
		 						}
							}
					
								if(NotificationCache.frameworkActionCache.containsKey(item.contentTitle+item.name+item.group)){

									item.frameworkAction = NotificationCache.frameworkActionCache.get(item.contentTitle+item.name+item.group)	;

								}
															
						}
						catch(Exception e){

						}

					}
					
					
					try{
						// Same key choice as in getReplies.
						if(item.name.contains("com.linkedin.android") || item.name.contains("com.skype.raider")  || item.name.contains("com.whatsapp")  || item.name.contains("com.google.android.talk") ||item.name.contains("facebook") ){

							item.sortKey =getDrillKey(item.category);

						}
						else{

							item.sortKey = getUserNumber(item.category);

						}
					}
					catch(Exception e){
						e.printStackTrace();
					}  

					

					// An app flagged "yes" shows its configured label. An app with no flag entry
					// shows its package label. Both cases set ongoing, which enables the
					// launcher-icon fallback below.
					try{
						if(AppSettings.groupApp.containsKey(item.name)){


							if(AppSettings.groupApp.get(item.name).equalsIgnoreCase("yes")){

								item.contentTitle=AppSettings.appNames.get(item.name);
								item.ongoing = true;

							}

						}

						else{
							item.contentTitle =  PackageUtils.getAppLabel(context, item.name, item.contentTitle);
							item.ongoing = true;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
						 
					try{
						
						
						if( item.ongoing == false ){
							try{
								byte[] data=getUserIcon(item.category);
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 1;
								// A missing User_Icon gives null data. The resulting exception is
								// caught and largeIcon stays null. inSampleSize 1 decodes at full
								// size.
								item.largeIcon = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							}
							catch(OutOfMemoryError e){
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						else{
							try{
								byte[] data=getUserIcon(item.category);
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 1;
								item.largeIcon = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							}
							catch(OutOfMemoryError e){
							}
							catch(Exception e){
								e.printStackTrace();
							}
							// If no stored user icon was decoded, the app's launcher icon is used.
							// An icon that is not a BitmapDrawable throws, and largeIcon stays
							// null.
							try{
								if(item.largeIcon == null){
									item.largeIcon = ((BitmapDrawable)context.getPackageManager().getApplicationIcon(item.name)).getBitmap();
								}
							}
							catch(OutOfMemoryError e){
								e.printStackTrace();
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
					}
					catch(OutOfMemoryError e){
						e.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					

					
					// Each row is the first of its own children. This keeps the entry present when
					// the children of several rows are combined.
					item.children.add(item);
					ArrayList<NotificationItem> repliesList=getReplies(item.count);
					
					if(repliesList.size() > 0){
						// getReplies already groups its rows, so only the first reply group is
						// attached here. That is the newest group, because the replies come newest
						// first.
						item.children.addAll(repliesList.get(0).children);
					}

					
					// Only the immediately preceding entry is checked, so rows merge only if the
					// SQL delivers them next to each other. The merged entry keeps the newer row
					// and takes on the older row's children after its own.
					try{
						if(dataList.size() > 0){
							if(isSameEvent(item, dataList.get(dataList.size()-1), "DB")){ 
								item.children.addAll(dataList.get(dataList.size() - 1).children);
								dataList.remove(dataList.size() - 1);
							}

						}

					}
					catch(Exception e){
						e.printStackTrace();
					}          

					
					dataList.add(item);
				}


			}



		} catch (Exception e) {
			e.printStackTrace();
		}
		
		finally
		{
			if (  c!= null && !c.isClosed()) {  
				
				c.close();
			}
		}
		return dataList;
	} 

	/**
	 * The month view: one ThreadInfo per day, newest day first, each holding that day's rows; the
	 * header of a month (unread, subject "March 2024") follows its days. When the rows are of the
	 * current month (or there are none) the upcoming calendar events are merged in by date.
	 */
	public ArrayList<ThreadInfo> buildMonthSections(String sql, ArrayList<NotificationItem> calendarEvents) {
		ArrayList<ThreadInfo> sections = new ArrayList<ThreadInfo>();
		ArrayList<NotificationItem> rows = new ArrayList<NotificationItem>();
		String currentMonth = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH).format(new Date());
		ArrayList<NotificationItem> dbRows = queryEvents(sql);
		for (NotificationItem item : dbRows) {
			// "05-Mar-2024 02:07 PM" becomes "05 Mar 2024 02:07 PM"; a day row shows "05Mar"
			if (item.contentText != null) {
				item.contentText = item.contentText.replace("-", " ");
			}
		}
		if (dbRows.size() <= 0 || String.valueOf(dbRows.get(0).ticker).startsWith(currentMonth)) {
			ArrayList<NotificationItem> upcoming = new ArrayList<NotificationItem>();
			for (NotificationItem item : calendarEvents) {
				// the "UPCOMING" header of the list has no date
				if (item != null && !item.read && item.ticker != null && item.ticker.length() >= 10) {
					upcoming.add(item);
				}
			}
			Collections.sort(upcoming, new Comparator<NotificationItem>() {
				@Override
				public int compare(NotificationItem a, NotificationItem b) {
					return String.valueOf(b.contentText).compareTo(String.valueOf(a.contentText));
				}
			});
			rows.addAll(upcoming);
		}
		rows.addAll(dbRows);
		// rows are newest first within each part; the dates of both parts are merged newest first
		Collections.sort(rows, new Comparator<NotificationItem>() {
			@Override
			public int compare(NotificationItem a, NotificationItem b) {
				return String.valueOf(b.ticker).compareTo(String.valueOf(a.ticker));
			}
		});

		String[] dayNames = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormats.getDateFormat(), Locale.ENGLISH);
		SimpleDateFormat monthFormat = new SimpleDateFormat(MonthEventStore.MONTH_LABEL_FORMAT, Locale.ENGLISH);
		ThreadInfo day = null;
		String month = "";
		for (NotificationItem item : rows) {
			try {
				if (day == null || !day.summary.equals(item.ticker)) {
					Calendar date = Calendar.getInstance();
					date.setTime(dateFormat.parse(item.ticker));
					String label = monthFormat.format(date.getTime());
					if (!month.equals("") && !month.equals(label)) {
						ThreadInfo header = new ThreadInfo();
						header.unread = true;
						header.subject = month;
						sections.add(header);
					}
					month = label;
					day = new ThreadInfo();
					day.count = date.get(Calendar.DAY_OF_MONTH);
					day.name = dayNames[date.get(Calendar.DAY_OF_WEEK) - 1];
					day.summary = item.ticker;
					sections.add(day);
				}
				day.items.add(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!month.equals("")) {
			ThreadInfo header = new ThreadInfo();
			header.unread = true;
			header.subject = month;
			sections.add(header);
		}
		return sections;
	}

	byte[] getUserIcon(String id) {

		byte[] image = null;
		Cursor c = null;
		// Unlike the other TblUser lookups, id is matched ignoring case here. Returns null when
		// nothing matches.
		String query="SELECT User_Icon FROM TblUser WHERE id=? COLLATE NOCASE";

		try {

			c=database.rawQuery(query, new String[]{id});
			if(c!=null)
			{
				if(c.getCount() > 0){
					c.moveToFirst();
					image = c.getBlob(c.getColumnIndex("User_Icon"));

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		finally
		{
			if(c!=null && !c.isClosed())
			{
				c.close();
			}
		}

		return image;
	}



	

}
