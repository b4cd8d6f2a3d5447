/*
 * Increments the stored contact count for an address unless it is empty or the literal "NULL";
 * only the address argument is read.
 */
package app.timeline;

import android.content.Context;

public class RecordSaver {
    public void saveRecord(Context context, String address, String message, String sender, String action) {
        if (!address.equals("") && !address.equals("NULL")) {
            EventDatabase database = new EventDatabase(context);
            database.incrementContactCount(address);
        }
    }
}
