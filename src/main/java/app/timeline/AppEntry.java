/*
 * Holds an app's name, package, label, summary and icon; the strings start empty.
 */
package app.timeline;

import android.graphics.drawable.Drawable;

public class AppEntry {

    public String name = "";
    public String packageName = "";
    public String label = "";
    public String summary = "";

    public Drawable icon;
}
