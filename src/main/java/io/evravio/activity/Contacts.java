/*
 * Shows a searchable contact list and, on refresh, a second list built around selectedApp.
 * onCreate merges static lists from NotificationCache and ConversationFilter into
 * NotificationCache.labelList and sorts it by name. It then attaches a UserListAdapter that the
 * search text filters. refresh, the Updatable callback, fills appList from initialQuery and
 * selectedApp and slides it in over the contact list. Back, or the search back button, slides the
 * contact list back. The static queries, offsets and selection outlive any one instance, so state
 * from one opening carries into the next.
 */
package io.evravio.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.evravio.utils.App;
import io.evravio.voice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.timeline.AppItem;
import app.timeline.AppListAdapter;
import app.timeline.AppSettings;
import app.timeline.PackageUtils;
import app.timeline.ContactLookup;
import app.timeline.NotificationCache;
import app.timeline.UserListAdapter;
import app.timeline.ConversationFilter;
import app.timeline.Updatable;
import app.timeline.EventQueries;

public class Contacts extends Activity implements Updatable {
    /**
     * refresh passes this text to the contact lookup and also puts it back into the search box;
     * when it is empty, refresh skips the lookup and shows only the SMS entry, if any.
     */
    public static String initialQuery = "";
    /**
     * Text last typed into the search box. onCreate and onBackPressed reset it to empty, and
     * onQueryTextChange updates it on each edit.
     */
    public static String currentQuery = "";

    /**
     * Number of device contacts (NotificationCache.appList) already merged into the contact list
     * (NotificationCache.labelList). hOffset does the same for app contacts
     * (NotificationCache.eventList). Both are static and persist across instances.
     */
    public static int kOffset = 0;
    /**
     * Example: with eventList at 8 items and hOffset at 5, onCreate takes items 5 to 7 and sets
     * hOffset to 8. Because onCreate then points eventList at selectedList, the next opening
     * compares hOffset against that list's size.
     */
    public static int hOffset = 0;

    /**
     * refresh dereferences this and its phoneNumber, so both must be non-null before refresh runs.
     */
    public static AppItem selectedApp;

    RelativeLayout searchLayout;
    SearchView searchView;
    ImageView searchBackButton;
    RecyclerView contactsList;
    RecyclerView appList;

    /**
     * Set in onCreate; onBackPressed and the query listener both filter it, so neither may run
     * before onCreate has built it.
     */
    UserListAdapter contactsAdapter;

    Tracker analyticsTracker;

    Boolean isLoading = false;

    /**
     * True between onResume and onPause.
     */
    Boolean isResumed = false;

