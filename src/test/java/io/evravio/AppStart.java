/*
 * Starts the app the way the launcher would, then keeps building each activity that the current
 * one starts until one starts none. It draws the last screen to a PNG file and prints its visible
 * texts. launch turns an explicit intent into a fully set up activity, and printTexts walks the
 * view tree depth first. Graphics run in NATIVE mode so that drawing produces real pixels.
 */
package io.evravio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: runs the app from its launcher under Robolectric, follows the
 * activity it opens, draws that screen to target/screen.png and prints its texts.
 * Not a test (surefire leaves it out); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to this package makes queryIntentActivities return only the app's
        // own launcher entries; the first one is used, and an empty list throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        // setClassName gives the intent an explicit component, which launch needs because it reads
        // getComponent to find the class.
        main.setClassName(context, launchers.get(0).activityInfo.name);

        Activity activity = launch(main);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity pops the queued intent, so the loop stops at the first activity
        // that started nothing.
        while (next != null) {
            activity = launch(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Runs tasks still posted to the main looper so that late layout and text updates are in
        // place before drawing.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a view with zero width or height would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The relative path resolves against the working directory, so the target folder must
        // already exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " -> " + file.getAbsolutePath());
        printTexts(root);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class named in the intent's component is loaded and checked to be an Activity; an
        // intent without a component fails here.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started " + type.getName());
        // setup drives the activity through create, start, resume and becoming visible before it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden view or one with no on-screen area ends the walk for its whole subtree, so
        // texts under it are never printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only TextViews (buttons included) with non-empty text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
