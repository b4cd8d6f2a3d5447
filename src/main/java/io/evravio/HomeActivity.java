package io.evravio;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

/**
 * The home screen: the timeline, conversations and apps tabs.
 */
public class HomeActivity extends AppCompatActivity {

    public static String currentScreen = "MAIN";
    public static boolean searchActive = false;
    public static String searchQuery = "";
    public static boolean shouldResetTimeline = false;
    public static String lastSpotlightId = "";
    public static boolean isDialogPending = false;
    public static boolean isDeleting = false;
    public static boolean isBusy = false;
    public static Activity currentActivity;

    public void hideSearchButton() {
    }

    public void showSearchButton() {
    }

    public void hideFab() {
    }

    public void showFab() {
    }

    public void expandAppBar() {
    }

    public void onIntroCompleted(String usageId) {
    }

    public boolean isTimelineTab() {
        return false;
    }

    public boolean isActivityResumed() {
        return false;
    }

    public void showSelectionActions() {
    }
}
