/*
 * Writes a bitmap as a PNG file into the app's private profile directory.
 */
package app.timeline;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {
    public static boolean saveBitmap(Bitmap bitmap, Context context, String name) {

        boolean result = false;

        ContextWrapper cw = new ContextWrapper(context);
        File file = null;
        try {
            File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            if (!directory.exists()) {
                directory.mkdir();
            }
            // The file is named after the given name plus .png, so saving the same name again
            // overwrites it.
            file = new File(directory, name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        try {

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // Reached only when compression and close both complete; any exception leaves the
            // result false.
            result = true;
        } catch (Exception e) {

        }

        return result;
    }
}