    /**
     * Keeps the first item of each group that matches an earlier kept item by equals or by an
     * exactly equal name, in input order. Example: Ann(1), Ann(2), Bob gives Ann(1), Bob, because
     * Ann(2) matches by name. The name test is case-sensitive, so "anna" and "Anna" are both kept.
     * Each item is checked against every kept item, so the work grows with the square of the list
     * size; an empty input gives an empty list.
     */
    public static ArrayList<AppItem> removeDuplicates(ArrayList<AppItem> contacts) {
        ArrayList<AppItem> uniqueContacts = new ArrayList<>();

        for (AppItem item : contacts) {
            boolean exists = false;
            Iterator<AppItem> it = uniqueContacts.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                AppItem contactsItem = it.next();
                if (contactsItem.equals(item)) {
                    exists = true;
                    break;
                } else if (contactsItem.name.equals(item.name)) {
                    exists = true;
                    break;
                } else {
                    exists = false;
                }
            }
            if (!exists) {
                uniqueContacts.add(item);
            }
        }
        return uniqueContacts;
    }

    /**
     * Fills appList with the contacts found for initialQuery when it is non-empty, plus one entry
     * for the default SMS app when selectedApp has a phone number. If neither applies, the adapter
     * is empty. It then sets the search text and slides appList in while contactsList slides out.
     */
    @Override
    public void refresh() {
        ArrayList<AppItem> userSMSApps = new ArrayList<>();
        if (!initialQuery.equals("")) {
            userSMSApps = new ContactLookup(this).loadContacts(selectedApp, EventQueries.getUserByNameOrNumberSql(initialQuery.trim(), this));
        }
        if (!selectedApp.phoneNumber.equals("")) {
            // The SMS entry copies selectedApp's name, number and details and uses the number
            // itself as its contactKey.
            AppItem smsEntry = new AppItem();
            smsEntry.phoneNumber = selectedApp.phoneNumber;
            smsEntry.packageName = PackageUtils.getDefaultSmsPackage(this);
            smsEntry.name = selectedApp.name;
            smsEntry.contactKey = selectedApp.phoneNumber;
            smsEntry.details = selectedApp.details;
            try {
                // getApplicationIcon returns a Drawable and the cast expects a BitmapDrawable. Any
                // failure, including running out of memory, leaves profileBitmap unset, but the
                // entry is still added below.
                smsEntry.profileBitmap = ((BitmapDrawable) getPackageManager().getApplicationIcon(smsEntry.packageName)).getBitmap();
            } catch (OutOfMemoryError | Exception e3) {
                e3.printStackTrace();
            }
            // The label comes from AppSettings when the package is registered. Otherwise it comes
            // from the package manager, with a display name as the fallback when that label is
            // empty.
            try {
                if (AppSettings.groupApp.containsKey(smsEntry.packageName)) {
                    smsEntry.appLabel = AppSettings.appNames.get(smsEntry.packageName);
                } else {
                    smsEntry.appLabel = PackageUtils.getAppLabel(this, smsEntry.packageName, "");
                    if (smsEntry.appLabel.equalsIgnoreCase("")) {
                        smsEntry.appLabel = PackageUtils.getAppDisplayName(smsEntry.packageName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            userSMSApps.add(smsEntry);
        }
        // A new adapter replaces the old one on each refresh, so entries from an earlier call do
        // not linger.
        this.appList.setAdapter(new AppListAdapter("S", this, userSMSApps, this.analyticsTracker));
        // This runs before appList is made visible. When the text changes, the query listener
        // hides appList, and the setVisibility call below then shows it again.
        this.searchView.setQuery(initialQuery, false);
        Animation slide_out_left = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);
        Animation slide_in_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
        this.contactsList.startAnimation(slide_out_left);
        this.appList.startAnimation(slide_in_right);
        this.appList.setVisibility(View.VISIBLE);
        this.contactsList.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // An open app list or any typed query makes this press return to the full, unfiltered
        // contact list. Only a press with neither closes the activity through super.
        if (this.appList.getVisibility() == View.VISIBLE || this.searchView.getQuery().length() > 0) {
            Animation slide_in_left = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
            Animation slide_out_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);
            this.contactsList.startAnimation(slide_in_left);
            this.appList.startAnimation(slide_out_right);
            currentQuery = "";
            // Filtering with an empty string brings back every contact.
            this.contactsAdapter.getFilter().filter("");
            this.searchView.setIconified(true);
            this.appList.setVisibility(View.GONE);
            this.contactsList.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Finds and styles the views, records a screen view, and merges the shared caches into
     * labelList. It then attaches the contact adapter and the search listener. The merge order
     * matters: size checks first, then the kOffset batch, then the hOffset batch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Each new instance starts with an empty search, so the setQuery call further down clears
        // the box.
        currentQuery = "";
        this.contactsList = (RecyclerView) findViewById(R.id.list_users);
        this.contactsList.setLayoutManager(new LinearLayoutManager(this));
        this.appList = (RecyclerView) findViewById(R.id.view_app);
        this.appList.setLayoutManager(new LinearLayoutManager(this));
        this.appList.setVisibility(View.GONE);
        this.contactsList.setVisibility(View.VISIBLE);
        this.searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
        this.searchBackButton = (ImageView) findViewById(R.id.searchBack);
        this.searchView = (SearchView) findViewById(R.id.searchView);
        // search_src_text and search_close_btn are looked up inside the SearchView to recolour its
        // text, hint and close icon. The casts need those ids to exist in the SearchView layout in
        // use.
        EditText searchBox = (EditText) this.searchView.findViewById(R.id.search_src_text);
        ImageView closeButton = (ImageView) this.searchView.findViewById(R.id.search_close_btn);
        this.searchView.setBackgroundColor(Color.TRANSPARENT);
        searchBox.setTextColor(getResources().getColor(R.color.colorWhite));
        searchBox.setHintTextColor(getResources().getColor(R.color.colorAccent));
        closeButton.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
        this.analyticsTracker = ((App) getApplication()).getTracker();
        this.analyticsTracker.setScreenName("View_NewConversation");
        this.analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Whichever of ConversationFilter.allItems and the cached copy (NotificationCache.visibleList)
        // is larger becomes the base list, so a shorter copy never replaces a fuller one.
        if (ConversationFilter.allItems.size() > NotificationCache.labelList.size()) {
            // Example: allItems at 40 and labelList at 30 make labelList the de-duplicated 40, or
            // fewer if names repeat. A tie, or a smaller allItems, leaves labelList unchanged.
            NotificationCache.labelList.clear();
            NotificationCache.labelList.addAll(removeDuplicates(ConversationFilter.allItems));
        }
        // visibleList is compared with labelList as already updated above. When visibleList is
        // larger, allItems is overwritten as well, so the two hold the same items.
        if (NotificationCache.visibleList.size() > NotificationCache.labelList.size()) {
            NotificationCache.labelList.clear();
            NotificationCache.labelList.addAll(removeDuplicates(NotificationCache.visibleList));
            ConversationFilter.allItems.clear();
            ConversationFilter.allItems.addAll(NotificationCache.labelList);
        }
        // One batch list serves both merges and is emptied after each.
        ArrayList<AppItem> batch = new ArrayList<>();
        // Only device contacts past kOffset are appended. The list is then re-sorted by name and
        // copied into ConversationFilter.allItems.
        if (kOffset < NotificationCache.appList.size()) {
            // Example: appList at 10 items and kOffset at 6 copies items 6 to 9 and moves kOffset
            // to 10, so the next opening adds nothing unless appList grows. removeDuplicates here
            // compares only items within this batch.
            batch.addAll(NotificationCache.appList.subList(kOffset, NotificationCache.appList.size()));
            kOffset += batch.size();
            NotificationCache.labelList.addAll(removeDuplicates(batch));
            batch.clear();
            ConversationFilter.allItems.clear();
            // Sorting before the copy gives allItems the same name order as labelList.
            Collections.sort(NotificationCache.labelList, new NameComparator());
            ConversationFilter.allItems.addAll(NotificationCache.labelList);
        }
        if (hOffset < NotificationCache.eventList.size()) {
            batch.addAll(NotificationCache.eventList.subList(hOffset, NotificationCache.eventList.size()));
            hOffset += batch.size();
            // Only app contacts whose app is known and not flagged "yes" are added
            for (int i = 0; i < batch.size(); i++) {
                try {
                    // ArrayList.contains uses AppItem.equals, so an item is skipped only when an
                    // equal one is already in labelList, not merely one with the same name. An
                    // exception on one item is printed and the loop moves on to the next.
                    if (AppSettings.groupApp.containsKey(batch.get(i).packageName) && !AppSettings.groupApp.get(batch.get(i).packageName).equalsIgnoreCase("yes") && !NotificationCache.labelList.contains(batch.get(i))) {
                        NotificationCache.labelList.add(batch.get(i));
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            batch.clear();
            ConversationFilter.allItems.clear();
            Collections.sort(NotificationCache.labelList, new NameComparator());
            ConversationFilter.allItems.addAll(NotificationCache.labelList);
        }
        // From here on, eventList and selectedList refer to the same list.
        NotificationCache.eventList = NotificationCache.selectedList;
        // visibleList gets a copy of the merged result, so the size check above sees it on the
        // next open.
        NotificationCache.visibleList.clear();
        NotificationCache.visibleList.addAll(NotificationCache.labelList);
        this.contactsAdapter = new UserListAdapter(this, this.contactsAdapter);
        this.contactsList.setAdapter(this.contactsAdapter);
        // Expands the SearchView so its text box shows open instead of as an icon.
        this.searchView.onActionViewExpanded();
        this.searchView.setQueryHint("To who you want to chat?");
        this.searchView.setQuery(currentQuery, false);
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false leaves a submit to the SearchView's default handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Any edit leaves the app list and shows the contact list filtered by the new text.
            @Override
            public boolean onQueryTextChange(String newText) {
                if (Contacts.this.appList.getVisibility() == View.VISIBLE) {
                    Contacts.this.appList.setVisibility(View.GONE);
                    Contacts.this.contactsList.setVisibility(View.VISIBLE);
                }
                Contacts.currentQuery = newText;
                Contacts.this.contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * Clears both the instance flag and the app-wide visibility flag held by App.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.isResumed = false;
        App.setActivityVisible(false);
    }

    /**
     * Orders AppItems by name, ignoring case and spaces. Example: "al ice" and "Bob" become
     * "alice" and "bob", so "al ice" sorts first. "Mary Ann" and "maryann" compare equal, and
     * Collections.sort, being stable, keeps their earlier order. A null name throws.
     */
    class NameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((AppItem) o1, (AppItem) o2);
        }

        public int compareNames(AppItem item1, AppItem item2) {
            String name1 = item1.name.toLowerCase();
            return name1.replace(" ", "").compareTo(item2.name.toLowerCase().replace(" ", ""));
        }
    }

    /**
     * The back button handler is set again on each resume. While the app list is up, it slides the
     * contact list back but, unlike onBackPressed, leaves the query and filter as they are.
     * Otherwise it finishes the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.isResumed = true;
        App.setActivityVisible(true);
        this.searchBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Contacts.this.appList.getVisibility() == View.VISIBLE) {
                    Animation slide_in_left = AnimationUtils.loadAnimation(Contacts.this.getApplicationContext(), R.anim.slide_in_left);
                    Animation slide_out_right = AnimationUtils.loadAnimation(Contacts.this.getApplicationContext(), R.anim.slide_out_right);
                    Contacts.this.contactsList.startAnimation(slide_in_left);
                    Contacts.this.appList.startAnimation(slide_out_right);
                    Contacts.this.appList.setVisibility(View.GONE);
                    Contacts.this.contactsList.setVisibility(View.VISIBLE);
                    return;
                }
                Contacts.this.finish();
            }
        });
    }
}
