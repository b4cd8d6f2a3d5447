/*
 * Exercises HomeActivity the way a returning user reaches it. setUp clears static state, marks the
 * walkthrough as done, starts MainActivity and builds HomeActivity from the intent that
 * MainActivity forwards. choose opens the settings popup and clicks the menu item with a given
 * title. The test then checks the pager tabs, search, the floating button, the Settings entry and
 * switching between the Week, Month, Year and Timeline lists.
 */
package io.evravio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import io.evravio.activity.Config;
import io.evravio.activity.Contacts;
import io.evravio.voice.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Rebuilt in setUp for every test, so no test sees another test's screen.
     */
    HomeActivity home;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The reset has to run before any activity starts, because statics from earlier tests
        // would otherwise leak into this one.
        TestState.reset(context);
        // With the Walkthrough flag set, MainActivity forwards to HomeActivity rather than to the
        // walkthrough, as StartTest also checks.
        context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).edit().putBoolean("Walkthrough", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The forwarded intent is used as it is, so HomeActivity receives any extras that
        // MainActivity put on it.
        home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each item whose title equals the label is clicked; a label with no match clicks nothing and
     * fails only at a later assertion.
     */
    void choose(String label) {
        home.findViewById(R.id.btn_settings).performClick();
        // The latest popup is the one that the settings button click just opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(label)) {
                // Calling the click listener directly does what a tap on that menu item would do.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        // Idling the looper lets posted view changes finish before the caller checks visibility.
        ShadowLooper.idleMainLooper();
    }

    int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    @Test
    public void homeShowsItsTabsAndOpensSearchPickerSettingsAndViews() {
        ViewPager pager = home.findViewById(R.id.home_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Timeline", pager.getAdapter().getPageTitle(0));
        assertEquals("Conversations", pager.getAdapter().getPageTitle(1));
        assertEquals("Apps", pager.getAdapter().getPageTitle(2));

        home.findViewById(R.id.btn_search).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(R.id.layout_search_));

        home.findViewById(R.id.fab).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after
        // choose("Settings") sees Config's intent rather than Contacts' intent again.
        assertEquals(Contacts.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        choose("Settings");
        assertEquals(Config.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        choose("Week");
        assertEquals(View.VISIBLE, visibility(R.id.list_WeekView));
        // Choosing Month both shows the month list and hides the week list, so only one calendar
        // view is visible at a time.
        choose("Month");
        assertEquals(View.VISIBLE, visibility(R.id.list_MonthView));
        assertEquals(View.GONE, visibility(R.id.list_WeekView));
        choose("Year");
        assertEquals(View.VISIBLE, visibility(R.id.list_YearView));
        // Timeline brings back the notification list.
        choose("Timeline");
        assertEquals(View.VISIBLE, visibility(R.id.list_notification));
    }
}
