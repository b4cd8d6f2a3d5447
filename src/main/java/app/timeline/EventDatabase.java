/*
 * Stores captured notifications in SQLite tables for users, events, replies, apps, settings and
 * language strings, and keeps the in-memory timeline, day view and conversation lists in step with
 * those tables. A new notification enters through saveEvent. It filters by date and installation
 * time, finds or creates the sender row with upsertUser, inserts the event, then reads the row
 * back through queryEvents and merges it into the shared lists with insertIntoArray. The readers
 * queryEvents, loadTimelineEvents and loadReplies turn rows into NotificationItem objects, attach
 * cached intents, actions and bitmaps, and fold each run of rows that isSameEvent or
 * isSameEventWithSource judge equal into one item whose children hold the run. State is shared
 * through static fields here and in NotificationCache, AppSettings and the adapters. loadConfig
 * fills the AppSettings maps that most readers use to decide whether an app is grouped.
 */
package app.timeline;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import io.evravio.HomeActivity;
import io.evravio.voice.BuildConfig;
import io.evravio.chathead.HeadService;
import io.evravio.fragments.TimeLine;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class EventDatabase {
	/**
	 * Incremented each time saveEvent stores a row and starts HeadService; nothing in this class
	 * resets it.
	 */
	public static int newEventCount = 0;
	/**
	 * When true, saveEvent still stores events but neither counts them in newEventCount nor
	 * restarts HeadService.
	 */
	public static boolean suppressHeadService = false;
	/**
	 * Counts the date section rows that queryEvents adds when it is asked to build day headers.
	 */
	public static int dateHeaderCount = 0;
	/**
	 * Counts merges of a new event into an existing entry, both in insertIntoArray and in
	 * header-building queryEvents calls made while HomeActivity is not busy.
	 */
	public static int duplicateCount = 0;
	Context context;
	EventDatabaseHelper helper;
	/**
	 * Opened once in the constructor and shared by every method, so no method opens or closes the
	 * database itself.
	 */
	SQLiteDatabase db;

	/**
	 * Opens the writable database as soon as the object is built, so the constructor does disk
	 * work and every later call can use db directly.
	 */
	public EventDatabase(Context context) {
		helper = new EventDatabaseHelper(context);
		this.context = context;
		db = helper.getWritableDatabase();
	}

	/**
	 * Looks up PendingIntent's getIntent method reflectively and calls it. Any failure, including
	 * a null argument, comes back as IllegalStateException, which upsertUser catches through its
	 * surrounding try.
	 */
	public static Intent extractIntent(PendingIntent pendingIntent) {
		try {
			Method getIntent = PendingIntent.class.getDeclaredMethod("getIntent");
			return (Intent) getIntent.invoke(pendingIntent);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds the drill key text from an intent. For the two package-name checks it returns the
	 * intent's data URI string, which can be null; upsertUser turns null into "". For every other
	 * package it flattens the extras in keySet order. For example, extras a=1 and b=x give
	 * "a=1~b=x~". An exception while reading extras is swallowed and leaves whatever was built so
	 * far, possibly "".
	 */
	public static String extractIntentData(Intent intent, String packageName) {
		String extrasData = "";
		if (packageName.contains("facebook")) {
			extrasData = intent.getDataString();
		} else if (packageName.contains("com.google.android.talk")) {
			extrasData = intent.getDataString();
		} else {
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Iterator<String> iterator = extras.keySet().iterator();

					while (iterator.hasNext()) {
						String key = iterator.next();
						// Each pair ends with "~", so a non-empty result always ends with "~". The
						// form built in upsertUser for its special package follows the same
						// key=value~ pattern.
						extrasData += key + "=" + extras.get(key) + "~";
					}
				}
			} catch (Exception e) {
			}
		}
		return extrasData;
	}

	/**
	 * Sets TblUser.Extra2 to "1" when the user still has at least one row in TblEvents and to "0"
	 * otherwise. It returns that same flag as 1 or 0, not the number of events.
	 */
	public int refreshUserEventFlag(String userId) {
		int count = 0;
		Cursor c = db.rawQuery("SELECT * FROM TblEvents Where User_Id='"
				+ userId + "'", null);
		ContentValues values = new ContentValues();
		count = c.getCount();
		if (count > 0) {
			count = 1;
			values.put("Extra2", "1");
		} else {
			count = 0;
			values.put("Extra2", "0");
		}
		// Events point at users through User_Id, which holds TblUser.id, so the same value selects
		// both the events and the user row.
		db.update("TblUser", values, "id=" + userId, null);
		return count;
	}

	/**
	 * Inserts a new TblUser row for the notification's sender and returns its id as text. A failed
	 * db.insert returns -1, which is passed back as "-1". Any exception before that returns "".
	 * The row starts with Extra2 "1" and empty spare columns. The icon blob may be null when
	 * compression failed in upsertUser.
	 */
	String insertUserRecord(byte[] userIcon, String drillKey,
			NotificationItem item) {
		String result = "";
		try {
			ContentValues values = new ContentValues();
			values.put("User_Name", item.contentTitle.trim());
			values.put("User_App", item.name);
			values.put("User_Icon", userIcon);
			values.put("User_Id", item.sortKey);
			values.put("Drill_Key", drillKey);
			values.put("Extra1", "");
			values.put("Extra2", "1");
			values.put("Extra3", "");
			values.put("Extra4", "");
			values.put("Extra5", "");
			values.put("Extra6", "");
			values.put("Extra7", "");
			// The map pairs contact ids with phone numbers. Each key overwrites User_Number and
			// ContactDbID in the same values, so with several matching contacts the last key in
			// iteration order is stored. incrementContactCount still runs for every valid key.
			// With no match, neither column is set.
			HashMap<String, String> contactMap = ContactImageLoader
					.getContactNumbers(item.contentTitle.trim(), context);
			Iterator<String> iterKey = contactMap.keySet().iterator();
			ArrayList<String> keys = new ArrayList<String>();
			while (iterKey.hasNext()) {
				keys.add(iterKey.next());
			}
			for (String key : keys) {
				// For the SMS, dialer and contacts packages the sender key already is the number,
				// so it is stored instead of the contact's number.
				if (item.name.equalsIgnoreCase("com.android.mms")
						|| item.name.equalsIgnoreCase("com.android.dialer")
						|| item.name.equalsIgnoreCase("com.android.contacts")) {
					values.put("User_Number", item.sortKey);
				} else {
					values.put("User_Number", contactMap.get(key));
				}
				values.put("ContactDbID", key);
				// "NULL" as text marks a user without a contact link; refreshUsersFromContacts and
				// resetContactlessUsers use the same marker.
				if (key != null && !key.equals("") && !key.equals("NULL"))
					incrementContactCount(key);
			}
			long id = db.insert("TblUser", null, values);
			result = String.valueOf(id);
			try {
				if (item.largeIcon != null) {
					// The saved icon file is named by the new row id, so this step has to follow
					// the insert. An icon save failure does not undo the user row.
					ImageSaver.saveBitmap(item.largeIcon, context, result);
					DbLogger.log("User Icon =", "USER id=" + result);
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
			result = "";
		}

		return result;
	}

	/**
	 * Reads the replies of one event, newest first, and folds equal neighbours into single items.
	 * Every item gets count = messageId. Folding trace with three equal replies R1 (newest), R2,
	 * R3: after R1 the list is [R1]; R2 takes R1's children, giving [R2,R1], and replaces it; R3
	 * ends as the only item with children [R3,R2,R1]. The children therefore run oldest to newest.
	 * Callers read only the first item's children.
	 */
	ArrayList<NotificationItem> loadReplies(final int messageId) {
		Cursor c = null;
		final String query = "Select * from TblReply where Msg_Id='"
				+ messageId + "' ORDER BY datetime(Event_Timestamp) DESC";
		final ArrayList<NotificationItem> list = new ArrayList<NotificationItem>();
		try {
			c = db.rawQuery(query, null);
			if (c.getCount() <= 0)
				return list;
			while (c.moveToNext()) {
				final NotificationItem item = new NotificationItem();
				// Points each reply at its parent event id rather than at the reply row's own id.
				item.count = messageId;
				item.guid = c.getString(c.getColumnIndex("Event_GUID"));
				item.sender = c.getString(c
						.getColumnIndex("Event_Processed_Time"));
				item.subtitle = c.getString(c.getColumnIndex("Event_Class"));
				item.name = c.getString(c.getColumnIndex("Event_App"));
				String timestamp = c.getString(c
						.getColumnIndex("Event_Timestamp"));
				item.contentText = DateFormats.reformatDateTime(timestamp);

				item.category = c.getString(c.getColumnIndex("User_Id"));
				item.contentTitle = c.getString(c
						.getColumnIndex("Event_Headline"));
				// In reply rows the headline column holds the title and Event_Text holds the body,
				// the reverse of TblEvents, matching how insertReply writes them.
				item.summaryText = c.getString(c.getColumnIndex("Event_Text"));
				item.read = false;
				item.group = c.getString(c.getColumnIndex("Event_Type"));
				item.ticker = c.getString(c.getColumnIndex("Event_Date"));
				item.address = c.getString(c.getColumnIndex("Day"));
				item.company = c.getString(c.getColumnIndex("Month"));
				item.website = c.getString(c.getColumnIndex("Event_Text"));
				item.birthday = c.getString(c.getColumnIndex("Extra4"));
				item.notes = c.getString(c.getColumnIndex("Extra5"));

				item.intent = null;
				item.bigPicture = null;
				item.action = null;
				item.largeIcon = null;
				try {
					// The listed messaging packages key their items by the stored drill key; all
					// others use the stored user number. A lookup failure leaves sortKey unset.
					if (item.name.contains("com.linkedin.android")
							|| item.name.contains("com.skype.raider")
							|| item.name.contains("com.whatsapp")
							|| item.name.contains("com.google.android.talk")
							|| item.name.contains("facebook"))
						item.sortKey = getDrillKey(item.category);
					else
						item.sortKey = getUserNumber(item.category);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// A grouped app marked "yes" shows its app name as the title. An app absent
					// from groupApp gets the label from PackageUtils.getAppLabel with "~"
					// appended. Either way the title is replaced before the equality check below,
					// so the merge compares these display titles.
					if (AppSettings.groupApp.containsKey(item.name)) {
						if (AppSettings.groupApp.get(item.name).equalsIgnoreCase(
								"yes")) {
							item.contentTitle = AppSettings.appNames.get(item.name);
						}
					} else {
						item.contentTitle = PackageUtils.getAppLabel(this.context, item.name,
								item.contentTitle)
								+ "~";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Each item starts its own children list with itself, so a folded run keeps every
				// row, including the surviving one.
				item.children.add(item);
				// Only the current list tail is compared, so only runs of adjacent equal rows fold
				// together; an equal row after a different one starts a new item.
				if (list.size() > 0
						&& isSameEventWithSource(item, list.get(list.size() - 1), "DB")) {
					for (final NotificationItem temp : list.get(
							list.size() - 1).children) {
						item.children.add(temp);
					}
					list.remove(list.size() - 1);
				}
				list.add(item);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return list;

	}

	/**
	 * Runs a caller-built SELECT that must return TblEvents columns and turns each row into a
	 * NotificationItem with user name, cached intent, action, picture and icon attached. When
	 * addDayInList is set, date section rows are inserted. insertLastHeader seeds the running date
	 * from the last entry of pendingList, so no header is inserted for the date that list already
	 * ends with. Returns an empty list for an empty query or result, and the rows built so far if
	 * an exception escapes.
	 */
	public ArrayList<NotificationItem> queryEvents(final String query,
			final boolean addDayInList, final boolean insertLastHeader) {
		Cursor c = null;
		String todayTomorrowColumnVal = "";

		try {
			if (NotificationCache.pendingList.size() > 0 && insertLastHeader) {
				// date part of the last pending event
				todayTomorrowColumnVal = NotificationCache.pendingList
						.get(NotificationCache.pendingList.size() - 1).contentText
						.split(" ")[0];
			}
		} catch (Exception e) {
		}
		final ArrayList<NotificationItem> list = new ArrayList<NotificationItem>();
		// A null or empty query returns before the database is touched.
		if (query == null || query.equalsIgnoreCase("")) {
			return list;
		}
		try {
			c = db.rawQuery(query, null);
			if (c.getCount() <= 0)
				return list;

			while (c.moveToNext()) {
				final NotificationItem item = new NotificationItem();
				item.count = c.getInt(c.getColumnIndex("id"));
				item.guid = c.getString(c.getColumnIndex("Event_GUID"));
				item.sender = c.getString(c
						.getColumnIndex("Event_Processed_Time"));
				item.subtitle = c.getString(c.getColumnIndex("Event_Class"));
				item.name = c.getString(c.getColumnIndex("Event_App"));
				String timestamp = c.getString(c
						.getColumnIndex("Event_Timestamp"));

				item.contentText = DateFormats.reformatDateTime(timestamp);

				item.category = c.getString(c.getColumnIndex("User_Id"));

				// The title comes from TblUser through getUserName, not from the event row. A user
				// marked "UnSubscribe" in Extra1 makes the row skip all further handling.
				item.contentTitle = getUserName(item.category);
				item.parentId = getParentId(item.category);
				Log.d("Notificationwear", " " + item.parentId);
				if (item.contentTitle.equalsIgnoreCase("UnSubscribe")) {
					continue;
				}
				if (item.contentTitle.equalsIgnoreCase("MoneyChanger")) {
				}
				// Here the event headline becomes summaryText and Event_Text becomes website;
				// loadReplies maps the same columns differently.
				item.summaryText = c.getString(c
						.getColumnIndex("Event_Headline"));
				item.read = false;
				item.group = c.getString(c.getColumnIndex("Event_Type"));
				item.ticker = c.getString(c.getColumnIndex("Event_Date"));
				item.address = c.getString(c.getColumnIndex("Day"));
				item.company = c.getString(c.getColumnIndex("Month"));
				item.website = c.getString(c.getColumnIndex("Event_Text"));
				item.birthday = c.getString(c.getColumnIndex("Extra4"));
				item.notes = c.getString(c.getColumnIndex("Extra5"));
				item.rawData = c.getString(c.getColumnIndex("Extra6"));

				// "calender" is the Event_Type spelling the events are stored with. A calendar row
				// with an empty headline shows the user name in its place.
				if (item.group.equalsIgnoreCase("calender")) {
					if (item.summaryText.equalsIgnoreCase("")) {
						item.summaryText = getUserName(item.category);
					}
				}

				// A null Extra4 reads as "". An Extra4 of "S" makes Extra5 the displayed title.
				// saveEvent stores "R" when the item had an empty birthday field.
				if (item.birthday == null)
					item.birthday = "";
				else if (item.birthday.equals("S")) {
					if (item.notes == null)
						item.notes = "";
					item.contentTitle = item.notes;
				}

				// Intent cache keys differ by package. The two packages matched exactly use the
				// headline. Names containing the mail package use the title plus Extra1. All
				// others use the title alone. A missing entry leaves intent null.
				try {
					if (item.name.equalsIgnoreCase("com.facebook.katana")
							|| item.name.equalsIgnoreCase("com.linkedin.android")) {
						if (NotificationCache.pendingIntentCache
								.containsKey(item.summaryText)) {
							item.intent = NotificationCache.pendingIntentCache
									.get(item.summaryText);
						}
					} else {
						if (item.name.contains("com.google.android.gm")) {
							if (NotificationCache.pendingIntentCache
									.containsKey(item.contentTitle
											+ c.getString(c
													.getColumnIndex("Extra1")))) {
								item.intent = NotificationCache.pendingIntentCache
										.get(item.contentTitle
												+ c.getString(c
														.getColumnIndex("Extra1")));
							}
						} else {
							if (NotificationCache.pendingIntentCache
									.containsKey(item.contentTitle)) {
								item.intent = NotificationCache.pendingIntentCache
										.get(item.contentTitle);
							}
						}
					}
				} catch (Exception ex) {
				}

				try {
					// Pictures are cached under the event row id as text; isNewEvent and
					// isDuplicateByExtra put pictures there for rows they find again.
					if (NotificationCache.bitmapCache.containsKey(String.valueOf(item.count))) {
						item.bigPicture = NotificationCache.bitmapCache.get(String.valueOf(item.count));
					}
				} catch (Exception e) {
				}
				try {
					// Both branches look up the same key, title plus package plus type. Frameworks
					// actions use that key as well.
					if (item.name.contains("com.google.android.gm")) {
						String uniqueId = c.getString(c.getColumnIndex("Extra1"));
						String tempStr = item.contentTitle + item.name + item.group;
						if (NotificationCache.actionCache.containsKey(tempStr)) {
							item.action = NotificationCache.actionCache.get(tempStr);
						}
					} else if (NotificationCache.actionCache.containsKey(item.contentTitle
							+ item.name + item.group)) {
						item.action = NotificationCache.actionCache.get(item.contentTitle
								+ item.name + item.group);
					}
					if (NotificationCache.frameworkActionCache
							.containsKey(item.contentTitle + item.name + item.group)) {
						item.frameworkAction = NotificationCache.frameworkActionCache
								.get(item.contentTitle + item.name + item.group);
					}

				} catch (Exception ex) {
				}
				try {
					if (item.name.contains("facebook")) {
						Log.e("", "Check point");
					}
					if (item.name.contains("com.linkedin.android")
							|| item.name.contains("com.skype.raider")
							|| item.name.contains("com.whatsapp")
							|| item.name.contains("com.google.android.talk")
							|| item.name.contains("facebook"))
						item.sortKey = getDrillKey(item.category);
					else
						item.sortKey = getUserNumber(item.category);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// ongoing is set for apps marked "yes" in groupApp and for apps missing from
					// it. Here it decides whether a missing user icon falls back to the
					// application icon.
					if (AppSettings.groupApp.containsKey(item.name)) {
						if (AppSettings.groupApp.get(item.name).equalsIgnoreCase(
								"yes")) {
							item.ongoing = true;
						}
					} else {
						item.ongoing = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// A null icon blob makes decodeByteArray throw; the exception is caught, so
					// largeIcon stays null until the fallback below. An unknown package or a
					// non-bitmap app icon throws in the fallback, is caught by the outer handler,
					// and leaves largeIcon null.
					if (item.ongoing) {
						try {
							byte[] byteArray = getUserIcon(item.category);
							BitmapFactory.Options options = new BitmapFactory.Options();
							// inSampleSize 1 decodes at full size. An OutOfMemoryError is
							// swallowed, so the item simply has no icon.
							options.inSampleSize = 1;
							item.largeIcon = BitmapFactory.decodeByteArray(byteArray, 0,
									byteArray.length, options);
						} catch (OutOfMemoryError e) {
						} catch (Exception e) {
							e.printStackTrace();
						}
						// fall back to the application icon
						if (item.largeIcon == null)
							item.largeIcon = ((BitmapDrawable) context
									.getPackageManager().getApplicationIcon(
											item.name)).getBitmap();
					} else {
						try {
							byte[] byteArray = getUserIcon(item.category);
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 1;
							item.largeIcon = BitmapFactory.decodeByteArray(byteArray, 0,
									byteArray.length, options);
						} catch (OutOfMemoryError e) {
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The running date is the first space-separated token of contentText, the date
				// part of the reformatted timestamp.
				if (addDayInList) {
					try {
						if (todayTomorrowColumnVal
								.equalsIgnoreCase(""))
							todayTomorrowColumnVal = item.contentText
									.split(" ")[0];
						// A header is added when the date changes. It carries the date of the rows
						// before it, not the row after it. With rows dated day A, day A, day B the
						// list becomes [a1, a2, header A, b1]. The last group gets no header from
						// this method.
						if (!todayTomorrowColumnVal.equalsIgnoreCase(item.contentText
								.split(" ")[0])) {
							NotificationItem section = new NotificationItem();
							section.frameworkAction = null;
							section.action = null;
							section.group = "text";
							// Today's date must be written in the same pattern as the row dates,
							// because the comparison in DateUtil works on these strings. It uses
							// the default locale.
							String date = new SimpleDateFormat(
									"dd-MMM-yyyy").format(Calendar
									.getInstance().getTime());

							// A difference of 0 labels the header TODAY and -1 labels it
							// YESTERDAY; any other value keeps the raw date text.
							if (DateUtil.daysBetweenMonthNames(date,
									todayTomorrowColumnVal) == 0)
								section.contentTitle = "TODAY";
							else if (DateUtil.daysBetweenMonthNames(date,
									todayTomorrowColumnVal) == -1)
								section.contentTitle = "YESTERDAY";
							else
								section.contentTitle = todayTomorrowColumnVal;

							section.action = null;
							section.read = true;
							dateHeaderCount++;
							list.add(section);
							todayTomorrowColumnVal = item.contentText
									.split(" ")[0];
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Replies come after the event itself in its children. Only the first folded reply
				// item is used, and that holds every reply that folded into it.
				item.children.add(item);
				final ArrayList<NotificationItem> replies = loadReplies(item.count);
				if (replies.size() > 0) {
					item.children.addAll(replies.get(0).children);
				}
				try {
					// A header row at the tail never matches, because its unset text fields make
					// the check throw and return false, so folding never reaches across a header.
					if (list.size() > 0
							&& isSameEventWithSource(item, list.get(list.size() - 1),
									"DB")) {
						// Only header-building calls made while the home screen is not busy count
						// merges in duplicateCount.
						if (addDayInList && !HomeActivity.isBusy) {
							duplicateCount++;
						}
						for (final NotificationItem temp : list.get(
								list.size() - 1).children) {
							item.children.add(temp);
						}
						list.remove(list.size() - 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				list.add(item);
			}

		} catch (Exception e) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return list;
	}

	/**
	 * Loads one page of events for an app or a person, depending on the time mode. "TODAY" reads
	 * the date of the last notification and "XP" reads today's date. "SD" reads a five-day window
	 * forward from todayStartDate, oldest first. Any other mode reads a five-day window back from
	 * todayStartDate, newest first; the fallback below passes "SU". nextHeaderDateINPast is where
	 * the following page starts. An empty page recurses to that next window until the date bounds
	 * below stop it.
	 */
	public ArrayList<NotificationItem> loadTimelineEvents(final AppItem appItem,
			final String time, final String todayStartDate) {
		final ArrayList<NotificationItem> list = new ArrayList<NotificationItem>();
		Cursor c = null;
		String timeQuery = "";
		String nextHeaderDateINPast = "";
		try {
			// Both single-day modes compute the previous day so an empty result can continue with
			// an "SU" page from there.
			if (time.equals("TODAY")) {
				nextHeaderDateINPast = DateUtil.addDaysToDate(-1, ApiUrls.lastNotification.ticker);
				timeQuery = "AND TblEvents.Event_Date='"
						+ ApiUrls.lastNotification.ticker
						+ "' COLLATE NOCASE ORDER BY datetime(Event_Timestamp) DESC";
			} else if (time.equals("XP")) {
				nextHeaderDateINPast = DateUtil.addDaysToDate(-1, AppSettings.todayDate);
				timeQuery = "AND TblEvents.Event_Date='" + AppSettings.todayDate + "' COLLATE NOCASE ORDER BY datetime(Event_Timestamp) DESC";
			} else if (time.equals("SD")) {
				nextHeaderDateINPast = DateUtil.addDaysToDate(5,
						todayStartDate);

				// A trailing entry with read set is a section marker. It is removed before
				// older-to-newer paging adds rows, so markers do not pile up at the boundary.
				if (appItem.events.size() > 0) {
					if (appItem.events
							.get(appItem.events.size() - 1).read)
						appItem.events.remove(appItem.events.size() - 1);
				}
				// For start day N this selects timestamps after day N 00:00:00 and before day N+5
				// 23:59:59. The bounds are compared as text, so they hold only when
				// Event_Timestamp starts with the date in the same format as todayStartDate.
				timeQuery = "AND (TblEvents.Event_Timestamp >\'" + todayStartDate
						+ " 00:00:00\'" + " AND TblEvents.Event_Timestamp < "
						+ "\'" + nextHeaderDateINPast
						+ " 23:59:59\')"
						+ " COLLATE NOCASE ORDER BY datetime(Event_Timestamp) ASC";
			} else {
				nextHeaderDateINPast = DateUtil.addDaysToDate(-5,
						todayStartDate);
				// Backward paging removes a leading section marker instead of a trailing one.
				if (appItem.events.size() > 0) {
					if (appItem.events.get(0).read)
						appItem.events.remove(0);
				}

				// For start day N this selects timestamps after day N-5 00:00:00 and before day N
				// 23:59:59, and day N-5 becomes the next start.
				timeQuery = "AND (TblEvents.Event_Timestamp <" + "\'"
						+ todayStartDate + " 23:59:59\'"
						+ " AND TblEvents.Event_Timestamp > " + "\'"

						+ nextHeaderDateINPast
						+ " 00:00:00\')"
						+ " COLLATE NOCASE ORDER BY datetime(Event_Timestamp) DESC";
			}
			String query = "";
			String[] queryArgs = null;
			try {
				// The own package and apps marked "yes" select by Event_App. An app listed in
				// groupApp with any other value selects by the person's name with a bound
				// argument. Apps missing from groupApp select by Event_App again.
				if (appItem.packageName
						.equalsIgnoreCase(this.context.getPackageName()))
					query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where Event_App='"
							+ appItem.packageName
							+ "' "
							+ timeQuery;
				else {
					if (AppSettings.groupApp.containsKey(appItem.packageName)) {
						if (AppSettings.groupApp.get(appItem.packageName).equalsIgnoreCase(
								"yes"))
							query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where Event_App='"
									+ appItem.packageName + "' " + timeQuery;
						else {
							query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where  User_Name=?"
									+ " COLLATE NOCASE "
									+ timeQuery;
							queryArgs = new String[] { String.valueOf(appItem.name) };
						}
					} else
						query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where  Event_App='"
								+ appItem.packageName + "' " + timeQuery;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				query = "";
				queryArgs = null;
			}
			// If building the query failed, query is "" and any resulting exception is caught by
			// the outer handler, so the page is empty.
			c = db.rawQuery(query, queryArgs);
			if (c.getCount() > 0) {

				while (c.moveToNext()) {
					final NotificationItem item = new NotificationItem();
					item.count = c.getInt(c.getColumnIndex("id"));
					item.guid = c.getString(c.getColumnIndex("Event_GUID"));
					item.sender = c.getString(c
							.getColumnIndex("Event_Processed_Time"));
					item.subtitle = c.getString(c.getColumnIndex("Event_Class"));
					item.name = c.getString(c.getColumnIndex("Event_App"));
					String timestamp = c.getString(c
							.getColumnIndex("Event_Timestamp"));
					item.contentText = DateFormats.reformatDateTime(timestamp);

					item.category = c.getString(c.getColumnIndex("User_Id"));
					item.contentTitle = getUserName(item.category);
					item.parentId = getParentId(item.category);
					item.summaryText = c.getString(c
							.getColumnIndex("Event_Headline"));

					item.read = false;
					item.group = c.getString(c.getColumnIndex("Event_Type"));
					item.ticker = c.getString(c.getColumnIndex("Event_Date"));

					item.website = c.getString(c.getColumnIndex("Event_Text"));
					item.birthday = c.getString(c.getColumnIndex("Extra4"));
					if (item.birthday == null)
						item.birthday = "";

					if (item.group.equalsIgnoreCase("calender")) {
						if (item.summaryText.equalsIgnoreCase("")) {
							item.summaryText = getUserName(item.category);
						}
					}
					try {
						if (item.name.equalsIgnoreCase("com.facebook.katana")
								|| item.name.equalsIgnoreCase("com.linkedin.android")) {
							if (NotificationCache.pendingIntentCache
									.containsKey(item.summaryText)) {
								item.intent = NotificationCache.pendingIntentCache
										.get(item.summaryText);
							}
						} else {
							if (item.name.contains("com.google.android.gm")) {
								if (NotificationCache.pendingIntentCache
										.containsKey(item.contentTitle
												+ c.getString(c
														.getColumnIndex("Extra1")))) {
									item.intent = NotificationCache.pendingIntentCache
											.get(item.contentTitle
													+ c.getString(c
															.getColumnIndex("Extra1")));
								}
							} else {
								if (NotificationCache.pendingIntentCache
										.containsKey(item.contentTitle)) {
									item.intent = NotificationCache.pendingIntentCache
											.get(item.contentTitle);
								}
							}
						}
					} catch (Exception ex) {
					}

					try {
						if (NotificationCache.bitmapCache.containsKey(String.valueOf(item.count))) {
							item.bigPicture = NotificationCache.bitmapCache.get(String.valueOf(item.count));
						}
					} catch (Exception e) {
					}
					try {
						if (item.name.contains("com.google.android.gm")) {
							String uniqueId = c.getString(c
									.getColumnIndex("Extra1"));
							String tempStr = item.contentTitle + item.name
									+ item.group;
							Log.e("DB tempActions", tempStr);
							if (NotificationCache.actionCache
									.containsKey(tempStr)) {
								item.action = NotificationCache.actionCache
										.get(tempStr);
							}

						} else if (NotificationCache.actionCache.containsKey(item.contentTitle
								+ item.name + item.group)) {
							item.action = NotificationCache.actionCache.get(item.contentTitle
									+ item.name + item.group);
						}
						if (NotificationCache.frameworkActionCache.containsKey(item.contentTitle
								+ item.name + item.group)) {
							item.frameworkAction = NotificationCache.frameworkActionCache
									.get(item.contentTitle + item.name + item.group);
						}

					} catch (Exception ex) {
					}
					try {
						if (item.name.contains("com.linkedin.android")
								|| item.name.contains("com.skype.raider")
								|| item.name.contains("com.whatsapp")
								|| item.name.contains("com.google.android.talk")
								|| item.name.contains("facebook"))
							item.sortKey = getDrillKey(item.category);
						else
							item.sortKey = getUserNumber(item.category);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (AppSettings.groupApp.containsKey(item.name)) {
							if (AppSettings.groupApp.get(item.name).equalsIgnoreCase(
									"yes")) {
								item.ongoing = true;
							}
						} else {
							item.ongoing = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (item.ongoing) {
							try {
								byte[] byteArray = getUserIcon(item.category);
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 1;
								item.largeIcon = BitmapFactory.decodeByteArray(byteArray, 0,
										byteArray.length, options);
							} catch (OutOfMemoryError e) {
							} catch (Exception e) {
								e.printStackTrace();
							}
							// fall back to the application icon
							if (item.largeIcon == null)
								item.largeIcon = ((BitmapDrawable) context
										.getPackageManager().getApplicationIcon(
												item.name)).getBitmap();
						} else {
							try {
								byte[] byteArray = getUserIcon(item.category);
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 1;
								item.largeIcon = BitmapFactory.decodeByteArray(byteArray, 0,
										byteArray.length, options);
							} catch (OutOfMemoryError e) {
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					item.children.add(item);
					final ArrayList<NotificationItem> replies = loadReplies(item.count);
					if (replies.size() > 0) {
						item.children.addAll(replies.get(0).children);
					}
					try {
						if (list.size() > 0
								&& isSameEvent(item, list.get(list.size() - 1))) {
							for (final NotificationItem temp : list.get(
									list.size() - 1).children) {
								item.children.add(temp);
							}
							list.remove(list.size() - 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// read is reset because read set to true is what marks section rows in these
					// lists.
					item.read = false;
					list.add(item);
					try {
						// When this row's headline equals the last notification's text,
						// recordCount becomes its 1-based position in the page at that moment.
						if (item.summaryText
								.equalsIgnoreCase((ApiUrls.lastNotification).summaryText))
							ApiUrls.recordCount = list.size();
					} catch (Exception ex) {

					}
				}
			}

		} catch (Exception e) {
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		// A single-day page gets a marker at both ends and is reversed, turning the newest-first
		// rows into oldest-first. An empty page continues with a backward page from the previous
		// day.
		if (time.equalsIgnoreCase("TODAY") || time.equalsIgnoreCase("XP")) {
			if (list.size() > 0) {
				NotificationItem section = new NotificationItem();
				section.read = true;
				list.add(section);
				NotificationItem section1 = new NotificationItem();
				section1.read = true;
				list.add(0, section1);
				Collections.reverse(list);
			} else {
				return loadTimelineEvents(appItem, "SU", nextHeaderDateINPast);
			}
		} else if (time.equalsIgnoreCase("SD")) {
			// While daysBetween from the next start to today is positive, a non-empty page gets a
			// trailing marker and an empty page recurses to the next window. Once the window
			// reaches today, the page is returned as it is.
			DateUtil.daysBetween(nextHeaderDateINPast, AppSettings.todayDate);
			if (DateUtil.daysBetween(nextHeaderDateINPast, AppSettings.todayDate) > 0) {
				if (list.size() > 0) {
					NotificationItem section = new NotificationItem();
					section.read = true;
					list.add(section);
				} else {
					return loadTimelineEvents(appItem, time,
							nextHeaderDateINPast);
				}
			}
		} else if (time.equalsIgnoreCase("SU")) {
			DateUtil.daysBetween(nextHeaderDateINPast, AppSettings.historyStartDate);
			// While the next start has not passed the history start date, a non-empty page gets a
			// marker and is reversed, and an empty page recurses further back. Past that date the
			// page is only reversed. This bound is what ends backward recursion on empty data.
			if (DateUtil.daysBetween(nextHeaderDateINPast, AppSettings.historyStartDate) <= 0) {
				if (list.size() > 0) {
					NotificationItem section = new NotificationItem();
					section.read = true;
					list.add(section);
					Collections.reverse(list);
				} else {
					return loadTimelineEvents(appItem, time,
							nextHeaderDateINPast);
				}
			} else
				Collections.reverse(list);
		}
		return list;
	}

	/**
	 * Refreshes each user's display name from the contacts provider. Linked rows look up the name
	 * by contact id; "NULL" rows look up by number. Each match is written at once through
	 * updateContacts with a one-element list, which is why users is cleared on every pass. Any
	 * exception, including a null column value, ends the walk, but rows already updated stay
	 * updated.
	 */
	public void refreshUsersFromContacts() {
		ArrayList<ProfileInfo> users = new ArrayList<>();
		Cursor cursorUsers = db.rawQuery("SELECT * FROM TblUser", null);
		try {
			if (cursorUsers.getCount() > 0) {
				while (cursorUsers.moveToNext()) {
					users.clear();
					ProfileInfo item = new ProfileInfo();
					item.number = cursorUsers.getString(cursorUsers
							.getColumnIndex("User_Number"));
					item.displayName = cursorUsers.getString(cursorUsers
							.getColumnIndex("User_Name"));
					item.id = cursorUsers.getString(cursorUsers
							.getColumnIndex("id"));
					item.contactDbId = cursorUsers.getString(cursorUsers
							.getColumnIndex("ContactDbID"));
					// An empty name from the id lookup means the contact was not found, while the
					// number lookup signals this with null.
					if (!item.contactDbId.equalsIgnoreCase("NULL")) {
						String name = ContactImageLoader.getNameForContactId(
								this.context, item.contactDbId);
						if (!name.equalsIgnoreCase("")) {
							item.displayName = name;
							users.add(item);
							updateContacts(users);
						}
					} else {
						if (!item.number.equalsIgnoreCase("")) {
							String name = ContactImageLoader.getNameForNumber(
									this.context, item.number);
							if (name != null) {
								item.displayName = name;
								users.add(item);
								updateContacts(users);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			return;
		} finally {
			if (!cursorUsers.isClosed())
				cursorUsers.close();
		}
	}

	/**
	 * Deletes with bound where arguments; with no where clause every row of the table goes.
	 */
	public void deleteRows(final String tableName, final String where, final String... whereArgs) {
		db.delete(tableName, where, whereArgs);
	}

	/**
	 * Writes the display name and contact id to each user's row by id; an empty list changes
	 * nothing.
	 */
	public void updateContacts(ArrayList<ProfileInfo> users) {
		for (ProfileInfo user : users) {
			ContentValues values = new ContentValues();
			values.put("User_Name", user.displayName);
			values.put("ContactDbID", user.contactDbId);
			db.update("TblUser", values, "id='" + user.id + "'", null);
		}
	}

	// index of the newest event row in pendingList, where insertIntoArray puts new rows
	int getEventStartIndex() {
		// When ShowUpComing is ON every calendar event sits ahead of the events; otherwise at most
		// one slot does. For example, three calendar events give 3 when ON and 1 when OFF, and
		// none give 0 in both cases.
		if (this.context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE)
				.getString("ShowUpComing", "OFF").equalsIgnoreCase("ON"))
			return TimeLine.calendarEvents.size();
		return TimeLine.calendarEvents.size() > 0 ? 1 : 0;
	}

	/**
	 * Merges a newly saved event into the shared lists. updatedList is the fresh row read back by
	 * queryEvents, normally one item, whose last element is the event. It goes into pendingList at
	 * the event start index, into the day view's newest slot when the DAY screen shows, and into
	 * the sender's conversation in eventList, or a new conversation through addContactHead. An
	 * empty updatedList makes the first get throw, which is logged and ends the call.
	 */
	void insertIntoArray(final ArrayList<NotificationItem> updatedList,
			NotificationItem userNotif) {
		// This repeats the computation in getEventStartIndex inline; a preferences failure returns
		// before any list is touched.
		int eventStartIndex = 0;
		try {
			SharedPreferences sharedPref = this.context
					.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
			String showupcoming = sharedPref.getString("ShowUpComing",
					"OFF");
			if (showupcoming.equalsIgnoreCase("ON")) {
				eventStartIndex = TimeLine.calendarEvents.size();
			} else {
				if (TimeLine.calendarEvents.size() > 0)
					eventStartIndex = 1;
			}
		} catch (Exception e) {
			return;
		}
		try {
			// The reread item only has what the caches held, so the live intent and framework
			// action from the incoming notification are carried over.
			if (userNotif.frameworkAction != null)
				updatedList.get(0).frameworkAction = userNotif.frameworkAction;
			if (userNotif.intent != null)
				updatedList.get(0).intent = userNotif.intent;
			// An empty timeline simply takes the whole list.
			if (NotificationCache.pendingList.size() == 0) {
				NotificationCache.pendingList
						.addAll(0, updatedList);
				eventStartIndex = 0;
			} else if (NotificationCache.pendingList.size() > 0) {
				try {

					// The comparison clamps the index to the last entry, but the merge below reads
					// the entry at eventStartIndex itself. An index error there is caught and
					// logged, and the day view and conversation steps still run.
					if (isSameEventWithSource(
							updatedList.get(updatedList.size() - 1),
							NotificationCache.pendingList
									.get(eventStartIndex < NotificationCache.pendingList
											.size() ? eventStartIndex
											: NotificationCache.pendingList
													.size() - 1),
							"ARRAY")) {
						duplicateCount++;
						// The new item's children are [new, replies...]; prepending the old
						// entry's children keeps the run in oldest-to-newest order before the old
						// entry is replaced.
						updatedList.get(updatedList.size() - 1).children
								.addAll(0,
										NotificationCache.pendingList
												.get(eventStartIndex).children);
						NotificationCache.pendingList
								.remove(eventStartIndex);
						NotificationCache.pendingList
								.add(eventStartIndex,
										updatedList.get(updatedList
												.size() - 1));
					} else {
						NotificationCache.pendingList
								.add(eventStartIndex,
										updatedList.get(updatedList
												.size() - 1));
					}
					// The new item's action, when present, replaces the action on the entry now at
					// the start index.
					if (updatedList.get(updatedList.size() - 1).action != null) {
						NotificationCache.pendingList.get(
								eventStartIndex).action = updatedList.get(
								updatedList.size() - 1).action;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// tempList is made the same list object as pendingList, not a copy, unless the home
			// screen is busy.
			if (!HomeActivity.isBusy) {
				NotificationCache.tempList = NotificationCache.pendingList;
			}
		} catch (Exception e) {
			Log.e("insertIntoArray",
					"Exception=" + e.toString());
			return;
		}
		try {
			// Slot 1 of the day view holds its newest event. A matching event on the same date
			// replaces it; otherwise the event is inserted at 1. Any exception, such as a short
			// list, skips this step silently.
			if (HomeActivity.currentScreen.equals("DAY")) {
				if (!DayViewAdapter.items.get(1).group
						.equals("calender"))
					if (DayViewAdapter.items.get(1).ticker
							.equals(updatedList.get(0).ticker))
						if (isSameEventWithSource(
								updatedList.get(updatedList.size() - 1),
								DayViewAdapter.items
										.get(1).children
										.get(DayViewAdapter.items
												.get(1).children
												.size() - 1),
								"ARRAY")) {
							// The old children are prepended only when the item holds just itself.
							// After a pendingList merge the same item object already carries them,
							// and adding them again would duplicate them.
							if (updatedList
									.get(updatedList.size() - 1).children
									.size() <= 1) {
								updatedList.get(updatedList.size() - 1).children
										.addAll(0,
												DayViewAdapter.items
														.get(1).children);
							}
							DayViewAdapter.items.remove(1);
							DayViewAdapter.items.add(1,
									updatedList.get(
											updatedList.size() - 1));
						} else {
							DayViewAdapter.items.add(1,
									updatedList.get(
											updatedList.size() - 1));
						}

			}
		} catch (Exception e) {
		}
		try {
			// With no conversations yet, the event opens the first conversation and the merge
			// stops here.
			if (NotificationCache.eventList.size() <= 0) {
				addContactHead(updatedList.get(updatedList.size() - 1));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		int index = -1;
		try {
			// The conversation key is the app name for apps marked "yes", the trimmed title for
			// other listed apps, and the app label for unlisted ones. An error leaves it "", which
			// finds no conversation.
			String appName = "";
			try {
				if (AppSettings.groupApp.containsKey(updatedList.get(
						updatedList.size() - 1).name)) {
					if (AppSettings.groupApp.get(
							updatedList.get(updatedList.size() - 1).name)
							.equalsIgnoreCase("yes")) {
						appName = AppSettings.appNames
								.get(updatedList.get(
										updatedList.size() - 1).name);
					} else {
						appName = updatedList.get(updatedList.size() - 1).contentTitle
								.trim();
					}
				} else {
					appName = PackageUtils.getAppLabel(this.context,
							updatedList.get(updatedList.size() - 1).name,
							updatedList.get(updatedList.size() - 1).contentTitle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// No conversation for the key gives indexOf -1. The get below then throws, the
				// exception is swallowed, and index stays -1 for the check after it.
				index = NotificationCache.eventList.indexOf(ConversationExpandableAdapter.caseInsensitiveItems
						.get(appName));
				// Equal child counts between the conversation's newest event and the timeline
				// entry leave the conversation unchanged.
				boolean isSame = NotificationCache.eventList
						.get(index).events.get(0).children
						.size() == NotificationCache.pendingList
						.get(eventStartIndex).children.size() ? true : false;

				// Otherwise the event joins the conversation's newest event when isSameEvent
				// matches, or is put in front as a new event.
				if (!isSame
						&& NotificationCache.eventList
								.get(index).events.size() > 0) {
					AppItem appItem = NotificationCache.eventList
							.get(index);
					if (isSameEvent(
							updatedList.get(updatedList.size() - 1),
							NotificationCache.eventList
									.get(index).events
									.get(0)))
						NotificationCache.eventList
								.get(index).events.get(0).children
								.add(updatedList.get(updatedList.size() - 1));
					else
						NotificationCache.eventList
								.get(index).events
								.add(0,
										updatedList.get(updatedList.size() - 1));

					// A new ContactsFragment instance is posted on the EventBus as the event
					// object after the conversation changes.
					de.greenrobot.event.EventBus.getDefault().post(new ContactsFragment());
				}
			} catch (Exception ex) {
			}
			// no conversation for this sender yet
			if (index == -1) {
				addContactHead(updatedList
						.get(updatedList.size() - 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole language table: every row is deleted first, then each map entry is
	 * inserted. A failed insert is logged and skipped, so the table can end up with fewer keys
	 * than the map.
	 */
	public void saveLanguage(final HashMap<String, String> map) {
		db.delete("TblLanguage", null, null);
		final Iterator<String> iterKey = map.keySet().iterator();
		final ArrayList<String> keys = new ArrayList<String>();
		while (iterKey.hasNext()) {
			keys.add(iterKey.next());
		}
		for (final String key : keys) {
			final ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", map.get(key));
			try {
				final long rowId = db.insert("TblLanguage", null, values);
				Log.e("InsertLanguageTable", "Row NO=" + rowId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Updates every TblSetting row because the where clause is null; loadConfig and getSetting
	 * read the same columns back. A key missing from the map stores null.
	 */
	public void saveSettings(final Map<String, String> settings) {
		final ContentValues values = new ContentValues();
		values.put("EVENT_HISTORY", settings.get("EVENT_HISTORY"));
		values.put("EVENT_LOOKAHEAD",
				settings.get("EVENT_LOOKAHEAD"));
		values.put("SHOW_SYSTEM_EVENTS",
				settings.get("SHOW_SYSTEM_EVENTS"));
		values.put("SHOW_EMPTY_EVENTS",
				settings.get("SHOW_EMPTY_EVENTS"));
		values.put("ONE_CLICK_LAUNCH",
				settings.get("ONE_CLICK_LAUNCH"));
		values.put("SHOW_ALL_EVENTS", settings.get("SHOW_ALL_EVENTS"));
		db.update("TblSetting", values, null, null);
	}

	/**
	 * Deletes a person's or an app's users together with their events and replies. Query selection
	 * matches loadTimelineEvents: by package for the own package, for apps marked "yes" and for
	 * unlisted apps, and by name, case-insensitively, for other listed apps. isInGroup records
	 * that name mode.
	 */
	public void deleteUserEvents(AppItem item) {
		final String USER_JOIN = "User_Id";
		String query = "";
		String[] queryArgs = null;
		Cursor cursorUsers = null;
		boolean isInGroup = false;
		try {
			if (item.packageName.equalsIgnoreCase(this.context.getPackageName())) {
				query = "SELECT * from TblUser where User_App=?";
				queryArgs = new String[] { String.valueOf(item.packageName) };
			} else if (AppSettings.groupApp.containsKey(item.packageName)) {
				if (AppSettings.groupApp.get(item.packageName).equalsIgnoreCase("yes")) {
					query = "SELECT * from TblUser where User_App=?";
					queryArgs = new String[] { String.valueOf(item.packageName) };
				} else {
					isInGroup = true;
					query = "SELECT * from TblUser WHERE User_Name=?"
							+ " COLLATE NOCASE";
					queryArgs = new String[] { String.valueOf(item.name) };
				}
			} else {
				query = "SELECT * from TblUser where User_App=?";
				queryArgs = new String[] { String.valueOf(item.packageName) };
			}
			cursorUsers = db.rawQuery(query, queryArgs);
			if (cursorUsers.getCount() > 0) {
				while (cursorUsers.moveToNext()) {
					int id = cursorUsers.getInt(cursorUsers.getColumnIndex("id"));
					String userApp = cursorUsers.getString(cursorUsers
							.getColumnIndex("User_App"));
					// by name only rows of non-grouped apps are removed
					if (isInGroup
							&& (!AppSettings.groupApp.containsKey(userApp)
									|| AppSettings.groupApp.get(userApp)
											.equalsIgnoreCase("yes"))) {
						continue;
					}
					// Events and replies are deleted per user id before the user rows themselves,
					// because the ids come from the user rows.
					db.delete("TblEvents", USER_JOIN + "=" + id, null);

					deleteRows("TblReply", "User_Id='" + id + "'");
				}
			}
			long numberOfDeleted = 0;
			// Name mode deletes every TblUser row with this name, compared case-insensitively;
			// package mode deletes every row of the package.
			if (isInGroup) {
				numberOfDeleted = db.delete("TblUser", "User_Name=? COLLATE NOCASE",
						new String[] { String.valueOf(item.name) });
				Log.e("", "" + numberOfDeleted);
			} else {
				db.delete("TblUser", "User_App=?",
						new String[] { String.valueOf(item.packageName) });
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorUsers != null && !cursorUsers.isClosed()) {
				cursorUsers.close();
				cursorUsers = null;
			}
		}

	}

	/**
	 * Stores a value in TblUser.Extra1, where getUserName and upsertUser look for the
	 * "UnSubscribe" marker. When the item is the app itself, because its name equals the resolved
	 * app name, every user of the package is updated. Otherwise users with that name are updated,
	 * case-insensitively. For listed apps not marked "yes" appName is "", so the name branch
	 * applies unless the item's name is also "".
	 */
	public void setUserExtra(AppItem item, String extra1) {
		String appName = "";
		try {
			if (AppSettings.groupApp.containsKey(item.packageName)) {
				if (AppSettings.groupApp.get(item.packageName).equalsIgnoreCase("yes")) {
					appName = AppSettings.appNames.get(item.packageName);
				} else {
					appName = "";
				}
			} else {
				appName = PackageUtils.getAppLabel(this.context, item.packageName,
						item.name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContentValues values = new ContentValues();
		values.put("Extra1", extra1);

		if (appName.equals(item.name)) {
			db.update("TblUser", values, "User_App=?",
					new String[] { String.valueOf(item.packageName) });
		} else {
			db.update("TblUser", values,
					"User_Name=? COLLATE NOCASE", new String[] { String.valueOf(item.name) });
		}
	}

	/**
	 * Reports whether a notification has not been stored yet. It returns false when a row with the
	 * same package, user name and exact timestamp has the same headline, and caches the picture
	 * under that row's id. It returns true on a different headline, on no such row (except the
	 * special package below), and on any exception. It is synchronized on this instance.
	 */
	public synchronized boolean isNewEvent(NotificationItem item) {
		boolean result = false;
		Cursor c = null;
		try {
			// Apostrophes are removed from the caller's item itself, so the stored title and later
			// lookups use the stripped form.
			item.contentTitle = item.contentTitle.replace("'", "");
			String query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where TblEvents.Event_App=?"
					+ " AND User_Name=?"
					+ " AND TblEvents.Event_Timestamp=?";
			c = db.rawQuery(query, new String[] {
					String.valueOf(item.name), item.contentTitle.trim(),
					String.valueOf(item.contentText) });
			if (c == null) {
				result = true;
			} else {
				if (c.getCount() > 0) {
					// With several rows sharing the timestamp, only the last one's headline is
					// compared.
					c.moveToLast();
					String headline = c.getString(c.getColumnIndex("Event_Headline"));
					if (item.summaryText.equals(headline)) {
						if (item.bigPicture != null) {
							NotificationCache.bitmapCache.put(
									String.valueOf(c.getString(c
											.getColumnIndex("id"))), item.bigPicture);
						}
						result = false;
					} else {
						result = true;
					}
				} else {
					// For this package a repeated text counts as new only when every earlier copy
					// is at least 50 seconds older. Earlier copies are scanned newest first, and
					// the first one closer than that ends the scan with false. For example, an
					// earlier copy at 10:00:00 and a new one at 10:00:40 differ by 40 seconds, so
					// it is not new; at 10:01:00 the difference is 60, so it is new.
					if (item.name.equals("com.whatsapp")) {

						String sameTextQuery = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where TblEvents.Event_App=?"
								+ " AND User_Name=?"
								+ " AND TblEvents.Event_Headline=?"
								+ " ORDER BY datetime(Event_Timestamp)DESC";
						c = db.rawQuery(sameTextQuery, new String[] {
								item.name, item.contentTitle.trim(),
								String.valueOf(item.summaryText) });
						if (c.getCount() > 0) {

							// a same message within 50 seconds is a repost
							while (c.moveToNext()) {
								String earlierTimestamp = c.getString(c.getColumnIndex("Event_Timestamp"));
								SimpleDateFormat format = new SimpleDateFormat(DateFormats.getDateTimeFormat());

								Date earlier = format.parse(earlierTimestamp);
								Date posted = format.parse(item.contentText);

								long diff = posted.getTime() - earlier.getTime();
								long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
								// An earlier copy stamped after the new item gives a negative
								// difference and also counts as a repost.
								if (diffSeconds >= 50) {
									result = true;
								} else {
									result = false;
									break;
								}

							}
						} else {
							result = true;
						}
					} else {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			result = true;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return result;
	}

	/**
	 * Returns false when the notification matches the newest stored row, and true otherwise. The
	 * first check finds the newest row for the package with the same Extra5 value, compared
	 * case-insensitively; a same trimmed headline returns false. The clock package checked here
	 * skips that early return. The second check takes the newest row for package and user name.
	 * Any exception, such as a null headline, returns true.
	 */
	public boolean isDuplicateByExtra(NotificationItem item, String processedIntentUnique) {
		boolean result = true;
		Cursor c = null;
		try {
			// As in isNewEvent, the caller's title loses its apostrophes in place.
			item.contentTitle = item.contentTitle.replace("'", "");

			// A null notes value is bound through String.valueOf as the text "null".
			String query = "Select * from TblEvents where Event_App=?"
					+ " AND "
					+ "Extra5=?"
					+ " COLLATE NOCASE ORDER BY id DESC Limit 1";

			c = db.rawQuery(query, new String[] {
					String.valueOf(item.name), String.valueOf(item.notes) });

			if (c != null && c.getCount() > 0) {
				c.moveToLast();
				final String headline = c.getString(c.getColumnIndex("Event_Headline"));
				if (item.summaryText.trim().equals(headline.trim())) {
					if (item.bigPicture != null) {
						NotificationCache.bitmapCache.put(
								String.valueOf(c.getString(c
										.getColumnIndex("id"))), item.bigPicture);
					}
					if (!item.name.contains("com.google.android.deskclock")) {
						return false;
					}
				}
			}

			// This check runs only when the Extra5 lookup found no matching headline or the item
			// belongs to the clock package; no rows found here leaves the result true.
			query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where TblEvents.Event_App=?"
					+ " AND User_Name=?"
					+ " COLLATE NOCASE ORDER BY id DESC Limit 1";

			c = db.rawQuery(query, new String[] {
					String.valueOf(item.name), item.contentTitle });
			if (c != null && c.getCount() > 0) {
				c.moveToLast();
				final String headline = c.getString(c.getColumnIndex("Event_Headline"));
				// For the clock package, a new headline together with a title different from the
				// stored Event_Text always counts as new.
				if (item.name.contains("com.google.android.deskclock")) {
					String text = c.getString(c.getColumnIndex("Event_Text"));
					if (!item.summaryText.trim().equals(headline.trim())
							&& !item.contentTitle.trim().equals(text.trim())) {
						return true;
					}
				}

				if (item.summaryText.trim().equals(headline.trim())) {
					result = false;
					if (item.bigPicture != null) {
						NotificationCache.bitmapCache.put(
								String.valueOf(c.getString(c
										.getColumnIndex("id"))), item.bigPicture);
					}
				} else {
					result = true;
				}
			}
		} catch (Exception ex) {
			result = true;
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return result;

	}

	/**
	 * Decides whether two items belong in one folded run. Because && binds tighter than ||, the
	 * first clause holds when neither item is a call, or when both come from the default dialer.
	 * Headlines must not contain "Image" unless both are at least 9 characters long. Date, title
	 * and package must match, ignoring case. For example, "Image" and "hello" fail, since one
	 * contains "Image" and 5 < 9. Any null field throws inside the try and gives false.
	 */
	boolean isSameEvent(NotificationItem other, NotificationItem current) {
		boolean result = false;
		try {
			final String currentUserName = current.contentTitle;
			final String otherUserName = other.contentTitle;
			final String currentNotifClass = current.name;
			final String otherNotifClass = other.name;

			// The second call clause always holds when the first clause does, so this method
			// answers the same as isSameEventWithSource for every pair.
			if ((!other.group.equalsIgnoreCase("call")
					&& !current.group.equalsIgnoreCase("call")
					|| current.name.equalsIgnoreCase(PackageUtils
							.getDefaultDialerPackage(this.context))
					&& other.name.equalsIgnoreCase(PackageUtils
							.getDefaultDialerPackage(this.context)))
					&& (!other.group.equalsIgnoreCase("call")
							|| other.name.equalsIgnoreCase(PackageUtils
									.getDefaultDialerPackage(this.context)))
					&& (!other.summaryText.trim().contains("Image")
							&& !current.summaryText.contains("Image")
							|| current.summaryText.length() >= 9
							&& other.summaryText.length() >= 9)
					&& other.ticker.equalsIgnoreCase(current.ticker)
					&& currentUserName.equalsIgnoreCase(otherUserName)
					&& currentNotifClass.equalsIgnoreCase(otherNotifClass)) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Applies the same tests as isSameEvent apart from its second call clause, which never changes
	 * the outcome. The insertion paths and queryEvents use this form.
	 */
	boolean isSameEventWithSource(NotificationItem other,
			NotificationItem current, String source) {
		boolean result = false;
		try {
			final String currentUserName = current.contentTitle;
			final String otherUserName = other.contentTitle;
			final String currentNotifClass = current.name;
			final String otherNotifClass = other.name;

			if ((!other.group.equalsIgnoreCase("call")
					&& !current.group.equalsIgnoreCase("call")
					|| current.name.equalsIgnoreCase(PackageUtils
							.getDefaultDialerPackage(this.context))
					&& other.name.equalsIgnoreCase(PackageUtils
							.getDefaultDialerPackage(this.context)))
					&& (!other.summaryText.trim().contains("Image")
							&& !current.summaryText.contains("Image")
							|| current.summaryText.length() >= 9
							&& other.summaryText.length() >= 9)
					&& other.ticker.equalsIgnoreCase(current.ticker)
					&& currentUserName.equalsIgnoreCase(otherUserName)
					&& currentNotifClass.equalsIgnoreCase(otherNotifClass)) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns the headline of the user's latest event in the package by timestamp. It returns ""
	 * when there is no row or on error. The user name comes from the item's title as it stands.
	 */
	public String getLastHeadline(NotificationItem userNotif) {
		Cursor c = null;

		try {
			String query = "select TblEvents.* from TblEvents inner join TblUser on TblUser.id=TblEvents.User_Id where TblEvents.Event_App=?"
					+ " AND User_Name=?"
					+ " COLLATE NOCASE ORDER BY datetime(Event_Timestamp) DESC Limit 1";

			c = db.rawQuery(query, new String[] {
					String.valueOf(userNotif.name),
					String.valueOf(userNotif.contentTitle) });
			if (c == null) {
				return "";
			} else {
				if (c.getCount() > 0) {
					c.moveToFirst();
					String headline = c.getString(c.getColumnIndex("Event_Headline"));
					return headline;
				}
			}
		} catch (Exception e) {
			return "";
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return "";
	}

	/**
	 * For each user linked to a contact, checks the phone contacts table for the stored display
	 * name. When nothing matches, the user is renamed to their number and unlinked with "NULL".
	 * Per-row failures such as a null number are logged and skipped; a failure of the outer walk
	 * ends it.
	 */
	public void resetContactlessUsers() {
		Cursor cursorUsers = db.rawQuery(
				"SELECT * FROM TblUser WHERE ContactDbID !='NULL' AND ContactDbID !=''",
				null);
		try {
			if (cursorUsers.getCount() > 0) {
				while (cursorUsers.moveToNext()) {
					final String contactDbId = cursorUsers.getString(cursorUsers
							.getColumnIndex("ContactDbID"));
					String number = cursorUsers.getString(cursorUsers
							.getColumnIndex("User_Number"));
					String name = cursorUsers.getString(cursorUsers
							.getColumnIndex("User_Name"));
					int id = cursorUsers.getInt(cursorUsers
							.getColumnIndex("id"));
					try {
						// Matching is by display name only, so a contact that was renamed also
						// counts as gone.
						String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
								ContactsContract.CommonDataKinds.Phone.NUMBER };
						Cursor cursor = this.context.getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								projection, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "= ?",
								new String[] { name }, null);

						// the contact no longer exists: show the number instead
						if (cursor.getCount() <= 0) {
							// Everything except letters, digits and '+' is dropped; for example
							// "+1 (555) 010-0000" becomes "+15550100000".
							String temp = number.replaceAll("[^a-zA-Z0-9+]+",
									"");
							ContentValues values = new ContentValues();
							values.put("User_Name", temp);
							values.put("ContactDbID", "NULL");
							db.update("TblUser", values, "id=" + id, null);
						}
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			if (!cursorUsers.isClosed()) {
				cursorUsers.close();
				cursorUsers = null;
			}
		}
	}

	/**
	 * Deletes only the calendar rows, stored with the "calender" type, for the given Event_Date
	 * string; other events of that day stay.
	 */
	public void deleteCalendarEvents(String todayDate) {
		db.delete("TblEvents", "Event_Date='" + todayDate
				+ "' AND Event_Type='" + "calender" + "'", null);
	}

	/**
	 * loadConfig reads TblApp.Extra1 as the need-events flag, where "true" or "" enables
	 * notifications for the app.
	 */
	public void setAppExtra(String appClass, String isNeedEvents) {

		ContentValues values = new ContentValues();
		values.put("Extra1", isNeedEvents);
		db.update("TblApp", values, "App_Class='" + appClass + "'", null);
	}

	/**
	 * For each profile it scans every user row and compares numbers by digits alone, so "+1
	 * 555-0100" and "15550100" match. Every matching row gets the profile's name and contact id.
	 * The cost grows with users times profiles. An exception, such as a null stored number, ends
	 * the scan for that profile only.
	 */
	public void updateUsersByNumber(ArrayList<ProfileInfo> users) {
		for (ProfileInfo item : users) {
			Cursor cursorUsers = db.rawQuery("SELECT * FROM TblUser", null);
			try {
				if (cursorUsers.getCount() > 0) {
					while (cursorUsers.moveToNext()) {
						String number = cursorUsers.getString(cursorUsers
								.getColumnIndex("User_Number"));
						if (number.replaceAll("[^0-9]", "").equalsIgnoreCase(
								item.number.replaceAll("[^0-9]", ""))) {
							int id = cursorUsers.getInt(cursorUsers
									.getColumnIndex("id"));
							ContentValues values = new ContentValues();
							values.put("User_Name", item.displayName);
							values.put("ContactDbID", item.contactDbId);
							db.update("TblUser", values, "id="
									+ id, null);
						}
					}
				}
			} catch (Exception e) {
			} finally {
				if (!cursorUsers.isClosed()) {
					cursorUsers.close();
					cursorUsers = null;
				}
			}
		}
	}

	/**
	 * Finds or creates the sender's TblUser row and returns its id as text. It returns
	 * "UnSubscribe" for a user marked with it in Extra1, and "" when lookup and insert both fail.
	 * An existing row only has non-empty new values written, such as icon, drill key or number, so
	 * stored data is not cleared by a sparser notification.
	 */
	String upsertUser(NotificationItem item) {
		String userId = "";
		Cursor cursorUsers = null;
		try {
			item.contentTitle = item.contentTitle.replace("'", "");
			// An SMS or call sender's number: the contact's, or the title where it is a number
			if (item.sortKey.equals("") && (item.name.equalsIgnoreCase("com.android.mms")
					|| item.name.equalsIgnoreCase("com.android.dialer")
					|| item.name.equalsIgnoreCase("com.android.contacts")))
				item.sortKey = PhoneNumberUtils.isGlobalPhoneNumber(item.contentTitle.replace(" ", ""))
						? item.contentTitle : ContactImageLoader.getNumberForName(item.contentTitle, context);

			// PNG is lossless, so the quality argument has no effect. A null largeIcon throws, is
			// caught, and leaves iconBytes null.
			byte[] iconBytes = null;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				item.largeIcon.compress(Bitmap.CompressFormat.PNG, 100, bos);
				iconBytes = bos.toByteArray();
			} catch (Exception e) {
			}

			String drillKey = "";
			try {
				// A drill key is built for the first package whatever its type, and for the other
				// listed messaging packages only on "text" events.
				if (item.name.equalsIgnoreCase("com.linkedin.android")
						|| ((item.name.contains("org.telegram.messenger")
						|| item.name.contains("facebook")
						|| item.name.contains("com.google.android.talk")
						|| item.name.contains("com.skype.raider")
						|| item.name.contains("com.whatsapp")) && item.group
						.contains("text"))) {
					// extractIntent throws when the intent cannot be read; the catch below leaves
					// drillKey as built so far, possibly "".
					Intent intent = extractIntent(item.intent);
					drillKey = extractIntentData(intent, item.name);
					if (item.name.contains("com.whatsapp")) {
						// For this package the key is rebuilt from a number: the contact Data row
						// for its profile type first, else the contact's number. Every '+' and
						// space is removed, so "+1 555 0100" becomes "15550100" inside the jid
						// key=value~ form.
						String jidString = getWhatsAppNumber(item.contentTitle);
						if (jidString.equalsIgnoreCase(""))

							jidString = ContactImageLoader.getNumberForName(
									item.contentTitle, this.context);
						if (!jidString.trim().equalsIgnoreCase("")) {
							if (jidString.startsWith("+"))
								jidString = jidString.replace("+", "");

							jidString = jidString.replace(" ", "");
							jidString = "jid=" + jidString + "@s.whatsapp.net~";
							drillKey = jidString;
						}
					}
				}
				// extractIntentData can return null from getDataString; it is turned into "" so
				// the emptiness checks below are safe.
				drillKey = drillKey == null ? "" : drillKey;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String query = "";
			try {
				query = "SELECT * FROM TblUser WHERE User_Name=?"
						+ " AND " + "User_App=?" + " COLLATE NOCASE";
				cursorUsers = db.rawQuery(query, new String[] {
						item.contentTitle.trim(), String.valueOf(item.name) });
				DbLogger.log("Icon =", "Query=" + query);
				if (cursorUsers != null) {
					if (cursorUsers.getCount() > 0) {
						cursorUsers.moveToFirst();
						try {
							String extra1 = String.valueOf(cursorUsers
									.getString(cursorUsers
											.getColumnIndex("Extra1")));
							// An unsubscribed user returns before any update, and saveEvent then
							// stores nothing.
							if (extra1.equalsIgnoreCase("UnSubscribe")) {
								return "UnSubscribe";
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}

						userId = String.valueOf(cursorUsers.getInt(cursorUsers
								.getColumnIndex("id")));
						ContentValues values = new ContentValues();
						if (iconBytes != null)
							values.put("User_Icon", iconBytes);
						if (!drillKey.equalsIgnoreCase(""))
							values.put("Drill_Key", drillKey);
						// The number column is refreshed only for the SMS, dialer and contacts
						// packages, where sortKey holds the number.
						if (item.name.equalsIgnoreCase("com.android.mms")
								|| item.name.equalsIgnoreCase("com.android.dialer")
								|| item.name
										.equalsIgnoreCase("com.android.contacts")) {
							if (!item.sortKey.equalsIgnoreCase(""))
								values.put("User_Number", item.sortKey);
						}

						// The contact's message count only rises when something was written, so a
						// repeat notification with no icon, key or number leaves it unchanged.
						if (values != null && values.size() > 0) {
							for (String key : values.keySet()) {
							}
							long rows = db.update("TblUser", values, "id=" + "'"
									+ userId + "'" + " COLLATE NOCASE",
									null);

							if (item.largeIcon != null) {
								ImageSaver.saveBitmap(item.largeIcon, context, userId);

								DbLogger.log("User Icon =", "USER id=" + userId
										+ "update rows=" + rows);
							}

							String contactId = cursorUsers
									.getString(cursorUsers
											.getColumnIndex("ContactDbID"));
							if (contactId != null && !contactId.equals("")
									&& !contactId.equals("NULL"))
								incrementContactCount(contactId);
						}
					} else {
						// No existing row for this name and package creates one; insertUserRecord
						// increments the contact count on its own.
						userId = insertUserRecord(iconBytes, drillKey, item);
					}
				} else {
					userId = insertUserRecord(iconBytes, drillKey, item);
				}

			} catch (Exception ex) {
				DbLogger.log("UserTable", ex.toString());

			}
		} finally {
			if (cursorUsers != null && !cursorUsers.isClosed()) {
				cursorUsers.close();
				cursorUsers = null;
			}
		}
		return userId;
	}

	/**
	 * Builds one AppItem per row of a caller-built TblUser query, which must return the User_Id
	 * column as well. Apps marked "yes" and unlisted apps become app entries named after the app;
	 * others are people. A missing column makes getColumnIndex return -1, the read throws, and the
	 * items built so far are returned.
	 */
	public ArrayList<AppItem> loadUsers(final String query) {
		final ArrayList<AppItem> list = new ArrayList<AppItem>();
		final Cursor c = db.rawQuery(query, null);
		final ArrayList<String> nameList = new ArrayList<String>();
		try {
			if (c.getCount() <= 0)
				return list;
			while (c.moveToNext()) {

				final AppItem item = new AppItem();
				item.name = c.getString(c.getColumnIndex("User_Name"));
				item.profileKey = c.getString(c.getColumnIndex("id"));
				item.packageName = c.getString(c.getColumnIndex("User_App"));
				item.contactDbId = c.getString(c.getColumnIndex("ContactDbID"));
				item.phoneNumber = c.getString(c.getColumnIndex("User_Number"));
				item.userId = c.getString(c.getColumnIndex("User_Id"));

				Boolean isAPP = false;
				try {
					if (AppSettings.groupApp.containsKey(item.packageName)) {
						if (AppSettings.groupApp.get(item.packageName).equalsIgnoreCase(
								"yes")) {
							isAPP = true;
							item.name = AppSettings.appNames.get(item.packageName);
						}
					} else {
						isAPP = true;
						item.name = PackageUtils.getAppLabel(this.context,
								item.packageName, ApiUrls.fallbackName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					// People use the contact photo, falling back to the stored icon. Apps use the
					// stored icon, falling back to the application icon. A failure leaves
					// profileBitmap null.
					if (!isAPP) {
						Bitmap userImage = ContactImageLoader.getContactPhoto(
								item.name, this.context);
						if (userImage == null) {
							byte[] img = c.getBlob(c
									.getColumnIndex("User_Icon"));
							userImage = BitmapFactory.decodeByteArray(img, 0,
									img.length);
						}
						item.profileBitmap = userImage;

					} else {
						try {
							byte[] img = c.getBlob(c
									.getColumnIndex("User_Icon"));
							item.profileBitmap = BitmapFactory.decodeByteArray(img, 0,
									img.length);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (item.profileBitmap == null)
							item.profileBitmap = ((BitmapDrawable) context
									.getPackageManager().getApplicationIcon(
											item.packageName)).getBitmap();
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				item.isApp = isAPP;
				item.userId = c.getString(c.getColumnIndex("User_Id"));
				item.events = new ArrayList<>();
				// Entries are kept only for the first row of each display name, so every user of
				// an app marked "yes" collapses into one entry named after the app.
				if (!nameList.contains(item.name)) {
					nameList.add(item.name);
					list.add(item);
				}
			}
		} catch (Exception ex) {
			return list;
		} finally {
			if (!c.isClosed()) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * Writes one TblApp row per class in AppSettings.appClasses, updating existing rows and
	 * inserting missing ones, then deletes rows for classes no longer listed. New rows start with
	 * App_Notification "ON", and updates leave that column as it was.
	 */
	public void saveApps() {
		String unlistedClause = "";
		for (String item : AppSettings.appClasses) {
			// For classes a and b the clause grows to "App_Class != 'a' AND App_Class != 'b' AND
			// "; the trailing " AND " is cut off after the loop.
			unlistedClause = unlistedClause + "App_Class != " + "'" + item + "'"
					+ " AND ";
			ContentValues values = new ContentValues();
			values.put("App_Ref", "");
			values.put("App_Name", AppSettings.appNames.get(item));
			values.put("ignore", AppSettings.ignoreMap.get(item));
			values.put("App_Class", item);
			values.put("showInAppView",
					AppSettings.showInAppViewMap.get(item));
			values.put("App_Subscribe", "");
			values.put("lines", AppSettings.linesMap.get(item));
			values.put("groupapp", AppSettings.groupApp.get(item));

			Cursor cursorApps = null;
			try {
				String query = "SELECT * FROM TblApp WHERE App_Class=" + "'" + item
						+ "'";
				cursorApps = db.rawQuery(query, null);
				if (cursorApps.getCount() > 0) {
					db.update("TblApp", values, "App_Class=" + "'" + item + "'",
							null);
				} else {
					values.put("App_Notification", "ON");
					long id = db.insert("TblApp", null, values);
					Log.e("ID", id + "");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (cursorApps != null && !cursorApps.isClosed()) {
					cursorApps.close();
					cursorApps = null;
				}
			}
		}
		// remove apps that are no longer listed
		try {
			// The five removed characters are the trailing " AND ". With no classes the substring
			// end is -5, which throws, is caught, and deletes nothing.
			unlistedClause = unlistedClause.substring(0, unlistedClause.length() - 5);
			db.delete("TblApp", unlistedClause, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The same toggle value goes to both columns, so turning notifications off for an app also
	 * hides it from the app view.
	 */
	public void setAppNotification(String appClass, String toggleState) {
		ContentValues values = new ContentValues();
		values.put("App_Notification", toggleState);
		values.put("showInAppView", toggleState);
		db.update("TblApp", values, "App_Class=" + "\'" + appClass + "\'",
				null);
	}

	/**
	 * Stores a reply under its parent event, with Msg_Id taken from the item's count. The title
	 * goes to Event_Headline and the body to Event_Text, the reverse of saveEvent, which
	 * loadReplies mirrors when reading. Returns the new row id, or -1 on failure.
	 */
	public long insertReply(NotificationItem item) {
		long id = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("Msg_Id", item.count);
			values.put("Event_GUID", item.guid);
			values.put("Event_Processed_Time", item.sender);
			values.put("Event_Class", item.subtitle);
			values.put("Event_App", item.name);
			values.put("Event_Timestamp", item.contentText);
			values.put("Event_Headline", item.contentTitle);
			values.put("Event_Text", item.summaryText);
			values.put("Event_Date", item.ticker);
			values.put("Event_Type", item.group);
			values.put("Day", item.address);
			values.put("Month", item.company);
			values.put("User_Id", item.category);
			values.put("Extra1", item.sortKey);
			// An empty birthday field is stored as "R", matching saveEvent.
			values.put("Extra4", Objects.equals(item.birthday, "") ? "R" : item.birthday);
			values.put("Extra5", item.notes);

			id = db.insert("TblReply", null, values);

		} catch (Exception e) {
		}

		return id;
	}

	/**
	 * Returns the user's name, or "UnSubscribe" when Extra1 holds that marker, or "" when there is
	 * no row or on error.
	 */
	String getUserName(final String userId) {
		String userName = "";
		Cursor cursorUserName = null;
		try {
			String query = "SELECT User_Name,Extra1 FROM TblUser WHERE id="
					+ userId;
			cursorUserName = db.rawQuery(query, null);
			if (cursorUserName.getCount() > 0) {
				cursorUserName.moveToFirst();
				try {
					String extra1 = cursorUserName.getString(cursorUserName
							.getColumnIndex("Extra1"));
					// String.valueOf turns a null Extra1 into "null", so users without a value
					// fall through to the name.
					if (String.valueOf(
							cursorUserName.getString(cursorUserName
									.getColumnIndex("Extra1"))).equalsIgnoreCase(
							"UnSubscribe")) {
						userName = "UnSubscribe";
						return userName;
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				userName = cursorUserName.getString(cursorUserName
						.getColumnIndex("User_Name"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorUserName != null && !cursorUserName.isClosed()) {
				cursorUserName.close();
				cursorUserName = null;
			}
		}

		return userName;
	}

	/**
	 * Loads every language key and value into a new map; an error returns whatever was read before
	 * it.
	 */
	public HashMap<String, String> loadLanguage() {
		Cursor c = null;
		final HashMap<String, String> map = new HashMap<String, String>();
		try {
			c = db.rawQuery("SELECT * FROM TblLanguage", null);
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					final String key = c.getString(c
							.getColumnIndex("key"));
					final String value = c.getString(c
							.getColumnIndex("value"));
					map.put(key, value);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return map;
	}

	/**
	 * Writes the group name to every user row linked to the contact; getPendingUsers only offers
	 * rows whose Extra4 is still ''.
	 */
	public void setUserExtra4ByContact(final String contactId,
			final String groupName) {
		ContentValues values = new ContentValues();
		values.put("Extra4", groupName);
		db.update("TblUser", values, "ContactDbID=" + contactId, null);
	}

	/**
	 * Stores a notification as an event and updates the shared lists. It returns the new row id.
	 * It returns 0 when the user could not be resolved or when the call rule below skips the
	 * event. It returns -1 for events not dated today, events before INSTALLATION_TIME,
	 * unsubscribed users, failed inserts and any exception. Only the first package named here is
	 * exempt from both date checks.
	 */
	public long saveEvent(final NotificationItem userNotif) {
		long id = -1;
		try {
			// The event's date part must equal today's date in the app's date format, written with
			// the English locale.
			if (userNotif.name.equalsIgnoreCase("com.viber.voip")
					|| userNotif.contentText.split(" ")[0]
							.equalsIgnoreCase(new SimpleDateFormat(
									DateFormats.getDateFormat(),
									Locale.ENGLISH).format(new Date()))) {
				// Check if the notification is after installation time
				SharedPreferences sharedPref = this.context
						.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
				String installationTime = sharedPref.getString(
						"INSTALLATION_TIME", "NULL");
				SimpleDateFormat format = new SimpleDateFormat(
						DateFormats.getDateTimeFormat(), Locale.ENGLISH);

				// A missing preference stays "NULL", the parse throws, and the event is not
				// stored.
				Date installationDate = format.parse(installationTime);
				Date notificationTime = format.parse(userNotif.contentText);

				if (userNotif.name.equalsIgnoreCase("com.viber.voip")
						|| installationDate.before(notificationTime)) {
					ContentValues values = new ContentValues();
					String userId = "";
					try {
						userNotif.contentTitle = userNotif.contentTitle.replace("'", "");
						// upsertUser is called with the title already stripped of apostrophes;
						// this title is the one stored and matched from here on.
						userId = upsertUser(userNotif);
						if (userId.equalsIgnoreCase(""))
							return 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An unsubscribed user stores nothing and the method returns -1.
					if (!userId.equalsIgnoreCase("UnSubscribe")) {
						// Call-related headlines are compared without case, and any text
						// containing "missed call" counts.
						if (userNotif.summaryText
								.equalsIgnoreCase("Incoming video call")
								|| userNotif.summaryText
										.equalsIgnoreCase("Incoming voice call")
								|| userNotif.summaryText
										.equalsIgnoreCase("Incoming call")
								|| userNotif.summaryText
										.equalsIgnoreCase("missed calls")
								|| userNotif.summaryText.toLowerCase()
										.contains("missed call")) {
							// For this package the user's latest event is fetched first. An
							// earlier incoming call is deleted and removed from the timeline, so
							// the new call event replaces it. An earlier outgoing call makes this
							// event be dropped with 0.
							if (userNotif.name.contains("com.whatsapp")) {
								String query = "SELECT * FROM TblEvents "
										+ "WHERE User_Id" + "=" + "'" + userId
										+ "'" + " AND Event_App" + "=" + "'"
										+ userNotif.name + "'"
										+ " ORDER BY datetime(Event_Timestamp) DESC Limit 1";
								try {
									final ArrayList<NotificationItem> tempList = new ArrayList<NotificationItem>();
									tempList.addAll(queryEvents(query, false,
											false));
									if (tempList.size() > 0) {
										// an incoming call followed by this one replaces it
										if (tempList.get(0).summaryText
												.contains("Incoming voice call")
												|| tempList.get(0).summaryText
														.contains("Incoming call")
												|| tempList.get(0).summaryText
														.contains("Incoming video call")) {
											deleteRows(
													"TblEvents",
													"id="
															+ tempList.get(0).count);

											// The removed entry is the one at the event start
											// index, where insertIntoArray placed the newest
											// event.
											NotificationCache.pendingList
													.remove(getEventStartIndex());
											NotificationCache.tempList = NotificationCache.pendingList;
										} else if (tempList
												.get(0).summaryText
												.contains("Outgoing call")) {
											return 0;
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}

						values.put("Event_GUID", userNotif.guid);
						values.put("Event_Processed_Time", userNotif.sender);
						values.put("Event_Class", userNotif.subtitle);
						values.put("Event_App", userNotif.name);
						values.put("Event_Timestamp", userNotif.contentText);
						values.put("Event_Headline", userNotif.summaryText);
						values.put("Event_Text", userNotif.website);
						values.put("Event_Date", userNotif.ticker);
						values.put("Event_Type", userNotif.group);
						values.put("Day", userNotif.address);
						values.put("Month", userNotif.company);
						values.put("User_Id", userId);
						values.put("Extra1", userNotif.sortKey);
						values.put("Extra4",
								Objects.equals(userNotif.birthday, "") ? "R" : userNotif.birthday);
						values.put("Extra5", userNotif.notes);
						values.put("Extra6", userNotif.rawData);

						id = db.insert("TblEvents", null, values);
						// NotificationProcessor.eventCount is reset after every insert attempt,
						// whether or not the insert succeeded.
						NotificationProcessor.eventCount = 0;
						if (id > 0) {
							try {
								if (!suppressHeadService) {
									newEventCount++;
									// Stopping and starting HeadService makes its start run again
									// for each new event. If that throws, the count still rises
									// and a start is tried once more.
									this.context
											.stopService(new Intent(
													this.context,
													HeadService.class));
									this.context.startService(new Intent(
											this.context, HeadService.class));
								}
							} catch (Exception e) {
								newEventCount++;
								this.context.startService(new Intent(
										this.context, HeadService.class));
							}
						}

						DebugLog.log("TextToSpeech :: Data helper save method",
								this.context);
						if (id > 0) {
							if (NotificationCache.pendingList.size() > 0) {
								if (!userNotif.group
										.equalsIgnoreCase("calender")) {
									// db.insert returns the rowid, so the new row is read back by
									// ROWID through the same mapping the timeline uses.
									String query = "SELECT * FROM TblEvents WHERE ROWID="
											+ id;
									final ArrayList<NotificationItem> updatedList = queryEvents(
											query, false, false);

									insertIntoArray(updatedList, userNotif);
								}
							} else if (NotificationCache.eventList.size() <= 0
									&& !userNotif.group.equalsIgnoreCase("calender")) {
								// the first conversation of an empty tab
								addContactHead(userNotif);
							}
						}

						DebugLog.log("TextToSpeech :: Data helper save method : After insert array", this.context);

						// The voice notifier runs only in the build whose application id matches,
						// and never for the two calendar packages. It also runs when the insert
						// failed.
						if (!userNotif.name.equals("com.google.android.calendar")
								&& !userNotif.name.equals("com.android.calendar")
								&& BuildConfig.APPLICATION_ID.equals("io.evravio.voice")) {
							VoiceNotifier.processNotification(userNotif, this.context);
						}
					} else {
						id = -1;
					}
				} else {
					DbLogger.log("INSTALLATION_TIME",
							"Notification after INSTALLATION_TIME");
				}
			} else {
				DbLogger.log("NotificationWear", "Event Not today's");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Returns the user's stored drill key, or "" when there is no row or on error.
	 */
	String getDrillKey(String userId) {
		Cursor cursorKey = null;
		String drillKey = "";
		try {
			cursorKey = db.rawQuery("SELECT Drill_Key FROM TblUser WHERE id="
					+ userId, null);
			if (cursorKey.getCount() > 0) {
				cursorKey.moveToFirst();
				drillKey = cursorKey
						.getString(cursorKey.getColumnIndex("Drill_Key"));
			}
		} catch (Exception e) {
		} finally {
			if (cursorKey != null && !cursorKey.isClosed()) {
				cursorKey.close();
				cursorKey = null;
			}
		}

		return drillKey;
	}

	/**
	 * Fills AppSettings from preferences and the database: today's date in the app format with the
	 * default locale, the past-calendar flag, the settings row (the last row wins) and the per-app
	 * maps. App maps only get keys they do not already have, so values already set in AppSettings
	 * take precedence over the table. Errors are logged and leave whatever was loaded before them.
	 */
	public void loadConfig() {
		Cursor cSettings = null;
		Cursor cApps = null;
		try {

			final Date today = new Date();
			AppSettings.todayDate = new SimpleDateFormat(DateFormats.getDateFormat())
					.format(today);
			AppSettings.showPastCalendarEvents = context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE)
					.getString("Show_past_calendar_events", "OFF");
			cSettings = db.rawQuery("SELECT * FROM TblSetting", null);

			if (cSettings.getCount() > 0) {
				while (cSettings.moveToNext()) {
					AppSettings.eventHistory = cSettings.getString(cSettings
							.getColumnIndex("EVENT_HISTORY"));
					AppSettings.eventLookahead = cSettings.getString(cSettings
							.getColumnIndex("EVENT_LOOKAHEAD"));
					AppSettings.showSystemEvents = cSettings
							.getString(cSettings
									.getColumnIndex("SHOW_SYSTEM_EVENTS"));
					AppSettings.showEmptyEvents = cSettings
							.getString(cSettings
									.getColumnIndex("SHOW_EMPTY_EVENTS"));
					AppSettings.oneClickLaunch = cSettings
							.getString(cSettings
									.getColumnIndex("ONE_CLICK_LAUNCH"));
					AppSettings.showAllEvents = cSettings.getString(cSettings
							.getColumnIndex("SHOW_ALL_EVENTS"));
				}
			}
			cApps = db.rawQuery("SELECT * FROM TblApp", null);
			if (cApps.getCount() > 0) {
				while (cApps.moveToNext()) {
					final String appName = cApps.getString(cApps
							.getColumnIndex("App_Name"));
					final String appClass = cApps.getString(cApps
							.getColumnIndex("App_Class"));
					final String showInAppView = cApps.getString(cApps
							.getColumnIndex("showInAppView"));
					final String ignore = cApps.getString(cApps
							.getColumnIndex("ignore"));
					final String lines = cApps.getString(cApps
							.getColumnIndex("lines"));
					final String groupApp = cApps.getString(cApps
							.getColumnIndex("groupapp"));
					cApps.getString(cApps.getColumnIndex("App_Notification"));
					final String needEvent = cApps.getString(cApps
							.getColumnIndex("Extra1"));

					if (!AppSettings.appNames.containsKey(appClass))
						AppSettings.appNames.put(appClass, appName);
					// Only the text "true", ignoring case, adds an app to appClasses.
					if (showInAppView.equalsIgnoreCase("true") && !AppSettings.appClasses.contains(appClass)) {
						AppSettings.appClasses.add(appClass);
					}

					// "true" or an empty value enables notifications for an app, while a null
					// value does not.
					if (needEvent != null
							&& (needEvent.equalsIgnoreCase("true") || needEvent.equals(""))
							&& !AppSettings.notificationEnabled.contains(appClass)) {
						AppSettings.notificationEnabled.add(appClass);
					}
					if (!AppSettings.showInAppViewMap.containsKey(appClass)) {
						AppSettings.showInAppViewMap.put(appClass,
								showInAppView);
					}
					if (!AppSettings.ignoreMap.containsKey(appClass)) {
						AppSettings.ignoreMap.put(appClass, ignore);
					}
					if (!AppSettings.linesMap.containsKey(appClass)) {
						AppSettings.linesMap.put(appClass, lines);
					}
					if (!AppSettings.groupApp.containsKey(appClass))
						AppSettings.groupApp.put(appClass, groupApp);
				}

			}
			Cursor historyCursor = db.rawQuery(
					"SELECT EVENT_HISTORY FROM TblSetting", null);

			if (cSettings.getCount() > 0) {
				while (historyCursor.moveToNext()) {
					// EVENT_HISTORY is stored as dd/MM/yyyy and converted to the app's date format
					// for the backward paging bound in loadTimelineEvents.
					AppSettings.historyStartDate = DateUtil.reformatDate(
							"dd/MM/yyyy", DateFormats.getDateFormat(),
							historyCursor.getString(historyCursor
									.getColumnIndex("EVENT_HISTORY")));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.log("-----------Exception at DB: " + e.toString(),
					this.context);
		} finally {
			if (cSettings != null && !cSettings.isClosed()) {
				cSettings.close();
				cSettings = null;
			}

			if (cApps != null && !cApps.isClosed()) {
				cApps.close();
				cApps = null;
			}

		}

	}

	/**
	 * Counts every event row by loading a cursor over the whole table; it returns 0 on error.
	 */
	public int getEventCount() {
		int result = 0;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT  * FROM TblEvents", null);
			result = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}
		return result;
	}

	/**
	 * Returns the user's stored number, or "" when there is no row or on error.
	 */
	String getUserNumber(String userId) {
		Cursor cursorNumber = null;
		String userNumber = "";
		try {
			cursorNumber = db
					.rawQuery("SELECT User_Number FROM TblUser WHERE id="
							+ userId, null);
			if (cursorNumber.getCount() > 0) {
				cursorNumber.moveToFirst();
				userNumber = cursorNumber.getString(cursorNumber
						.getColumnIndex("User_Number"));
			}
		} catch (Exception e) {
		} finally {
			if (cursorNumber != null && !cursorNumber.isClosed()) {
				cursorNumber.close();
				cursorNumber = null;
			}
		}

		return userNumber;
	}

	/**
	 * Opens a new conversation for an event's sender. The photo is the contact photo, falling back
	 * to the notification's large icon. The entry is indexed by trimmed title in the
	 * case-insensitive map that insertIntoArray searches. The list is sorted by name, eventList is
	 * made the same object as selectedList, and a new AppItem is posted on the EventBus. Any
	 * failure after the photo lookup is swallowed.
	 */
	void addContactHead(NotificationItem item) {
		AppItem contact = new AppItem();
		contact.name = item.contentTitle;
		contact.packageName = item.name;
		Bitmap photo = null;
		try {
			photo = ContactImageLoader.getContactPhoto(item.contentTitle,
					this.context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			contact.profileBitmap = photo == null ? item.largeIcon : photo;
			contact.profileKey = item.category;
			contact.userId = item.category;
			contact.events.add(item);
			NotificationCache.selectedList.add(contact);
			ConversationExpandableAdapter.caseInsensitiveItems.put(
					contact.name.trim(), contact);
			// Sorting uses NameComparator, which is case-sensitive, so lowercase names sort after
			// every uppercase one.
			Collections.sort(NotificationCache.selectedList,
					new EventDatabase.NameComparator());
			NotificationCache.eventList = NotificationCache.selectedList;
			de.greenrobot.event.EventBus.getDefault().post(new AppItem());
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the contact id stored for the user, "NULL" for unlinked users, or "" when there is
	 * no row or on error.
	 */
	String getParentId(String userId) {
		Cursor cursorNumber = null;
		String contactDbId = "";
		try {
			cursorNumber = db
					.rawQuery("SELECT ContactDbID FROM TblUser WHERE id="
							+ userId, null);
			if (cursorNumber.getCount() > 0) {
				cursorNumber.moveToFirst();
				contactDbId = cursorNumber.getString(cursorNumber
						.getColumnIndex("ContactDbID"));
			}
		} catch (Exception e) {
		} finally {
			if (cursorNumber != null && !cursorNumber.isClosed()) {
				cursorNumber.close();
				cursorNumber = null;
			}
		}

		return contactDbId;
	}

	/**
	 * Offers up to five users whose message count in Extra3 is above 9 and who have no group in
	 * Extra4 yet, with one entry per contact id. For example, counts 10 and 12 qualify, while 9
	 * does not. incrementContactCount stops counts at 12.
	 */
	public List<NotificationSettings> getPendingUsers() {
		List<NotificationSettings> tempList = new ArrayList<>();
		Cursor cursor = db
				.rawQuery(
						"SELECT * FROM TblUser Where cast(Extra3 as int) > 9 and Extra4 = ''",
						null);
		NotificationSettings tempSetting;
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					try {

						String userName = cursor.getString(cursor
								.getColumnIndex("User_Name"));
						String contactDbId = cursor.getString(cursor
								.getColumnIndex("ContactDbID"));
						String userApp = cursor.getString(cursor
								.getColumnIndex("User_App"));
						String userNumber = cursor.getString(cursor
								.getColumnIndex("User_Number"));
						int id = cursor.getInt(cursor.getColumnIndex("id"));
						tempSetting = new NotificationSettings();

						tempSetting.setText(userName);
						tempSetting.setTitle(contactDbId);
						tempSetting.setSubText(userApp);
						tempSetting.setBigText(userNumber);
						// A row is added only when no earlier entry holds the same contact id. A
						// null stored id throws, and that row is skipped.
						boolean isDuplicate = true;
						for (NotificationSettings setting : tempList) {
							isDuplicate = setting.getTitle().equals(contactDbId) ? false : isDuplicate;
						}
						if (isDuplicate) {
							tempList.add(tempSetting);
						}
						// Collection stops at five entries, and the cursor is still closed by the
						// finally block.
						if (tempList.size() == 5) {
							return tempList;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return tempList;
		} finally {
			if (!cursor.isClosed())
				cursor.close();
		}
		return tempList;
	}

	/**
	 * True when at least one event belongs to this app's own package.
	 */
	public Boolean hasOwnEvents() {
		Boolean hasEvents = false;
		Cursor cursor = db
				.rawQuery(
						"SELECT * FROM TblEvents Where Event_App='"
								+ this.context.getPackageName() + "'", null);
		try {
			if (cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (!cursor.isClosed())
				cursor.close();
		}
		return hasEvents;
	}

	/**
	 * Reads the data3 column of the first contacts Data row whose display name matches and whose
	 * MIME type is the profile type given. It drops the word "Message" and trims, so "Message +1
	 * 555" becomes "+1 555". Returns "" when there is no row or on error.
	 */
	String getWhatsAppNumber(String username) {
		String number = "";
		Cursor cursor = null;
		try {
			String where = ContactsContract.Data.DISPLAY_NAME + "=? AND "
					+ ContactsContract.Data.MIMETYPE + "=?";

			String[] params = new String[] {
					username,
					"vnd.android.cursor.item/vnd.com.whatsapp.profile" };
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, new String[] { "data3" },
					where, params, null);

			String number1 = "";
			if (cursor.moveToNext()) {
				number1 = cursor.getString(cursor.getColumnIndex("data3"));
			}
			cursor.close();
			if (!number1.equalsIgnoreCase(""))
				number1 = number1.replace("Message", "");
			number1 = number1.trim();
			number = number1;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		return number;
	}

	/**
	 * Returns the stored icon blob, or null when there is no row or on error. Callers pass that
	 * null to decodeByteArray, which throws, and they catch it.
	 */
	byte[] getUserIcon(String userId) {
		byte[] iconBytes = null;
		Cursor cursorNumber = null;
		try {
			cursorNumber = db.rawQuery(
					"SELECT User_Icon FROM TblUser WHERE id=" + userId
							+ " COLLATE NOCASE", null);

			if (cursorNumber != null) {
				if (cursorNumber.getCount() > 0) {
					cursorNumber.moveToFirst();
					iconBytes = cursorNumber.getBlob(cursorNumber
							.getColumnIndex("User_Icon"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorNumber != null && !cursorNumber.isClosed()) {
				cursorNumber.close();
				cursorNumber = null;
			}
		}

		return iconBytes;
	}

	/**
	 * Returns the column named by key from the last settings row. An unknown column makes the read
	 * throw, and "" is returned.
	 */
	public String getSetting(String key) {

		String value = "";
		Cursor cSettings = null;
		try {
			cSettings = db.rawQuery("SELECT * FROM TblSetting", null);

			if (cSettings.getCount() > 0) {
				while (cSettings.moveToNext()) {
					value = cSettings.getString(cSettings
							.getColumnIndex(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cSettings != null && !cSettings.isClosed()) {
				cSettings.close();
				cSettings = null;
			}

		}
		return value;
	}


	public int incrementContactCount(String contactDbId) {
		int currentCount = getContactCount(contactDbId);
		// Counts stop rising at 12. A count of 11 is written as 12; at 12 nothing is written and
		// 12 is returned.
		if (currentCount < 12) {
			ContentValues values = new ContentValues();

			values.put("Extra3", "" + ++currentCount);
			// Every user row that shares the contact id gets the same count, so one contact seen
			// through several apps shares a single count.
			db.update("TblUser", values, "ContactDbID='" + contactDbId + "'",
					null);
		}
		return currentCount;
	}

	/**
	 * Reads the count from the first matching row. A missing row gives 0, and so does text that
	 * does not parse, so the next increment writes "1".
	 */
	public int getContactCount(String contactDbId) {
		Cursor cursor = db
				.rawQuery(
						"SELECT Extra3 FROM TblUser Where ContactDbID='"
								+ contactDbId + "'", null);
		int count = 0;
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				try {
					count = Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("Extra3")));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return count;
		} finally {
			if (!cursor.isClosed())
				cursor.close();
		}
		return count;
	}

	/**
	 * Sets the same headline on every event of this app's own package and returns how many rows
	 * changed.
	 */
	public int updateEventHeadline(String headline) {
		ContentValues values = new ContentValues();
		values.put("Event_Headline", headline);
		return db.update("TblEvents", values,
				"Event_App='" + context.getPackageName() + "'", null);
	}

	/**
	 * Orders conversation entries by name with String.compareTo, which compares case-sensitively.
	 * Non-AppItem arguments fail the cast, and a null name throws.
	 */
	class NameComparator implements Comparator<Object> {
		public int compareByName(AppItem o1, AppItem o2) {
			return o1.name.compareTo(o2.name);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareByName((AppItem) o1, (AppItem) o2);
		}
	}
}
