package io.evravio.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.rm.rmswitch.RMTristateSwitch;

import de.hdodenhof.circleimageview.CircleImageView;

import io.evravio.utils.App;
import io.evravio.voice.BuildConfig;
import io.evravio.voice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import app.timeline.AppSettings;
import app.timeline.EventDatabase;
import app.timeline.AppEntry;
import app.timeline.VoiceNotifier;
import app.timeline.HistoryDialogFragment;
import app.timeline.LocalizedText;
import app.timeline.DebugLog;
import app.timeline.PackageUtils;
import app.timeline.Analytics;

public class Config extends Activity {
	final String tag = "Config";
	TextView lookAheadText;
	TextView historyText;
    EventDatabase configStore;
    ArrayList<AppEntry> appList = new ArrayList<>();
    Switch  allEventsSwitch;
    Switch emptyEventsSwitch;
    Switch systemEventsSwitch;
    Switch oneClickSwitch;
    Switch pastEventsSwitch;
    Switch alarmRingSwitch;
    Switch ttsSwitch;

    public static boolean configChanged = false;
    boolean isFirstRun = true;
    Tracker tracker;
    Boolean skipTtsEvent = false;
    Boolean resumed = false;
    CardView readMessagesLayout;
    CardView alarmSwitchLayout;

    /*
    Read active app list and create an array of AppEntry objects
     */
    private ArrayList<AppEntry> buildAppList() {

        ArrayList<AppEntry> appList = new ArrayList<>();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        if(!resolveInfoList.isEmpty()) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Google Messages is stored under the classic SMS package name, so the
                // supported-app lookup, the enabled and read-aloud lists and the saved state all
                // use one key for both SMS apps.
                if(packageName.equals("com.google.android.apps.messaging"))
                    packageName = "com.android.mms";

                if (AppSettings.appNames.containsKey(packageName)){
                    AppEntry app = new AppEntry();
                    if(packageName.equals("com.trello"))
                        app.name = "Trello";
                    else
                        app.name = resolveInfo.activityInfo.loadLabel(getPackageManager()).toString();

                    /*Setting the Name of Hike explicitly*/
                    if(app.name.trim().contains("hike"))
                        app.name = "Hike";

                    app.icon = resolveInfo.loadIcon(getPackageManager());
                    app.packageName = packageName;

                    // Read the config setting
                    // And propagate it into the intermediate record
                    if(AppSettings.appNames.size() > 0) {
                        if(AppSettings.appClasses.contains(app.packageName))
                            app.label = "true";
                        else
                            app.label = "false";
                    }
                    else{
                        app.label = "true";
                    }

                    if(AppSettings.appNames.size() > 0) {
                        if(AppSettings.notificationEnabled.contains(app.packageName))
                            app.summary = "true";
                        else
                            app.summary = "false";
                    }
                    else{
                        app.summary = "true";
                    }

                    // Matching is by substring, so a label containing an earlier entry's name is
                    // dropped. For example, "WhatsApp Business" is skipped if "WhatsApp" was
                    // listed first. Which one survives depends on the order queryIntentActivities
                    // returns. Phone and Calendar are added below without this check.
                    if(!isDuplicateName(app.name, appList))  appList.add(app);

                }
            }
        }

        AppEntry phone = new AppEntry();
        phone.name = "Phone";
        phone.packageName = PackageUtils.getDefaultDialerPackage(this);
        if(AppSettings.appClasses.contains(phone.packageName))
            phone.label = "true";
        else
            phone.label = "false";

        if(AppSettings.notificationEnabled.contains(phone.packageName))
            phone.summary = "true";
        else
            phone.summary = "false";

        // If the dialer package is not installed, icon stays null and the row is shown without an
        // image.
        try{
            phone.icon = getPackageManager().getApplicationIcon(phone.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appList.add(phone);

        AppEntry calendar = new AppEntry();
        calendar.name = "Calendar";

        // Above LOLLIPOP_MR1 means API 23 or later. From that level the Google Calendar package is
        // used as the key, and older devices use the stock calendar package.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            calendar.packageName= "com.google.android.calendar";
        else
            calendar.packageName = "com.android.calendar";

        if(AppSettings.appClasses.contains(calendar.packageName))
            calendar.label = "true";
        else
            calendar.label = "false";

        if(AppSettings.notificationEnabled.contains(calendar.packageName))
            calendar.summary = "true";
        else
            calendar.summary = "false";

        try {
            calendar.icon = getPackageManager().getApplicationIcon(calendar.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appList.add(calendar);

        // Sorting comes after Phone and Calendar are appended, so they fall into alphabetical
        // place. The row indexes later passed to setAppState are positions in this sorted list.
        // The sort is case-insensitive, so "hike" and "Hike" order together.
        Collections.sort(appList, new AppNameComparator());

        return appList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackClicked(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.config);

        configStore = new EventDatabase(this);

        // Retrieve the UI elements so that they can be manipulated
        historyText = (TextView)findViewById(R.id.history);
        lookAheadText = (TextView)findViewById(R.id.look_ahead);
        emptyEventsSwitch = (Switch)findViewById(R.id.null_switch);
        systemEventsSwitch = (Switch)findViewById(R.id.sys_switch);
        oneClickSwitch = (Switch)findViewById(R.id.chatHead_switch);
        allEventsSwitch = (Switch)findViewById(R.id.all_switch);
        pastEventsSwitch = (Switch)findViewById(R.id.past_events_swi);
        alarmRingSwitch = (Switch)findViewById(R.id.notification_switch);
        ttsSwitch = (Switch)findViewById(R.id.tts_switch);
        readMessagesLayout = (CardView)findViewById(R.id.readMessages_layout);
        alarmSwitchLayout = (CardView)findViewById(R.id.alarm_switch_layout);

        //Track Screen Event
        tracker = ((App) getApplication()).getTracker();
        tracker.setScreenName("View_Config");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // This build's application id is io.evravio.voice, so this branch always runs. The
        // read-messages and alarm cards are always visible, and the same holds for the identical
        // checks in onResume, onStop, onDestroy and populateAppList.
        if (BuildConfig.APPLICATION_ID.equals("io.evravio.voice")) {
            readMessagesLayout.setVisibility(View.VISIBLE);
            alarmSwitchLayout.setVisibility(View.VISIBLE);
        }
        else {
            readMessagesLayout.setVisibility(View.GONE);
            alarmSwitchLayout.setVisibility(View.GONE);
        }
        // refreshUi below calls setChecked on the switches before onStart has attached any
        // listener. That first pass therefore neither saves settings, vibrates nor sends tracking
        // events. Moving listener setup into onCreate would change this.
        skipTtsEvent = false;
        // Populate the UI labels with localized values
        this.applyLabels();

        // Some UI elements are dynamic in nature,
        // color may change, values may be modified etc
        // refreshUi() picks up all those details and updates the UI elements
        this.refreshUi();
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // onStop has normally unregistered already. This second unregister is wrapped, so any
            // exception it raises is only printed.
            if (BuildConfig.APPLICATION_ID.equals("io.evravio.voice")) {
                EventBus.getDefault().unregister(this);
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Handler for EventBus string messages. "ON" means voice mode is muted, and any other
     * message means it is unmuted. The flag set below makes the ttsSwitch listener ignore exactly
     * one change and then clear itself. alarmRingSwitch.setChecked still fires its own listener,
     * which writes alarm_ring_switch to preferences.
     */
    public void onEventMainThread(String message){
        // The switch changes below must not be handled as user input
        skipTtsEvent = ttsSwitch.isChecked() != message.equals("ON");
        if(message.equals("ON"))
        {
            ttsSwitch.setChecked(true);
            alarmSwitchLayout.setAlpha((float) 1.0);
            alarmRingSwitch.setChecked(true);
        }
        else
        {
            alarmRingSwitch.setChecked(false);
            ttsSwitch.setChecked(false);
            alarmSwitchLayout.setAlpha((float) 0.8);
        }
    }

    /*
    Called when the History text is clicked
     */
    public void onHistoryClicked(View v) {
        new HistoryDialogFragment().show(getFragmentManager(), "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        App.setActivityVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setActivityVisible(true);
        resumed = true;
        if (BuildConfig.APPLICATION_ID.equals("io.evravio.voice")) {
            // Registration is checked first so that repeated onResume calls do not register twice.
            // onStop unregisters, so the bus only delivers events between onResume and onStop.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setOnCheckedChangeListener replaces any earlier listener, so reattaching on every
        // onStart does not stack duplicate handlers.
        systemEventsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("View_Config")
                                .setAction("Config_ShowSystemEvents")
                                .build());

                        saveSettings();
                    }
                }
        );

        emptyEventsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("View_Config")
                                .setAction("Config_ShowNullEvents")
                                .build());

                        saveSettings();
                    }
                }
        );

        oneClickSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("View_Config")
                                .setAction("Config_OneClickLaunch")
                                .build());

                        saveSettings();
                    }
                }
        );

        allEventsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(allEventsSwitch.isChecked()){
                            // saveSettings reads showAllEvents from AppSettings rather than from
                            // the switch, so this value must be set before saveSettings runs.
                            AppSettings.showAllEvents = "ON";
                        }
                        else{
                            AppSettings.showAllEvents = "OFF";
                        }
                        //Saving the Settings
                        saveSettings();
                    }
                }
        );

        pastEventsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(pastEventsSwitch.isChecked()) {
                            AppSettings.showPastCalendarEvents = "ON";
                        }else{
                            AppSettings.showPastCalendarEvents = "OFF";
                        }
                        // Past calendar events are kept in the "ONEAPP" preferences, not in the
                        // config store. refreshUi reads them back from there, with "OFF" as the
                        // default.
                        SharedPreferences preferences = getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("Show_past_calendar_events", AppSettings.showPastCalendarEvents);
                        editor.apply();

                        //Saving the Settings
                        saveSettings();
                    }
                }
        );

        ttsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)   {
                        // When the change came from the bus, the flag is consumed here instead of
                        // acting. This avoids a second vibration, tracking event and preference
                        // write for a state the bus already reported.
                        if(!skipTtsEvent)
                        {
                            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                            long[] pattern={0, 200, 100, 200};

                            DebugLog.log("TextToSpeech :: Config (tts_switch):Before: " + AppSettings.doNotDisturb, Config.this);
                            SharedPreferences prefs = getSharedPreferences("ONEAPP", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Checked means doNotDisturb is "ON": speech is stopped and voice
                            // output muted. The alarm-ring switch becomes clickable and checked,
                            // and its row is drawn at full opacity. Unchecking does the reverse
                            // and dims the row to 0.8.
                            if(isChecked)
                            {
                                VoiceNotifier.shutdown();
                                AppSettings.doNotDisturb = "ON";
                                vibrator.vibrate(200);
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("View_Config")
                                        .setAction("Command_Voice_Off")
                                        .build());
                                editor.putString("alarm_ring_switch", "ON");
                                alarmRingSwitch.setClickable(true);
                                // This setChecked fires the alarmRingSwitch listener, which
                                // applies alarm_ring_switch through its own editor. The same key
                                // is also put on this editor, with the same value.
                                alarmRingSwitch.setChecked(true);
                                alarmSwitchLayout.setAlpha((float) 1.0);
                            }
                            else
                            {
                                AppSettings.doNotDisturb = "OFF";
                                // Pattern entries are in milliseconds: start at once, vibrate 200,
                                // pause 100, vibrate 200. A repeat index of -1 plays it once.
                                vibrator.vibrate(pattern, -1);
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("View_Config")
                                        .setAction("Command_Voice_On")
                                        .build());
                                alarmRingSwitch.setClickable(false);
                                alarmRingSwitch.setChecked(false);
                                alarmSwitchLayout.setAlpha((float) 0.8);
                                editor.putString("alarm_ring_switch", "OFF");
                            }

                            // The preference defaults to true, so the explanation dialog appears
                            // on the first toggle. showDoNotDisturbDialog clears the flag, so it
                            // never appears again.
                            if(getSharedPreferences("ONEAPP", Context.MODE_PRIVATE).getBoolean("SHOW_DoNotDisturb_DIALOG0105", true))
                            {
                                showDoNotDisturbDialog();
                            }
                            DebugLog.log("TextToSpeech :: Config (tts_switch):After: " + AppSettings.doNotDisturb, Config.this);
                            // Stored under "do_not_disturb". refreshUi reads this key to set
                            // ttsSwitch and the alarm row's clickability.
                            editor.putString("do_not_disturb", AppSettings.doNotDisturb);
                            editor.apply();
                        }
                        else
                        {
                            skipTtsEvent = false;
                        }

                    }
                }
        );

        alarmRingSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getSharedPreferences("ONEAPP", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        if(alarmRingSwitch.isChecked()) {
                            editor.putString("alarm_ring_switch", "ON");
                        }
                        else {
                            editor.putString("alarm_ring_switch", "OFF");
                        }
                        editor.apply();
                    }
                }
        );

        lookAheadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLookAheadPicker();
            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
        if (BuildConfig.APPLICATION_ID.equals("io.evravio.voice")) {
            EventBus.getDefault().unregister(this);
        }
    }

    /*
                Called when the UnSubscribed is clicked
                 */
    public void onUnSubscribeClicked(View v) {
        startActivity(new Intent(this, UnSubscribed.class));
    }

    /*
    An app has been enabled or disabled.
    Update its entry in the list and the state map, then save it
    to the config store
     */
    void setAppState(AppEntry entry, String state, int ndx) {
        try{
            entry.label = state;
            // Inserting at ndx and removing ndx+1 replaces the element at ndx. ndx must be a valid
            // index of appList, otherwise the removal throws and the exception is only printed. In
            // that case showInAppViewMap and the store are not updated.
            appList.add(ndx, entry);
            appList.remove(ndx+1);
            // The old mapping is removed before the new state is put, so showInAppViewMap holds one
            // value per package.
            if(AppSettings.showInAppViewMap.containsKey(entry.packageName))
                AppSettings.showInAppViewMap.remove(entry.packageName);
            AppSettings.showInAppViewMap.put(entry.packageName, state);

            this.persistAppState(entry);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
    public void persistAppState(AppEntry entry) {
        try {
            // Any failure while writing to the config store is swallowed, so the UI can show a
            // state that was not persisted.
            configStore.setAppNotification(entry.packageName, entry.label);
        } catch (Exception e) {
        }
    }

    // apply localized labels to the UI elements
    void applyLabels() {
        LocalizedText.setTextViewText((TextView) findViewById(R.id.title), "SettingsLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.all_event1), "ShowAllEventsLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.sys_event), "ShowSystemEventsLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.chat_event), "OneClickLaunchLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.past_calendar_events), "ShowPastCalEventsLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.UnSubscribe), "UnmuteConversationsLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.all_list), "AppsLabel");

        LocalizedText.setTextViewText((TextView)findViewById(R.id.txt_do_not_disturb), "DoNotDisturbLabel");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.txt_sub_do_not_disturb), "VoiceModeExplanationText");
        LocalizedText.setTextViewText((TextView)findViewById(R.id.txt_alarm_switch), "SwitchOffMuteOnAlarmLabel");
    }

    /*
        Checks whether the name contains the name of an app already in the list
     */
     boolean isDuplicateName(String name, ArrayList<AppEntry> list) {
        for (AppEntry app  : list) {
            if (name.contains(app.name)) return true;
        }
        return false;
    }

    /*
        Loads the current settings into the UI elements
        and builds the app list
     */
    public void refreshUi() {
        //If any app has been enabled
        if(AppSettings.appClasses.size() > 0) {
            historyText.setText("Event History" + "   :  " + AppSettings.eventHistory);
            // eventLookAhead holds text such as "7 Days", and only the first word is shown.
            // saveSettings recovers it from this text by taking the last part after splitting on
            // two spaces. For example, "Label  :  7 Days" gives "7 Days". The localized labels
            // must not contain two consecutive spaces for this round trip to work.
            lookAheadText.setText(LocalizedText.getText("CheckUpComingEventsLabel") + "  :  " + AppSettings.eventLookahead.split(" ")[0] + " " + LocalizedText.getText("DaysLabel"));
            try {

                if(AppSettings.showAllEvents.equals("ON")) {
                    allEventsSwitch.setChecked(true);
                }else{
                    allEventsSwitch.setChecked(false);
                }

                if(AppSettings.showSystemEvents.equals("ON")) {
                    systemEventsSwitch.setChecked(true);
                }
                else {
                    systemEventsSwitch.setChecked(false);
                }
                if(AppSettings.showEmptyEvents.equals("ON")) {
                    emptyEventsSwitch.setChecked(true);
                }
                else {
                    emptyEventsSwitch.setChecked(false);
                }
                if(AppSettings.oneClickLaunch.equals("ON")) {
                    oneClickSwitch.setChecked(true);
                }
                else {
                    oneClickSwitch.setChecked(false);
                }
                SharedPreferences preferences = getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);
                String calPastStat = preferences.getString("Show_past_calendar_events", "OFF");
                if (calPastStat.equals("ON")) {
                    pastEventsSwitch.setChecked(true);
                } else {
                    pastEventsSwitch.setChecked(false);
                }
                // The do-not-disturb value decides whether ttsSwitch is checked and whether the
                // alarm switch can be clicked.
                String doNotDisturb = preferences.getString("do_not_disturb", "OFF");
                if(doNotDisturb.equals("ON"))
                {
                    alarmRingSwitch.setClickable(true);
                    ttsSwitch.setChecked(true);
                }
                else
                {
                    alarmRingSwitch.setClickable(false);
                    ttsSwitch.setChecked(false);
                }
                String alarmSwitchStatus = preferences.getString("alarm_ring_switch", "OFF");
                if(alarmSwitchStatus.equals("ON"))
                {
                    alarmRingSwitch.setChecked(true);
                    alarmSwitchLayout.setAlpha((float) 1.0);
                }
                else
                {
                    alarmRingSwitch.setChecked(false);
                    // An unchecked alarm switch is only dimmed when do-not-disturb is also off,
                    // matching what the ttsSwitch listener does when unchecked.
                    if(doNotDisturb.equals("ON"))
                    {
                        alarmSwitchLayout.setAlpha((float) 1.0);
                    }
                    else
                    {
                        alarmSwitchLayout.setAlpha((float) 0.8);
                    }
                }

            } catch (Exception e) {
            }
        }
        else
        {
            historyText.setText("Event History" + "   :  " + AppSettings.eventHistory);
            lookAheadText.setText(LocalizedText.getText("CheckUpComingEventsLabel") + "   :  " + "7 " + LocalizedText.getText("DaysLabel"));
            systemEventsSwitch.setChecked(false);
            emptyEventsSwitch.setChecked(false);
            pastEventsSwitch.setChecked(false);
        }

        // Initialize the installed apps list and other dynamic config items
        appList = buildAppList();
        this.populateAppList();
    }

    void populateAppList() {
        LinearLayout container = (LinearLayout)findViewById(R.id.app_list_layout);

        if (BuildConfig.APPLICATION_ID.equals("io.evravio.voice")) {
            // Each row captures its index n, and setAppState later uses it to replace the entry at
            // that position in appList.
            for (int n = 0; n < appList.size(); ++n) {
                View row = buildTristateAppView(appList.get(n), n);
                container.addView(row);
            }
        }
        else {
            for (int n = 0; n < appList.size(); ++n) {
                View row = buildCheckableAppView(appList.get(n), n);
                container.addView(row);
            }
        }
    }

    View buildCheckableAppView(final AppEntry app, final int position) {
        View listView = null;

        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView = layoutInflater.inflate(R.layout.list_item_config_app_list,null,false);
        final TextView txtName = (TextView) listView.findViewById(R.id.name);
        CircleImageView img = (CircleImageView) listView.findViewById(R.id.img);
        final CheckBox _checkBox = (CheckBox)listView.findViewById(R.id._checkBox);

        final RMTristateSwitch tristateSwitch = (RMTristateSwitch)listView.findViewById(R.id.switch_triState);
        final TextView stateView = (TextView)listView.findViewById(R.id.txt_msgState);

        tristateSwitch.setVisibility(View.GONE);
        stateView.setVisibility(View.GONE);
        _checkBox.setVisibility(View.VISIBLE);


        try {
            txtName.setText(app.name);

            if (app.label.equals("true"))
                _checkBox.setChecked(true);
            else
                _checkBox.setChecked(false);

            try {
                img.setImageDrawable(app.icon);
            } catch (Exception e) {
                e.printStackTrace();
            }


            listView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (_checkBox.isChecked()) {
                            _checkBox.setChecked(false);
                            // indexOf returns -1 when the package is not in the list, and
                            // remove(-1) then throws. The exception is caught below, so
                            // setAppState is skipped for that click.
                            AppSettings.appClasses.remove(AppSettings.appClasses.indexOf(app.packageName));
                            setAppState(app, "false", position);
                        } else {
                            //Tracking the Event
                            Analytics.trackEvent(Config.this, app.packageName, "View_Config", "Disabled");
                            _checkBox.setChecked(true);
                            AppSettings.appClasses.add(app.packageName);
                            setAppState(app, "true", position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Calendar is identified by its display name "Calendar", which is set in
                        // buildAppList. Enabling it also turns showing past calendar events on.
                        if (app.name.equals("Calendar")) {
                            if (_checkBox.isChecked()) {
                                AppSettings.showPastCalendarEvents = "ON";
                            } else {
                                AppSettings.showPastCalendarEvents = "OFF";
                            }
                            SharedPreferences prefs = getSharedPreferences("ONEAPP", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Show_past_calendar_events", AppSettings.showPastCalendarEvents);
                            editor.apply();
                            editor.commit();
                            saveSettings();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            _checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (_checkBox.isChecked()) {
                            AppSettings.appClasses.add(app.packageName);

                            setAppState(app, "true", position);
                        } else {
                            //Tracking the Event
                            Analytics.trackEvent(Config.this, app.packageName, "View_Config", "Disabled");
                            AppSettings.appClasses.remove(AppSettings.appClasses.indexOf(app.packageName));
                            setAppState(app, "false", position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e){ }

        return listView;
    }


    View buildTristateAppView(final AppEntry app, final int position) {
        View listView = null;

        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView = layoutInflater.inflate(R.layout.list_item_config_app_list, null, false);
        final TextView txtName = (TextView)listView.findViewById(R.id.name);
        CircleImageView img = (CircleImageView)listView.findViewById(R.id.img);
        final CheckBox _checkBox = (CheckBox)listView.findViewById(R.id._checkBox);
        final TextView stateView = (TextView)listView.findViewById(R.id.txt_msgState);
        final RMTristateSwitch tristateSwitch = (RMTristateSwitch)listView.findViewById(R.id.switch_triState);

        _checkBox.setVisibility(View.GONE);

        try {
            txtName.setText(app.name);
            // Both flags "true" puts the switch on the right (read aloud). Enabled only puts it in
            // the middle (show). Anything else, including a disabled app with summary "true", puts
            // it on the left (hide).
            if (app.label.equals("true") && app.summary.equals("true")) {
                tristateSwitch.setState(RMTristateSwitch.STATE_RIGHT);
                LocalizedText.setTextViewText(stateView, "ProcessingModeRead");
            }
            else if (app.label.equals("true") && app.summary.equals("false")) {
                tristateSwitch.setState(RMTristateSwitch.STATE_MIDDLE);
                LocalizedText.setTextViewText(stateView, "ProcessingModeShow");
            }
            else {
                tristateSwitch.setState(RMTristateSwitch.STATE_LEFT);
                LocalizedText.setTextViewText(stateView, "ProcessingModeHide");
            }

            try {
                img.setImageDrawable(app.icon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            listView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // A row tap cycles left, middle, right and back to left. Leaving the left
                        // state enables the app. Entering the right state adds it to
                        // notificationEnabled. Returning to the left state removes it from both lists.
                        if(tristateSwitch.getState() == RMTristateSwitch.STATE_LEFT)
                        {
                            tristateSwitch.setState(RMTristateSwitch.STATE_MIDDLE);
                            LocalizedText.setTextViewText(stateView, "ProcessingModeShow");

                            // These contains checks keep the removal from being given index -1 and
                            // keep the enable path from adding a duplicate package.
                            if(!AppSettings.appClasses.contains(app.packageName))
                            {
                                AppSettings.appClasses.add(app.packageName);
                            }
                            setAppState(app, "true", position);

                            if(AppSettings.notificationEnabled.contains(app.packageName))
                            {
                                AppSettings.notificationEnabled.remove(AppSettings.notificationEnabled.indexOf(app.packageName));
                            }
                            saveAppMode(app, "false", position);
                        }
                        else if(tristateSwitch.getState() == RMTristateSwitch.STATE_MIDDLE)
                        {
                            tristateSwitch.setState(RMTristateSwitch.STATE_RIGHT);
                            LocalizedText.setTextViewText(stateView, "ProcessingModeRead");
                            AppSettings.notificationEnabled.add(app.packageName);
                            saveAppMode(app, "true", position);
                        }
                        else
                        {
                            //Tracking the Event
                            Analytics.trackEvent(Config.this, app.packageName, "View_Config", "Disabled");
                            tristateSwitch.setState(RMTristateSwitch.STATE_LEFT);
                            LocalizedText.setTextViewText(stateView, "ProcessingModeHide");
                            if(AppSettings.appClasses.contains(app.packageName))
                            {
                                AppSettings.appClasses.remove(AppSettings.appClasses.indexOf(app.packageName));
                            }
                            setAppState(app, "false", position);

                            if(AppSettings.notificationEnabled.contains(app.packageName))
                            {
                                AppSettings.notificationEnabled.remove(AppSettings.notificationEnabled.indexOf(app.packageName));
                            }
                            saveAppMode(app, "false", position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (app.name.equals("Calendar")) {
                            // Calendar counts as enabled in both the middle and the right state,
                            // so past events are turned on for either.
                            if (tristateSwitch.getState() == RMTristateSwitch.STATE_MIDDLE || tristateSwitch.getState() == RMTristateSwitch.STATE_RIGHT) {
                                AppSettings.showPastCalendarEvents = "ON";
                            } else {
                                AppSettings.showPastCalendarEvents = "OFF";
                            }
                            SharedPreferences prefs = getSharedPreferences("ONEAPP", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("Show_past_calendar_events", AppSettings.showPastCalendarEvents);
                            editor.apply();
                            editor.commit();
                            saveSettings();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            tristateSwitch.addSwitchObserver(new RMTristateSwitch.RMTristateSwitchObserver() {
                @Override
                public void onCheckStateChange(RMTristateSwitch tristateSwitch, int state) {
                    // Same transitions as a row tap, but driven by the state the switch reports
                    // rather than by cycling.
                    switch (state) {
                        case RMTristateSwitch.STATE_LEFT:
                            //Tracking the Event
                            Analytics.trackEvent(Config.this, app.packageName, "View_Config", "Disabled");
                            LocalizedText.setTextViewText(stateView, "ProcessingModeHide");
                            if(AppSettings.appClasses.contains(app.packageName))
                            {
                                AppSettings.appClasses.remove(AppSettings.appClasses.indexOf(app.packageName));
                            }
                            setAppState(app, "false", position);

                            if(AppSettings.notificationEnabled.contains(app.packageName))
                            {
                                AppSettings.notificationEnabled.remove(AppSettings.notificationEnabled.indexOf(app.packageName));
                            }
                            saveAppMode(app, "false", position);
                            break;
                        case RMTristateSwitch.STATE_MIDDLE:
                            LocalizedText.setTextViewText(stateView, "ProcessingModeShow");
                            if(!AppSettings.appClasses.contains(app.packageName))
                            {
                                AppSettings.appClasses.add(app.packageName);
                            }
                            setAppState(app, "true", position);

                            if(AppSettings.notificationEnabled.contains(app.packageName))
                            {
                                AppSettings.notificationEnabled.remove(AppSettings.notificationEnabled.indexOf(app.packageName));
                            }
                            saveAppMode(app, "false", position);
                            break;
                        case RMTristateSwitch.STATE_RIGHT:
                            LocalizedText.setTextViewText(stateView, "ProcessingModeRead");
                            AppSettings.notificationEnabled.add(app.packageName);
                            saveAppMode(app, "true", position);
                            break;
                    }
                }
            });
        }catch (Exception e){
        }
        return listView;
    }

    /**
     * state is "true" for read aloud and "false" otherwise. It is written into app.label before
     * being stored with setAppExtra.
     */
    void saveAppMode(AppEntry app, String state, int ndx) {
        app.label = state;
        configStore.setAppExtra(app.packageName, app.label);
    }

    /*
            Shows a picker for the number of look-ahead days
                     */
    public void showLookAheadPicker() {
        try {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("View_Config")
                    .setAction("Config_EventLookAhead")
                    .build());

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.number_picker);

            Button done = (Button) dialog.findViewById(R.id.set);
            Button cancel = (Button) dialog.findViewById(R.id.cancel);

            TextView txtSetDays = (TextView) dialog.findViewById(R.id.title);
            LocalizedText.setTextViewText(txtSetDays, "SelectDaysLabel");

            LocalizedText.setTextViewText(done, "SetLabel");
            LocalizedText.setTextViewText(cancel, "NotificationAccessCancelCmdText");

            final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
            // The allowed range is 0 to 30 days. A value outside this range read from the label is
            // left to NumberPicker to handle.
            picker.setMaxValue(30);
            picker.setMinValue(0);
            int numDays = 0;
            try {
                // The label's last double-space segment is taken, then its first word. For
                // example, "Label   :  12 Days" gives 12. On any parse failure the picker starts
                // at 0.
                numDays = Integer.parseInt(lookAheadText.getText().toString().split("  ")[lookAheadText.getText().toString().split("  ").length - 1].toString().split(" ")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            picker.setValue(numDays);
            picker.setWrapSelectorWheel(true);

            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker value is only written to the label here. saveSettings then reads
                    // it back from this text, so the "  :  " separator and the number followed by
                    // a single space must be kept.
                    lookAheadText.setText(LocalizedText.getText("CheckUpComingEventsLabel") + "   :  " + String.valueOf(picker.getValue()) + " " + LocalizedText.getText("DaysLabel"));
                    dialog.dismiss();
                    //Saving the Settings
                    saveSettings();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }catch (Exception e) {
        }
    }

    // Save all the config settings into the configuration store
    public void saveSettings() {
        Map<String,String> settings = new HashMap<String,String>();
        try {
            // Both values are taken from the visible label text as the last segment after
            // splitting on two spaces, not from the picker.
            AppSettings.eventLookahead = lookAheadText.getText().toString().split("  ")[lookAheadText.getText().toString().split("  ").length - 1];
            AppSettings.eventHistory = historyText.getText().toString().split("  ")[historyText.getText().toString().split("  ").length - 1];
            if(systemEventsSwitch.isChecked())
                AppSettings.showSystemEvents = "ON";
            else
                AppSettings.showSystemEvents = "OFF";

            if(emptyEventsSwitch.isChecked())
                AppSettings.showEmptyEvents = "ON";
            else
                AppSettings.showEmptyEvents = "OFF";

            if(oneClickSwitch.isChecked())
                AppSettings.oneClickLaunch = "ON";
            else
                AppSettings.oneClickLaunch = "OFF";

            settings.put("EVENT_HISTORY",   AppSettings.eventHistory);
            settings.put("EVENT_LOOKAHEAD", AppSettings.eventLookahead);
            settings.put("SHOW_SYSTEM_EVENTS", AppSettings.showSystemEvents);
            settings.put("SHOW_EMPTY_EVENTS", AppSettings.showEmptyEvents);
            settings.put("ONE_CLICK_LAUNCH", AppSettings.oneClickLaunch);
            settings.put("SHOW_ALL_EVENTS", AppSettings.showAllEvents);

            // configChanged is set only after saveSettings succeeds. An exception anywhere above
            // skips both the save and the flag.
            configStore.saveSettings(settings);
            configChanged = true;
        } catch (Exception e) {
        }
    }

    // Arrange apps in ascending alphabetical order
    class AppNameComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            return compareByName((AppEntry)obj1, (AppEntry)obj2);
        }
        public int compareByName(AppEntry appA, AppEntry appB) {
            return appA.name.compareToIgnoreCase(appB.name);
        }
    }
    private void showDoNotDisturbDialog()
    {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // requestWindowFeature must be called before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_do_not_disturb);
        Window window = dialog.getWindow();
        // The layout is applied after the content is set, so the dialog spans the full width and
        // sizes its height to the content.
        window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        TextView btn_ok = (TextView)dialog.findViewById(R.id.txt_ok);
        TextView txt_msg_1 = (TextView)dialog.findViewById(R.id.txt_msg_1);
        TextView txt_msg_2 = (TextView)dialog.findViewById(R.id.txt_msg_2);
        txt_msg_1.setText(Html.fromHtml(LocalizedText.getText("ShakeExplainDialogText")));
        txt_msg_2.setText(LocalizedText.getText("ShakeOffExplainText"));
        LocalizedText.setTextViewText(btn_ok, "OkGotItLabel");
        SharedPreferences prefs = getSharedPreferences("ONEAPP", MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // The flag is cleared as soon as the dialog is built, not when OK is pressed. Dismissing
        // it any other way still counts as shown.
        editor.putBoolean("SHOW_DoNotDisturb_DIALOG0105", false);
        editor.apply();

        btn_ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
