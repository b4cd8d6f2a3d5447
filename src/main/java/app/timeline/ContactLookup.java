/*
 * Builds a person's list of app entries from two sources: rows of the local event database and
 * raw-contact accounts held by the Android contacts provider. loadContacts runs a caller-supplied
 * SQL query on the database opened in the constructor and turns each row into an AppItem with a
 * label and an icon. When a lookup key can be found for the person, it then appends entries from
 * collectAccounts. It passes collectAccounts a shared list of package names, so each package
 * appears at most once across both sources. The static helpers query contacts by display name and
 * return "" when nothing matches, and loadContacts may write contactUri and lookupKey back into
 * the caller's userobj.
 */
package app.timeline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * Keeps one writable database handle for its whole lifetime; loadContacts and hasUser read through
 * it, while the static helpers need only a Context.
 */
public class ContactLookup {   
		final String tag = "DataHelperAppView";
		EventDatabaseHelper dbHelper;
		Context context;
		SQLiteDatabase database;
		
		public ContactLookup(Context context) {
			dbHelper = new EventDatabaseHelper(context);
			this.context = context;
			// The database is opened once here, so loadContacts and hasUser never open or close it
			// themselves.
			database = dbHelper.getWritableDatabase();
		}
		
		
		/**
		 * Matches the display name exactly and returns the _ID of the first row the provider gives
		 * back, or "" when no contact has that name, so callers test for "" rather than null.
		 */
		public static String getContactId(Context context, String displayName)
		{
		     String id = null;
		     String where = ContactsContract.Contacts.DISPLAY_NAME + "=?";
		     // String.valueOf on a null name yields the text "null", so a null name searches for a
		     // contact literally called "null".
		     String[] whereArgs = { String.valueOf(displayName) };
		     String[] contactProjection = { ContactsContract.Contacts._ID };

		     Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, contactProjection, where, whereArgs, null);
		     if (cursor.moveToFirst()) {
		         int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		         id = cursor.getString(idIndex);
		     }
		     cursor.close();
		     if(id == null)
		    	 id = "";
		     return id;
		}
		
		
		/**
		 * Queries phone rows with LIKE and the name wrapped in %, so only contacts with a phone
		 * number can match, and "Ann" also matches "Ann Lee"; any % or _ in the name acts as a
		 * wildcard too.
		 */
		public static String getContactLookup(Context context, String displayName)
		{
		     String id = null;
		     String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME  + " like ?";
		     String[] whereArgs = { "%" + displayName + "%" };
		     String[] contactProjection = { ContactsContract.Contacts.LOOKUP_KEY };

		     Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, where, whereArgs, null);
		     if (cursor.moveToFirst()) {
		         int idIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		         id = cursor.getString(idIndex);
		     }
		     cursor.close();
		     if(id == null)
		    	 id = "";
		     return id;
		}

		
		/**
		 * Reads DATA1 from the contact's data rows that carry the fixed MIME type, and returns ""
		 * when the cursor is null or no row has that type.
		 */
		private static String getSkypeId(Context c, String id) {

			String skypeName = "";
			Cursor contacts = c.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
			        new String[] {
			            ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1
			        },
			        ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.CONTACT_ID + "= ?",
			        new String[] { "vnd.android.cursor.item/com.skype.android.skypecall.action", id }, null);

			    // the last matching row wins
			    while (contacts != null && contacts.moveToNext()) {
			        // Index 1 is DATA1, because the projection lists CONTACT_ID first and DATA1
			        // second.
			        skypeName = contacts.getString(1);
			    }
			    contacts.close();
			    
		    return skypeName;
		}
	
		
		/**
		 * Produces one entry per raw contact of contactId. It copies the identity fields from
		 * userobj and uses the account type as the package. It adds each accepted package to the
		 * caller's apps list and returns only the entries accepted here.
		 */
		public ArrayList<AppItem> collectAccounts(Context context, AppItem userobj, ArrayList<String> apps, String contactId) {
			ArrayList<AppItem> users = new  ArrayList<AppItem>();
			String account = "";
            Cursor cur = null;
           
			try {
				cur = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.ACCOUNT_TYPE },
						RawContacts.CONTACT_ID +"=?",
					    new String[] {String.valueOf(contactId)}, null); // Getting required cursor
			    
	            if (cur != null) {
	                if (cur.getCount() > 0) {
	                    while (cur.moveToNext()) {
	                    	AppItem appuser = new AppItem();
	                    	account = cur.getString(cur.getColumnIndex(RawContacts.ACCOUNT_TYPE));
	                    	// A device-local raw contact has no account type and no app.
	                    	if(account == null)
	                    		continue;
	                    	
	                    	// This account type is swapped for the default dialer package, so the
	                    	// entry's icon and label come from the dialer.
	                    	if(account.equals("com.google"))
	                    		account = PackageUtils.getDefaultDialerPackage(context);
			     	    	if(account.contains("skype"))
			     	    		account +="\n SkypeId="+getSkypeId(context, contactId);
			     	    		
	                    	appuser.packageName = account; //Account Type e.g. facebook, com.google.android.talk
	                        appuser.name = userobj.name; // ACTUAL PROFILE NAME
	                        // contactKey starts as the contact URI and stays so unless the branch
	                        // below replaces it.
	                        appuser.contactKey = userobj.contactUri;
	                        appuser.contactUri = userobj.contactUri; // ContactUri
	                        appuser.contactInfo = userobj.contactInfo;
	                	    
	                        // Skype accounts are mapped to the Skype app and carry the contact's Skype id
	                        if(account.contains("skype")){
	                            appuser.packageName = PackageUtils.getSkypePackage();
	                            // The id here is found by exact match on appuser.name, not from
	                            // contactId; if no contact has exactly that name, getContactId
	                            // returns "" and the key ends with an empty id.
	                            appuser.contactKey = "com.skype.identitiy="+getSkypeId(context, getContactId(context, appuser.name));
	                        }
	                        
	                
	            		    try {
	            		    	Drawable d = context.getPackageManager().getApplicationIcon(appuser.packageName);
	            		        // A non-bitmap icon makes this cast throw, which the catch below
	            		        // swallows, leaving profileBitmap unset while the entry is still
	            		        // kept.
	            		        appuser.profileBitmap = ((BitmapDrawable)d).getBitmap();
	            		    } catch (OutOfMemoryError e) {
	            	            e.printStackTrace();
	            	       } catch (Exception e) {
	            	            e.printStackTrace();
	            	       }

	                    		
	            		    try {
		            			 // A label comes first from the AppSettings.appNames map, then
		            			 // from the installed package's label, and last from
		            			 // getAppDisplayName when the package label is empty.
		            			 if(AppSettings.appNames.containsKey(appuser.packageName))
		            			 		appuser.appLabel = AppSettings.appNames.get(appuser.packageName); //APP Label e.g. WhatsApp
		            			 else{
		            				 	appuser.appLabel = PackageUtils.getAppLabel(context, appuser.packageName, "");
			            			 	if(appuser.appLabel.equalsIgnoreCase(""))
			            			 		appuser.appLabel = PackageUtils.getAppDisplayName(appuser.packageName);
		            			 }
	            		    }catch(Exception ee){ ee.printStackTrace(); }
	            		       
	            		    /*LET'S EXCLUDE APPS WITH NO NAME*/
		                    if (!apps.contains(appuser.packageName) && !appuser.appLabel.equalsIgnoreCase("") && !appuser.appLabel.equalsIgnoreCase("com.android.huawei.phone") && !appuser.appLabel.equalsIgnoreCase("com.samsung.android.coreapps") && !appuser.appLabel.equalsIgnoreCase("vnd.sec.contact.phone")) {
		                 	   apps.add(appuser.packageName);
		                 	   users.add(appuser);
		                    }
	                    }
	                }
	            }
	            
			}catch(Exception e){
				e.printStackTrace();
			}finally {
		       cur.close();
		    }
			
	        return users;
		}
		
		
	    /**
	     * Loads the user's app entries from the database and merges in the handset's raw contact accounts.
	     */
		public ArrayList<AppItem> loadContacts(AppItem userobj, String sql) {
			String account = "";
			ArrayList<AppItem> users = new  ArrayList<AppItem>();
			ArrayList<String> apps = new ArrayList<String>();
			Boolean labelResolved = false;
            // sql runs as given, with no arguments, and must return User_Name, id, User_App,
            // User_Id and User_Number (Drill_Key is read only for the package markers below). A
            // missing column gives index -1, so getString throws. If Drill_Key or User_Number is
            // missing for the key, only that row's key is lost. Any other missing column ends the
            // loop through the outer catch, and the entries already added are kept.
            Cursor cursor = database.rawQuery(sql, null);
           
	        try {
	            if (cursor.getCount() > 0) {
	                while (cursor.moveToNext()) {
	                	AppItem appuser = new AppItem();
	                	appuser.name = cursor.getString(cursor.getColumnIndex("User_Name")); // ACTUAL PROFILE NAME
	                	appuser.recordId = cursor.getString(cursor.getColumnIndex("id"));
	                	account = cursor.getString(cursor.getColumnIndex("User_App")); //Account Type e.g. facebook, com.google.android.talk
	                	appuser.packageName = account;
	                  
                	    try {
                		    // contains() means any package holding one of these substrings takes
                		    // Drill_Key as its key, and every other package takes the phone
                		    // number.
                		    if(account.contains("com.linkedin.android") || account.contains("com.skype.raider") || account.contains("com.whatsapp")|| account.contains("com.google.android.talk") || account.contains("facebook"))
                		    	appuser.contactKey = cursor.getString(cursor.getColumnIndex("Drill_Key"));
                		    else
                		    	appuser.contactKey = cursor.getString(cursor.getColumnIndex("User_Number"));//PHONE NUMBER
                	    }catch(Exception r){ r.printStackTrace(); } 
                	    appuser.phoneNumber = cursor.getString(cursor.getColumnIndex("User_Number"));
                	    // Both branches set labelResolved before looking up a label. The entry's flag
                	    // therefore stays false only if the appNames check itself throws.
                	    labelResolved = false;
                	    try {
		                    if(AppSettings.appNames.containsKey(account)){
		                    	  labelResolved = true;
		                    	  appuser.appLabel = AppSettings.appNames.get(account); //APP Label e.g. WhatsApp
		                    } else{
		                    	  labelResolved = true;
						    	  appuser.appLabel = PackageUtils.getAppLabel(context, account, "");
			            			 	if(appuser.appLabel.equalsIgnoreCase(""))
			            			 		appuser.appLabel = PackageUtils.getAppDisplayName(account);
		            		}
                	    }catch(Exception g){ g.printStackTrace(); }
                	    
	                    try {
	                    	// A package that is not installed throws here; the catch leaves the
	                    	// bitmap unset, but the entry can still be added if its label is
	                    	// non-empty.
	                    	Drawable d = context.getPackageManager().getApplicationIcon(account);
	                        appuser.profileBitmap = ((BitmapDrawable)d).getBitmap();
	                    } catch (OutOfMemoryError e) {
	                        e.printStackTrace();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
                	    
	            		appuser.labelResolved = labelResolved;
	            		appuser.userId = cursor.getString(cursor.getColumnIndex("User_Id")); // USER ID
	            		appuser.contactUri = userobj.contactUri; // ContactUri
	            		// The URI found by name is written back to userobj, so later rows copy it
	            		// instead of searching again, as long as the search returned something
	            		// other than "".
	            		if(appuser.contactUri.equals("")){
	            			appuser.contactUri = ContactImageLoader.findContactUri(appuser.name,context); 
	            			userobj.contactUri = appuser.contactUri;
	            		}
	            		
	                    /*LET'S EXCLUDE APPS WITH NO NAME*/
	                    if (!apps.contains(account) && !appuser.appLabel.equalsIgnoreCase("") ) {
	                    	DebugLog.log(appuser.name+"::"+appuser.packageName,context);
	             	    	apps.add(account);
	             	    	users.add(appuser);
	                    }

	                }  
	            }
	        } catch(Exception e){
        		e.printStackTrace();
        	}finally{
        		if(!cursor.isClosed())
        			cursor.close();
        	}
	           
	        // A missing lookup key is filled from a substring name match and stored on userobj, so
	        // a later call with the same object skips this search.
	        if(userobj.lookupKey.equals("") && !userobj.name.equals("")){
	        	userobj.lookupKey = getContactLookup(context, userobj.name); 
	        }
	        		
	        // Account entries are added only when a lookup key exists. The id comes from an exact
	        // name match, so if no contact has exactly this name the id is "" and collectAccounts
	        // adds nothing.
	        if(!userobj.lookupKey.equals("")){
	        	users.addAll(collectAccounts(context, userobj, apps, getContactId(context, userobj.name)));
 			}
	        
	        return users;
		}
		
		
		/**
		 * Checks TblUser for the name with COLLATE NOCASE, so "ann" matches a stored "Ann" (SQLite
		 * folds ASCII letters only). Any query error is printed and the method returns false.
		 */
		public boolean hasUser(String value) {
	         Boolean isExists = false;
	         Cursor cursor;
	         try{
	             cursor = database.rawQuery("SELECT User_Name FROM TblUser WHERE User_Name=? COLLATE NOCASE", new String[] { value });
	             isExists = cursor.getCount() > 0;  
	             cursor.close();  
	         }catch(Exception e){
	        	 e.printStackTrace();
	         }
	       
	     return isExists;
	    }
}
