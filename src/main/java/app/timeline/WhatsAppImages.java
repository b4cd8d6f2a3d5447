/*
 * Finds the newest of today's images in a fixed media folder on external storage. Both methods
 * list the folder, keep files whose names start with "IMG-" followed by today's date as yyyyMMdd
 * in the default time zone, sort them by path and treat the last one as the newest.
 */
package app.timeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class WhatsAppImages {
    public static Bitmap getLatestImage(String name) {
        Bitmap bitmap = null;
        try {
            File folder = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/WhatsApp/Media/WhatsApp Images/");
            File[] allFiles = folder.listFiles();

            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
                    Locale.ENGLISH);
            String localTime = dateFormat.format(Calendar.getInstance()
                    .getTime());//for current date

            ArrayList<File> filteredFiles = new ArrayList<File>();
            for (File file : allFiles) {
                String filename = file.getName();
                // Only the prefix is checked; any suffix and extension are accepted.
                if (filename.startsWith("IMG-" + localTime)) {
                    filteredFiles.add(file);
                }
            }

            // File order is lexicographic on the path, so names differing in a counter compare
            // character by character: a name ending -9 sorts after one ending -10.
            Collections.sort(filteredFiles);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The newest image is decoded only when its name differs from the one passed in; if it
            // matches, null is returned.
            if (!name.equals(filteredFiles.get(filteredFiles.size() - 1)
                    .getName())) {
                Log.e("Whatsapp img to display",
                        "Name:"
                                + filteredFiles.get(filteredFiles.size() - 1)
                                .getName());
                bitmap = BitmapFactory.decodeFile(filteredFiles.get(filteredFiles.size() - 1)
                                .getAbsolutePath(),
                        options);
            }

            for (File file : filteredFiles) {
                Log.e("File", "File Name:" + file.getPath() + " "
                        + file.getName());
            }
        } catch (Exception e) {
            // A missing folder, where listFiles returns null, or no file for today makes the code
            // above throw; the exception is printed and null is returned.
            e.printStackTrace();
        }

        return bitmap;
    }

    public static String getLatestImageName() {
        String currentImage = "";

        try {
            File folder = new File(Environment.getExternalStorageDirectory()
                    .getPath() + "/WhatsApp/Media/WhatsApp Images/");
            File[] allFiles = folder.listFiles();

            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
                    Locale.ENGLISH);
            String localTime = dateFormat.format(Calendar.getInstance()
                    .getTime());//for current date

            ArrayList<File> filteredFiles = new ArrayList<File>();
            for (File file : allFiles) {
                String filename = file.getName();
                if (filename.startsWith("IMG-" + localTime)) {
                    filteredFiles.add(file);
                }
            }

            Collections.sort(filteredFiles);
            // With no match this throws; the catch leaves the result as an empty string.
            currentImage = filteredFiles.get(filteredFiles.size() - 1)
                    .getName();
            Log.e("Whatsapp Current Img", "Name:" + currentImage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentImage;
    }
}
