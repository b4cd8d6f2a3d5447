package app.timeline;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks contacts up by name, number, id or lookup key. A contacts query can return a null cursor
 * (no provider) or throw (no permission); each method then returns its empty value.
 */
public class ContactImageLoader {

    /**
     * Contact _ID -> phone number of every contact whose display name is name. No contact gives
     * one entry "NULL" -> "", the ContactDbID of a user without a contact.
     */
    public static HashMap<String, String> getContactNumbers(String name, Context context) {
        HashMap<String, String> numbers = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[]{name}, null);
            while (cursor != null && cursor.moveToNext()) {
                numbers.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        if (numbers.size() <= 0) {
            numbers.put("NULL", "");
        }
        return numbers;
    }

    /**
     * Display name of the contact with this _ID, or "" when there is none.
     */
    public static String getNameForContactId(Context context, String contactId) {
        return firstString(context, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID + "=?", contactId, "");
    }

    /**
     * Display name of the contact that has this phone number, or null when there is none.
     */
    public static String getNameForNumber(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return firstString(context, uri, ContactsContract.PhoneLookup.DISPLAY_NAME, null, null, null);
    }

    /**
     * First phone number of the contact whose display name is name, or "" when there is none.
     */
    public static String getNumberForName(String name, Context context) {
        return firstString(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", name, "");
    }

    /**
     * Lookup key of the contact whose display name is name, or "" (never null).
     */
    public static String findLookupKey(String name, Context context) {
        return firstString(context, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME + "=?", name, "");
    }

    /**
     * The given name followed by every other name the contact of lookupKey is stored under (one
     * per account), without repeats. Never null.
     */
    public static ArrayList<String> findAllNames(Context context, String lookupKey, String name) {
        ArrayList<String> names = new ArrayList<>();
        names.add(name);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
                    ContactsContract.Data.LOOKUP_KEY + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{lookupKey, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
            while (cursor != null && cursor.moveToNext()) {
                String other = cursor.getString(0);
                if (other != null && !names.contains(other)) {
                    names.add(other);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return names;
    }

    /**
     * Lookup URI (as text) of the contact whose display name is name, or "" when there is none.
     */
    public static String findContactUri(String name, Context context) {
        String contactUri = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY},
                    ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name}, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return contactUri;
    }

    /**
     * Photo of the contact whose display name is name, or null when there is none.
     */
    public static Bitmap getContactPhoto(String name, Context context) {
        Bitmap photo = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID},
                    ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name}, null);
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
                if (input != null) {
                    photo = BitmapFactory.decodeStream(input);
                    input.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return photo;
    }

    /**
     * The first row's value of column, or empty when there is none.
     */
    static String firstString(Context context, Uri uri, String column, String selection, String arg, String empty) {
        String value = empty;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                    arg == null ? null : new String[]{arg}, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return value;
    }
}
