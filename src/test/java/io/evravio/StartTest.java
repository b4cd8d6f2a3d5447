/*
 * Follows the first-run path from the launcher: MainActivity leads to the walkthrough on a fresh
 * install and to HomeActivity once the walkthrough flag is set. It also covers walkthrough paging,
 * the page dots and skipping, and the checks that registration makes before it opens home. setUp
 * resets static state for each test, launcher builds the explicit MAIN intent, and follow builds
 * whatever activity the previous one started. The preferences file "ONEAPP" carries state between
 * these steps.
 */
package io.evravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.evravio.activity.Registration;
import io.evravio.activity.Walkthrough;
import io.evravio.receiver.StartNotificationReceiverAtBootReceiver;
import io.evravio.voice.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application, which is fresh for each test and supplies the preferences and
     * system services.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static state outlives a test under Robolectric, so it is cleared before any activity is
        // built.
        TestState.reset(context);
    }

    /** The launcher activity, as the manifest's MAIN/LAUNCHER filter names it. */
    Intent launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first matching activity is taken as the launcher; its name makes the returned intent
        // explicit.
        String name = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return main.setClassName(context, name);
    }

    /**
     * Pops the intent that from started; if from started nothing, next is null and this throws.
     */
    Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the full lifecycle so that the new activity's views and handlers are ready.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void firstStartRunsTheWalkthroughAndLaterStartsOpenHome() throws Exception {
        // A fresh install has no Walkthrough flag, so MainActivity sends the user to the
        // walkthrough.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        Activity walkthrough = follow(main);
        assertTrue(walkthrough instanceof Walkthrough);
        assertEquals("Next", ((Button) walkthrough.findViewById(R.id.btn_next)).getText().toString());
        SharedPreferences prefs = context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
        String installed = prefs.getString("INSTALLATION_TIME", "");
        // The installation time is stored as text with a four-digit year followed by two-digit
        // month, day, hour, minute and second.
        assertTrue(installed.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Setting the flag by hand stands for a finished walkthrough, so the second start goes
        // home.
        prefs.edit().putBoolean("Walkthrough", true).apply();
        // The long extra ROW_ID of 42 must end up in the static MainActivity.rowId.
        Activity again = Robolectric.buildActivity(MainActivity.class, launcher().putExtra("ROW_ID", 42L)).setup().get();
        assertEquals(42L, MainActivity.rowId);
        assertTrue(follow(again) instanceof HomeActivity);
        // A second start leaves the stored installation time as it was, so it is written only on
        // the first run.
        assertEquals(installed, prefs.getString("INSTALLATION_TIME", ""));
    }

    @Test
    public void walkthroughPagesMoveTheDotAndLeadToRegistration() throws Exception {
        Walkthrough walkthrough = Robolectric.buildActivity(Walkthrough.class).setup().get();
        ViewPager pager = walkthrough.findViewById(R.id.pager);
        Button next = walkthrough.findViewById(R.id.btn_next);

        // Next moves the pager from page 0 to page 1, which makes the second dot yellow.
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertDot(walkthrough, R.id.walk_dot2);

        // Index 4 is the fifth and last page, where the button reads "Get started" and a click
        // leaves for registration.
        pager.setCurrentItem(4);
        ShadowLooper.idleMainLooper();
        assertDot(walkthrough, R.id.walk_dot5);
        assertEquals("Get started", next.getText().toString());
        next.performClick();
        assertTrue(follow(walkthrough) instanceof Registration);

        // A new walkthrough is built because the first one has already moved on to registration.
        Walkthrough skipped = Robolectric.buildActivity(Walkthrough.class).setup().get();
        skipped.findViewById(R.id.skip_option).performClick();
        assertTrue(follow(skipped) instanceof Registration);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Leaving the walkthrough has scheduled a daily repeating alarm and enabled the boot
        // receiver.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, StartNotificationReceiverAtBootReceiver.class)));
    }

    void assertDot(Activity activity, int yellowDot) {
        // Exactly one of the five dots must use the yellow image and all the others the grey one,
        // compared by the resource each drawable was created from.
        int[] dots = {R.id.walk_dot1, R.id.walk_dot2, R.id.walk_dot3, R.id.walk_dot4, R.id.walk_dot5};
        for (int dot : dots) {
            ImageView view = activity.findViewById(dot);
            int expected = dot == yellowDot ? R.mipmap.dot_yellow : R.mipmap.dot_grey;
            assertEquals(expected, shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void registrationNeedsANameAndTheTermsThenOpensHome() throws Exception {
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        Button send = registration.findViewById(R.id.btn_send);

        // With the name empty, the name check fails first.
        send.performClick();
        assertEquals("Please enter your name to continue", ShadowToast.getTextOfLatestToast());
        ((EditText) registration.findViewById(R.id.name)).setText(" Ann ");
        // A name that is only padded with spaces passes the name check, so the unchecked terms box
        // is what now blocks.
        send.performClick();
        assertEquals("Please accept terms and conditions", ShadowToast.getTextOfLatestToast());

        ((CheckBox) registration.findViewById(R.id.TCCheckBox)).setChecked(true);
        send.performClick();
        SharedPreferences prefs = context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
        // The name is saved trimmed, so " Ann " is stored as "Ann".
        assertEquals("Ann", prefs.getString("Name", ""));
        assertTrue(prefs.getBoolean("Walkthrough", false));
        assertTrue(prefs.getBoolean("AUTHENTICATED", false));
        // Registration sets both the walkthrough flag and the authenticated flag, then starts
        // HomeActivity.
        assertTrue(follow(registration) instanceof HomeActivity);
    }
}
