/*
 * Turns incoming notification data into spoken announcements through one text-to-speech engine
 * kept in static state. processNotification is the entry point. It counts messages in preferences,
 * may switch do-not-disturb off when a clock alarm arrives, and checks that the sending package is
 * enabled. It then either formats and speaks at once, or first builds the engine and speaks from
 * its init callback. formatAndSpeak rewrites the text for each sending package and hands it to a
 * speak helper, each of which blocks its caller for three seconds. Alarms also fetch the next
 * calendar event through buildNextEventMessage, and shutdown releases the engine so the next
 * notification creates a new one.
 */
package app.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, so every caller shares one engine, one mute flag and one preferences
 * handle. formatAndSpeak reads the stored user name through prefs, so processNotification must
 * have run at least once before it is reached; the only calls to formatAndSpeak come from
 * processNotification.
 */
public class VoiceNotifier {
    /**
     * Created lazily by processNotification and set back to null by shutdown. Every speak call
     * reads this field directly, so a call made while it is null throws; speakText and the thread
     * in speakLater catch that, speakWithSilence does not.
     */
    private static TextToSpeech tts;

    /**
     * Read just before text is queued. Setting it to true suppresses later speech but does not
     * remove utterances the engine has already queued.
     */
    public static boolean muted = false;
    /**
     * Reassigned from the same preference file on every processNotification call, and read again
     * later in formatAndSpeak for the user name.
     */
    private static SharedPreferences prefs;

    /**
     * Reset to false at the start of each notification and set false again in the cancelled-event
     * branches. When true, the final plain-format speech goes through speakWithSilence instead of
     * speakText.
     */
    private static boolean delayedSpeech = false;

    /**
     * Queues three items in order behind whatever the engine is already playing: the start text,
     * one second of silence, then the end text. The only caller passes an empty start, so the end
     * text follows a three-second block and a one-second pause.
     */
    private static void speakWithSilence(String startText, final String endText) {
        try {
            // The three-second wait runs on the calling thread, so the caller is held before
            // anything is queued.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!muted) {
            // API level 21 and up uses the four-argument speak with a Bundle and an utterance id.
            // The text itself is passed as the id, so the progress listener's callbacks receive
            // it. Older levels use the three-argument form, which takes no id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(startText, TextToSpeech.QUEUE_ADD, null, startText);
            } else { // use the deprecated one
                tts.speak(startText, TextToSpeech.QUEUE_ADD, null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_ADD places the pause after the start text instead of flushing it, which is
                // what produces the gap between the two parts.
                tts.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, null);
            } else {
                tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(endText, TextToSpeech.QUEUE_ADD, null, endText);
            } else { // use the deprecated one
                tts.speak(endText, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    /**
     * Speech starts about 3 s plus the given delay after the call. The 3 s blocks the caller, and
     * the delay runs on a new thread.
     */
    private static void speakLater(String text, final String additionalText, int delayInMillis) {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // muted is read once, before the thread starts. Muting during the delay does not stop this
        // speech.
        if (!muted) {
            // A fresh thread per call waits out the delay, so the caller returns right after the
            // initial three seconds. No reference to the thread is kept, so it cannot be
            // cancelled. If shutdown runs during the wait, tts is null when speak is called, and
            // the resulting exception lands in the catch below.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // delayInMillis is captured from the enclosing method. Both callers pass
                        // three minutes, which TimeUnit converts to 180000 ms.
                        Thread.sleep(delayInMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
                        } else {
                            tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                        }

                        // An empty extra text is skipped, so an alarm with no upcoming event
                        // speaks only the greeting. A null extra text throws here, after the main
                        // text is already queued, and is caught below.
                        if (!additionalText.equals("")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak(additionalText, TextToSpeech.QUEUE_ADD, null, additionalText);
                            } else {
                                tts.speak(additionalText, TextToSpeech.QUEUE_ADD, null);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Stops any current utterance before releasing the engine, then clears the field so the next
     * processNotification builds a new engine and runs initialisation again. When no engine
     * exists, the call does nothing.
     */
    public static void shutdown() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }

        try {
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the spoken sentence for the next calendar event. Today's entries that started more
     * than about a minute ago are saved to the database and removed from the reader's list. The
     * first entry left is then measured from now, with one minute added. The result is empty when
     * nothing remains, when that entry lies a full day or more ahead, or when any step throws
     * outside the per-entry catch.
     */
    private static String buildNextEventMessage(Context context) {
        String alarmMessage = "";
        try {
            EventDatabase dbHelper = new EventDatabase(context);

            // Both formatters use Locale.ENGLISH, so the date-only string has the same digits
            // whatever the device language; that string is what each entry's ticker is compared
            // with.
            SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            Date currentDT = Calendar.getInstance().getTime();

            String today = dateOnlyFormat.format(new Date());

            // deleteCalendarEvents runs with today's date before the loop below calls saveEvent
            // for today's past entries, so within one call the delete always comes before any
            // save.
            dbHelper.deleteCalendarEvents(today);

            CalendarEventReader calendarEventReader = new CalendarEventReader(context);
            // The list from the calendar reader is changed in place. Past entries for today are
            // removed, and index 0 of what is left is the entry announced.
            ArrayList<NotificationItem> list =  calendarEventReader.getUpcomingEvents();

            // Entries are removed during the loop. The i-- after each removal keeps the index on
            // the element that moved into the freed slot, so none is skipped.
            for (int i = 0; i < list.size(); i++) {
                try {
                    NotificationItem item = list.get(i);

                    // ticker is compared, ignoring case, with the date-only string. Only entries
                    // tagged with today's date are checked and possibly removed; entries for other
                    // days always stay in the list.
                    if (item.ticker.equalsIgnoreCase(today)) {
                        // contentText must match "yyyy-MM-dd HH:mm:ss". Otherwise this entry is
                        // skipped by the catch and stays in the list.
                        Date eventDate = dateTimeFormat.parse(item.contentText);
                        // difference is the event time minus now in milliseconds, positive for
                        // future events. Each unit below is taken by division, and the remainder
                        // is carried down to the next smaller unit.
                        long difference = eventDate.getTime() - new Date().getTime();

                        long secondsInMilli = 1000;
                        long minutesInMilli = secondsInMilli * 60;
                        long hoursInMilli = minutesInMilli * 60;
                        long daysInMilli = hoursInMilli * 24;

                        long elapsedDays = difference / daysInMilli;
                        difference = difference % daysInMilli;

                        long elapsedHours = difference / hoursInMilli;
                        difference = difference % hoursInMilli;

                        long elapsedMinutes = difference / minutesInMilli;

                        // Java division truncates toward zero, so every part of a past time is zero
                        // or negative. For example, 5 minutes ago gives minutes -5 and 90 minutes
                        // ago gives hours -1; both are saved and dropped. At 1 min 30 s ago the
                        // minutes are -1 and the event stays in the list. Events still ahead also
                        // stay.
                        if (elapsedMinutes < -1 || elapsedHours < 0 || elapsedDays < 0) {
                            // An empty summary is filled from the title before saving, so the
                            // saved item carries the title text in both fields.
                            if (item.summaryText.equalsIgnoreCase("")) {
                                item.summaryText = item.contentTitle;
                            }
                            
                            dbHelper.saveEvent(item);
                            list.remove(i);
                            i--;
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            // Only the entry at index 0 is announced, whatever its date, since entries for other
            // days were never filtered above.
            if (list.size() > 0) {
                NotificationItem firstItem = list.get(0);

                // This parse is outside the per-entry catch, so a malformed contentText here ends
                // the method through the outer catch, and the empty result is returned.
                Date dateEvent = dateTimeFormat.parse(firstItem.contentText);

                Calendar cal = Calendar.getInstance();
                cal.setTime(dateEvent);
                // The added minute shifts every comparison below. An event starting exactly now
                // gives 60000 ms and is read as 1 minute. The now message needs the start to be at
                // least a minute in the past.
                cal.add(Calendar.MINUTE, 1);

                Date newDateEvent = cal.getTime();

                long eventDiff = newDateEvent.getTime() - new Date().getTime();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;

                long elapsedEventDays = eventDiff / daysInMilli;
                eventDiff = eventDiff % daysInMilli;

                long elapsedEventHours = eventDiff / hoursInMilli;
                eventDiff = eventDiff % hoursInMilli;

                long elapsedEventMinutes = eventDiff / minutesInMilli;

                // Traced with an event 30 minutes ahead: the shifted difference is 31 minutes,
                // days and hours are 0 and the remainder is positive, so the third branch speaks
                // 31. At 2 h 0 m ahead the parts are 2 and 1, which gives the last branch. At 1 h
                // 59 m ahead the parts are 2 and 0, which gives the hour-only branch.
                if (elapsedEventDays > 0) {
                    return "";
                } else if (elapsedEventDays == 0 && elapsedEventHours == 0 && eventDiff <= 0) {

                    // eventDiff here is the remainder below one hour, not the full difference. It
                    // is zero or negative only when the shifted time is not after now. For
                    // example, an event that began 90 seconds ago gives minus 30000 ms.
                    alarmMessage = LocalizedText.getText("VoiceTextYourNextAppointmentIsNow");
                    alarmMessage = alarmMessage.replace("{event_name}", firstItem.contentTitle);

                } else if (elapsedEventHours <= 0) {
                    // Reached for any positive difference under an hour. It is also reached with
                    // negative parts for an entry more than a day past: two days past gives days
                    // of -1, so the now branch is skipped, and minutes of -59.
                    alarmMessage = LocalizedText.getText("VoiceTextYourNextAppointmentTime");
                    alarmMessage = alarmMessage.replace("{event_name}", firstItem.contentTitle);
                    // The time is the number followed by a fixed English unit word. An event 31
                    // minutes ahead, plus the added minute, reads "32 minutes ".
                    alarmMessage = alarmMessage.replace("{time}", elapsedEventMinutes + " minutes ");
                } else if (elapsedEventMinutes <= 0) {
                    alarmMessage = LocalizedText.getText("VoiceTextYourNextAppointmentTime");
                    alarmMessage = alarmMessage.replace("{event_name}", firstItem.contentTitle);
                    alarmMessage = alarmMessage.replace("{time}", elapsedEventHours + " hour ");
                } else {
                    alarmMessage = LocalizedText.getText("VoiceTextYourNextAppointmentTime");
                    alarmMessage = alarmMessage.replace("{event_name}", firstItem.contentTitle);
                    alarmMessage = alarmMessage.replace("{time}", elapsedEventHours + " hour " + elapsedEventMinutes + " minutes ");
                }

                Log.e("Calendar", "First event: " + alarmMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return alarmMessage;
    }

    /**
     * Handles one notification. Preferences are opened and the counter increased first. Then a
     * clock alarm may switch do-not-disturb off, and only after that is the gate checked, so the
     * alarm that switches it off is itself spoken. Speaking runs on the calling thread when the
     * engine exists, and otherwise inside the engine's init callback.
     */
    public static void processNotification(NotificationItem item, Context context) {
        // Inisialisasi preferences
        prefs = context.getSharedPreferences("ONEAPP", Context.MODE_PRIVATE);

        int messageCount = prefs.getInt("messageCount", 0);

        DebugLog.log("\n\nMessage Count: " + messageCount, context);

        SharedPreferences.Editor editor = prefs.edit();
        // The counter is only ever increased here. apply writes to disk in the background, but
        // reading through prefs afterwards already returns the new value.
        editor.putInt("messageCount", messageCount + 1);
        editor.apply();

        String subjectText = item.summaryText;
        DebugLog.log("The subject / title of the message: " + subjectText, context);

        // isPackageEnabled runs three times per notification, twice for these logs and once for
        // the gate. The configuration may be loaded during the first of these calls.
        DebugLog.log("DO NOT DISTURB Flag ON|OFF: " + prefs.getString("do_not_disturb", "OFF") + " and " + isPackageEnabled(item.name, context), context);

        Log.e("TTS", "processToTTS method");
        DebugLog.log("TextToSpeech ::: processToTTS method", context);

        DebugLog.log("\n\nTextToSpeech ::: Event Text: " + item.summaryText + "Event Headline: " + item.contentTitle + "\nPackage Name: " + item.name, context);
        DebugLog.log("TextToSpeech ::: Do Not Disturb Switch: " + prefs.getString("do_not_disturb", "OFF"), context);
        DebugLog.log("TextToSpeech ::: Package enable:" + isPackageEnabled(item.name, context), context);

        delayedSpeech = false;

        Boolean skipProcessing = false;

        // AUTO SWICH TO DO NOT DISSTURB OFF
        String alarmRingSwitch = prefs.getString("alarm_ring_switch", "ON");

        // alarm_ring_switch defaults to ON. Once an alarm has switched do-not-disturb off, this
        // switch is stored OFF too. Later alarms then leave do-not-disturb alone until something
        // sets the switch back to ON.
        if (alarmRingSwitch.equals("ON")) {
            if (item.name.equals("com.sec.android.app.clockpackage") ||
                    item.name.equals("com.google.android.deskclock") ||
                    item.name.equals("com.htc.android.worldclock")) {

                // Only a notification titled exactly Alarm from one of the three clock packages
                // changes the settings.
                if (item.contentTitle.equals("Alarm")) {
                    editor.putString("do_not_disturb", "OFF");
                    editor.putString("alarm_ring_switch", "OFF");
                    editor.apply();

                    // The in-memory setting is updated along with preferences. The new value is
                    // posted on the default EventBus, so subscribers to String events receive
                    // "OFF".
                    AppSettings.doNotDisturb = "OFF";

                    de.greenrobot.event.EventBus.getDefault().post(AppSettings.doNotDisturb);
                }
            }
        }

        // Both tests read the value just written, so the alarm case above passes the first one.
        // Packages that are not enabled, and any notification while do-not-disturb is ON, are
        // dropped without speech.
        if (prefs.getString("do_not_disturb", "OFF").equals("OFF") && isPackageEnabled(item.name, context)) {
            Log.e("TTS", "Initialize");
            // With an engine present, formatting and speaking run synchronously on this thread,
            // including the three-second waits in the speak helpers.
            if (tts != null) {
                DebugLog.log("Process to Speech", context);
                formatAndSpeak(item, context);
                return;
            } else if (!skipProcessing) {

                // The new engine is stored as soon as the constructor returns, and initialisation
                // then completes asynchronously. The callback reads tts through the field. A
                // second notification arriving in the meantime finds tts non-null and goes
                // straight to formatAndSpeak.
                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        DebugLog.log("Init Speech", context);
                        Log.e("TTS", "Init " + Locale.getDefault());
                        if (status == TextToSpeech.SUCCESS) {
                            // The engine is switched to the device's default locale. If that
                            // language lacks data or is not supported, this first notification is
                            // only logged. The engine is kept, so later notifications still reach
                            // formatAndSpeak.
                            int result = tts.setLanguage(Locale.getDefault());

                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("TTS", "Language is not supported");
                            } else {
                                formatAndSpeak(item, context);
                            }
                        } else {
                            Log.e("TTS", "Initialization Failed");
                            // The failed engine is let go, so the next notification builds a new one.
                            shutdown();
                            return;
                        }

                        // The listener is registered once the engine has started. Its callbacks
                        // receive the spoken text, which is passed as the utterance id.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String s) {
                                DebugLog.log("Started speaking", context);
                            }

                            @Override
                            public void onDone(String s) {
                                DebugLog.log("Completed speaking", context);
                            }

                            @Override
                            public void onError(String s) {
                                DebugLog.log("Error while speaking", context);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The three clock packages are always enabled without consulting settings. For any other name,
     * an empty AppSettings.notificationEnabled triggers loadConfig on a new EventDatabase before
     * the lookup. If the set is still empty, the package is reported disabled, and the load is
     * tried again on the next call.
     */
    private static boolean isPackageEnabled(String notificationPackageName, Context context) {
        boolean isEnabled = false;

        if (notificationPackageName.equals("com.google.android.deskclock") ||
                notificationPackageName.equals("com.sec.android.app.clockpackage") ||
                notificationPackageName.equals("com.htc.android.worldclock")) {
            isEnabled = true;
        } else {

            if (AppSettings.notificationEnabled.size() <= 0) {
                EventDatabase dbHelper = new EventDatabase(context);
                dbHelper.loadConfig();
            }

            isEnabled = AppSettings.notificationEnabled.contains(notificationPackageName);
        }

        return isEnabled;
    }

    /**
     * Waits three seconds on the caller's thread, then appends the message to the engine queue
     * unless muted. Exceptions from speak, including a null engine, are caught and written to the
     * debug log instead of propagating.
     */
    private static void speakText(String message, Context context) {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // TTS Setup
        if (!muted)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    tts.speak(message, TextToSpeech.QUEUE_ADD, null, message);
                } catch (Exception ex) {
                    DebugLog.log("Exception to speak:" + ex.getMessage(), context);
                }

            } else {
                try {
                    tts.speak(message, TextToSpeech.QUEUE_ADD, null);
                } catch (Exception ex) {
                    DebugLog.log("Exception to speak:" + ex.getMessage(), context);
                }
            }
    }

    /**
     * Rewrites one notification into speech. Call-related texts are filtered out first. from is
     * then preset to the title and format to the says phrase plus summary, and a switch on the
     * package name adjusts both. A non-empty from leads to the sender path, which spaces digits
     * and picks a spoken sender name. Otherwise a non-empty format is spoken alone, and an empty
     * one produces no speech. The alarm cases return early through speakLater.
     */
    private static void formatAndSpeak(NotificationItem item, Context context) {
        // The first two tests are case-sensitive; the next four lower-case the summary first. Any
        // match means nothing is spoken, and a summary that merely mentions a video call, in any
        // case, is also skipped.
        if (!item.summaryText.contains("Incoming call")) {
            if (!item.summaryText.contains("Incoming voice call")) {
                if (!item.summaryText.toLowerCase().contains("missed voice call")) {
                    if (!item.summaryText.toLowerCase().contains("ongoing voice call")) {
                        if (!item.summaryText.toLowerCase().contains("video call")) {
                            if (!item.summaryText.toLowerCase().contains("missed call")) {

                                String from = item.contentTitle;

                                // For this package, a title containing " in " becomes the sender
                                // with " at ", so the sender path can split it later. Otherwise a
                                // "name: text" summary gives from as "name at title", and the name
                                // prefix is removed from item.summaryText, which changes the item
                                // for every later use.
                                if (item.name.equals("com.skype.raider")) {
                                    if (item.contentTitle.contains(" in ")) {
                                        from = item.contentTitle.replace(" in ", " at ");
                                    } else if (item.summaryText.contains(": ")) {
                                        String[] skypeMsg = item.summaryText.split(": ");
                                        from = skypeMsg[0] + " at " + item.contentTitle;
                                        item.summaryText = item.summaryText.replace(skypeMsg[0] + ": ", "").trim();
                                    }
                                    DebugLog.log("Skype: Headline:" + item.contentTitle + " Event Text:" + item.summaryText + " Sender:" + from, context);
                                } else if (item.name.equals("com.viber.voip")) {
                                    // Only from is set here. The summary keeps its "name: " prefix
                                    // and is split again in the switch below.
                                    if (item.summaryText.contains(": ")) {
                                        String[] viberMsg = item.summaryText.split(": ");
                                        from = viberMsg[0] + " at " + item.contentTitle;
                                    }
                                } else {
                                    from = item.contentTitle;
                                }

                                // The localized says word is padded with a space on both sides, so
                                // sender plus format reads as separate words.
                                String voicetextSays = " " + LocalizedText.getText("VoiceTextSays") + " ";

                                // This default phrase is used by any package that has no case of
                                // its own, and by cases that leave format untouched.
                                String format = voicetextSays + item.summaryText;

                                String event = "";

                                // Each case may overwrite format, from and event. Cases that leave
                                // from as a name use the sender path; cases that clear it speak
                                // format alone.
                                switch (item.name) {
                                    case "com.viber.voip":
                                        event = item.summaryText;

                                        if (item.summaryText.contains(": ")) {
                                            String[] viberMsg = item.summaryText.split(": ");
                                            // split keeps only the piece between the first and
                                            // second separators. For example, "Ann: see: this"
                                            // gives event "see".
                                            format = voicetextSays + viberMsg[1];
                                            event = viberMsg[1];
                                        }
                                        event = event.trim();

                                        // Known media texts are replaced with localized phrases
                                        // that start with a space and drop the says word.
                                        if (event.equalsIgnoreCase("Sent you a photo")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.equalsIgnoreCase("Sent you a video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.equalsIgnoreCase("Sent you a voice message")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVoiceMessage");
                                        } else if (event.startsWith("Sent you a file -")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouFile");
                                        }

                                        break;
                                    // The email template is filled and from is cleared, so by
                                    // default this case speaks the template alone, without the
                                    // sender path.
                                    case "com.google.android.gm": // Gmail
                                        format = LocalizedText.getText("voiceTextEmailNotification");
                                        format = format.replace("{name}", item.contentTitle);
                                        format = format.replace("{email_subject}", item.summaryText);
                                        from = "";

                                        // An accepted invitation containing " @ " sets from back
                                        // to the title, so the sender path puts that name before
                                        // the acceptance phrase. The event name is the text before
                                        // " @ " once "Accepted:" has been removed from
                                        // item.summaryText.
                                        if (item.summaryText.startsWith("Accepted:")) {
                                            if (item.summaryText.contains(" @ ")) {
                                                from = item.contentTitle;

                                                item.summaryText = item.summaryText.replace("Accepted:", "");

                                                format = " " + LocalizedText.getText("VoiceTextAcceptedInvitation");
                                                format = format.replace("{event_name}", item.summaryText.split(" @ ")[0]);
                                            }
                                        } else if (item.summaryText.startsWith("Notification:")) {
                                            // from is set before the try. If anything in the try
                                            // throws before from is cleared, the sender path
                                            // speaks the email template. That template's subject
                                            // still contains "Notification:", because the template
                                            // was filled before the prefix was removed.
                                            if (item.summaryText.contains(" @ ")) {
                                                from = item.contentTitle;

                                                item.summaryText = item.summaryText.replace("Notification:", "");

                                                // For a summary shaped "name @ when - end", this
                                                // takes "when", trimmed: the text after the first "
                                                // @ ", cut at its first "-". A summary that ends in
                                                // " @ " splits into one element, and the index
                                                // throws here, before the try, out of
                                                // formatAndSpeak.
                                                String meetingDateStr = item.summaryText.split(" @ ")[1].split("-")[0].trim();

                                                // Patterns are tried in order and the first that
                                                // parses wins. They cover twelve-hour times with or
                                                // without minutes, and twenty-four-hour times with
                                                // minutes, with two-digit hours or with bare hours.
                                                String[] patterns = {"EEE dd MMM yyyy hh:mma",
                                                        "EEE dd MMM yyyy hha",
                                                        "EEE dd MMM yyyy ha",
                                                        "EEE dd MMM yyyy HH:mm",
                                                        "EEE dd MMM yyyy HH",
                                                        "EEE dd MMM yyyy H"
                                                };

                                                SimpleDateFormat sdFormat = new SimpleDateFormat("EEE dd MMM yyyy hh:mma", Locale.ENGLISH);

                                                Date meetingDate = null;

                                                DateFormat tFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                                DateFormat dFormat;

                                                // The day is rendered with the device's chosen date
                                                // format when one is set, and otherwise with the
                                                // medium date format for the context. The same
                                                // formatter renders today and tomorrow, so the
                                                // string comparisons below compare like with like.
                                                String myFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                                                if (TextUtils.isEmpty(myFormat)) {
                                                    dFormat = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
                                                } else {
                                                    dFormat = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                                                }

                                                try {
                                                    // If no pattern parses, meetingDate stays null,
                                                    // formatting it below throws, and the outer catch
                                                    // absorbs the exception.
                                                    for (String p : patterns) {
                                                        sdFormat = new SimpleDateFormat(p, Locale.ENGLISH);

                                                        try {
                                                            meetingDate = sdFormat.parse(meetingDateStr);
                                                            System.out.println("Printing the value of " + p);
                                                            break;
                                                        } catch (ParseException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }

                                                    // Day and time are rendered separately: the day in
                                                    // the device format, for comparison, and the time
                                                    // always as twelve-hour English text such as 09:05
                                                    // AM.
                                                    String meetingDay = dFormat.format(meetingDate);
                                                    String meetingTime = tFormat.format(meetingDate);

                                                    Calendar cal = Calendar.getInstance();
                                                    Date c = cal.getTime();

                                                    // cal is advanced after c was taken, so c keeps the
                                                    // current instant and nextDay is the same clock time
                                                    // one day later.
                                                    cal.add(Calendar.DAY_OF_YEAR, 1);
                                                    // Add one day to get the next day.
                                                    Date nextDay = cal.getTime();

                                                    String todayStr = dFormat.format(c);
                                                    String nextDayStr = dFormat.format(nextDay);

                                                    String strOutput = "";

                                                    // Days are matched by formatted string, so a meeting
                                                    // earlier today still reads as today. The past test
                                                    // is reached only for other days.
                                                    if (todayStr.equals(meetingDay)) {
                                                        strOutput = meetingTime + " today ";
                                                    } else if (nextDayStr.equals(meetingDay)) {
                                                        strOutput = meetingTime + " tomorrow ";
                                                    } else if (c.after(meetingDate)) {
                                                        strOutput = "";
                                                    } else {
                                                        strOutput = meetingDay + " at " + meetingTime;
                                                    }

                                                    // Clearing from sends the finished meeting phrase
                                                    // down the plain-format path instead of the sender
                                                    // path.
                                                    from = "";

                                                    event = item.summaryText.split(" @ ")[0];

                                                    format = LocalizedText.getText("VoiceTextMeetingNotification");
                                                    format = format.replace("{event_name}", event);
                                                    format = format.replace("{time}", strOutput);

                                                    // An empty time phrase means the meeting fell on an
                                                    // earlier day. format is cleared, and with from also
                                                    // empty, nothing is spoken.
                                                    if (strOutput.equals("")) {
                                                        format = "";
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (item.summaryText.startsWith("Cancelled event:")) {
                                            // Same date extraction, parsing and day matching as
                                            // the Notification branch. The differences are that a
                                            // meeting today reads as the bare time, and that the
                                            // template also fills {name} with the stored user
                                            // name.
                                            if (item.summaryText.contains(" @ ")) {
                                                from = item.contentTitle;

                                                item.summaryText = item.summaryText.replace("Cancelled event:", "");

                                                String meetingDateStr = item.summaryText.split(" @ ")[1].split("-")[0].trim();

                                                String[] patterns = {"EEE dd MMM yyyy hh:mma",
                                                        "EEE dd MMM yyyy hha",
                                                        "EEE dd MMM yyyy ha",
                                                        "EEE dd MMM yyyy HH:mm",
                                                        "EEE dd MMM yyyy HH",
                                                        "EEE dd MMM yyyy H"
                                                };

                                                SimpleDateFormat sdFormat = new SimpleDateFormat("EEE dd MMM yyyy hh:mma", Locale.ENGLISH);

                                                Date meetingDate = null;

                                                DateFormat tFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                                DateFormat dFormat;

                                                String myFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                                                if (TextUtils.isEmpty(myFormat)) {
                                                    dFormat = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
                                                } else {
                                                    dFormat = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                                                }

                                                try {
                                                    for (String p : patterns) {
                                                        sdFormat = new SimpleDateFormat(p, Locale.ENGLISH);

                                                        try {
                                                            meetingDate = sdFormat.parse(meetingDateStr);
                                                            System.out.println("Printing the value of " + p);
                                                            break;
                                                        } catch (ParseException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }

                                                    String meetingDay = dFormat.format(meetingDate);
                                                    String meetingTime = tFormat.format(meetingDate);

                                                    Calendar cal = Calendar.getInstance();
                                                    Date c = cal.getTime();

                                                    cal.add(Calendar.DAY_OF_YEAR, 1);
                                                    // Add one day to get the next day.
                                                    Date nextDay = cal.getTime();

                                                    String todayStr = dFormat.format(c);
                                                    String nextDayStr = dFormat.format(nextDay);

                                                    String strOutput = "";

                                                    if (todayStr.equals(meetingDay)) {
                                                        strOutput = "" + meetingTime;
                                                    } else if (nextDayStr.equals(meetingDay)) {
                                                        strOutput = meetingTime + " tomorrow ";
                                                    } else if (c.after(meetingDate)) {
                                                        strOutput = "";
                                                    } else {
                                                        strOutput = meetingDay + " at " + meetingTime;
                                                    }

                                                    // delayedSpeech is set false here, as it already is
                                                    // for each notification, so the cancellation is
                                                    // spoken through speakText.
                                                    delayedSpeech = false;

                                                    from = "";

                                                    // Reads the stored user name through the prefs field
                                                    // assigned in processNotification. A missing entry
                                                    // gives an empty name.
                                                    String userName = prefs.getString("Name", "");

                                                    event = item.summaryText.split(" @ ")[0];

                                                    format = LocalizedText.getText("VoiceTextEventCancelled");
                                                    format = format.replace("{event_name}", event);
                                                    format = format.replace("{time}", strOutput);
                                                    format = format.replace("{name}", userName);

                                                    if (strOutput.equals("")) {
                                                        format = "";
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        }
                                        break;
                                    // Follows the same steps as the email case above, except that
                                    // a title of the form "name: rest" puts only "name" into the
                                    // template.
                                    case "com.good.android.gfe":
                                        format = LocalizedText.getText("voiceTextEmailNotification");
                                        if (item.contentTitle.contains(": ")) {
                                            format = format.replace("{name}", item.contentTitle.split(": ")[0]);
                                        } else {
                                            format = format.replace("{name}", item.contentTitle);
                                        }

                                        format = format.replace("{email_subject}", item.summaryText);
                                        from = "";

                                        if (item.summaryText.startsWith("Accepted:")) {
                                            if (item.summaryText.contains(" @ ")) {
                                                from = item.contentTitle;

                                                item.summaryText = item.summaryText.replace("Accepted:", "");

                                                format = " " + LocalizedText.getText("VoiceTextAcceptedInvitation");
                                                format = format.replace("{event_name}", item.summaryText.split(" @ ")[0]);
                                            }
                                        } else if (item.summaryText.startsWith("Notification:")) {
                                            if (item.summaryText.contains(" @ ")) {
                                                from = item.contentTitle;

                                                item.summaryText = item.summaryText.replace("Notification:", "");

                                                String meetingDateStr = item.summaryText.split(" @ ")[1].split("-")[0].trim();

                                                String[] patterns = {"EEE dd MMM yyyy hh:mma",
                                                        "EEE dd MMM yyyy hha",
                                                        "EEE dd MMM yyyy ha",
                                                        "EEE dd MMM yyyy HH:mm",
                                                        "EEE dd MMM yyyy HH",
                                                        "EEE dd MMM yyyy H"
                                                };

                                                SimpleDateFormat sdFormat = new SimpleDateFormat("EEE dd MMM yyyy hh:mma", Locale.ENGLISH);

                                                Date meetingDate = null;

                                                DateFormat tFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                                DateFormat dFormat;

                                                String myFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                                                if (TextUtils.isEmpty(myFormat)) {
                                                    dFormat = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
                                                } else {
                                                    dFormat = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                                                }

                                                // Any failure inside this try leaves from as the
                                                // title and format as the filled email template, so
                                                // the sender path speaks the email wording instead
                                                // of a meeting phrase.
                                                try {
                                                    for (String p : patterns) {
                                                        sdFormat = new SimpleDateFormat(p, Locale.ENGLISH);

                                                        try {
                                                            meetingDate = sdFormat.parse(meetingDateStr);
                                                            System.out.println("Printing the value of " + p);
                                                            break;
                                                        } catch (ParseException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }

                                                    String meetingDay = dFormat.format(meetingDate);
                                                    String meetingTime = tFormat.format(meetingDate);

                                                    Calendar cal = Calendar.getInstance();
                                                    Date c = cal.getTime();

                                                    cal.add(Calendar.DAY_OF_YEAR, 1);
                                                    // Add one day to get the next day.
                                                    Date nextDay = cal.getTime();

                                                    String todayStr = dFormat.format(c);
                                                    String nextDayStr = dFormat.format(nextDay);

                                                    String strOutput = "";

                                                    // A meeting today adds " today " and one tomorrow
                                                    // adds " tomorrow ". A past other day gives an empty
                                                    // phrase, which clears format below, and a later day
                                                    // gives "day at time".
                                                    if (todayStr.equals(meetingDay)) {
                                                        strOutput = meetingTime + " today ";
                                                    } else if (nextDayStr.equals(meetingDay)) {
                                                        strOutput = meetingTime + " tomorrow ";
                                                    } else if (c.after(meetingDate)) {
                                                        strOutput = "";
                                                    } else {
                                                        strOutput = meetingDay + " at " + meetingTime;
                                                    }

                                                    from = "";

                                                    event = item.summaryText.split(" @ ")[0];

                                                    format = LocalizedText.getText("VoiceTextMeetingNotification");
                                                    format = format.replace("{event_name}", event);
                                                    format = format.replace("{time}", strOutput);

                                                    if (strOutput.equals("")) {
                                                        format = "";
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        } else if (item.summaryText.startsWith("Cancelled event:")) {
                                            if (item.summaryText.contains(" @ ")) {
                                                from = item.contentTitle;

                                                item.summaryText = item.summaryText.replace("Cancelled event:", "");

                                                String meetingDateStr = item.summaryText.split(" @ ")[1].split("-")[0].trim();

                                                String[] patterns = {"EEE dd MMM yyyy hh:mma",
                                                        "EEE dd MMM yyyy hha",
                                                        "EEE dd MMM yyyy ha",
                                                        "EEE dd MMM yyyy HH:mm",
                                                        "EEE dd MMM yyyy HH",
                                                        "EEE dd MMM yyyy H"
                                                };

                                                SimpleDateFormat sdFormat = new SimpleDateFormat("EEE dd MMM yyyy hh:mma", Locale.ENGLISH);

                                                Date meetingDate = null;

                                                DateFormat tFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                                                DateFormat dFormat;

                                                String myFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                                                if (TextUtils.isEmpty(myFormat)) {
                                                    dFormat = android.text.format.DateFormat.getMediumDateFormat(context.getApplicationContext());
                                                } else {
                                                    dFormat = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                                                }

                                                try {
                                                    for (String p : patterns) {
                                                        sdFormat = new SimpleDateFormat(p, Locale.ENGLISH);

                                                        try {
                                                            meetingDate = sdFormat.parse(meetingDateStr);
                                                            System.out.println("Printing the value of " + p);
                                                            break;
                                                        } catch (ParseException ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }

                                                    String meetingDay = dFormat.format(meetingDate);
                                                    String meetingTime = tFormat.format(meetingDate);

                                                    Calendar cal = Calendar.getInstance();
                                                    Date c = cal.getTime();

                                                    cal.add(Calendar.DAY_OF_YEAR, 1);
                                                    // Add one day to get the next day.
                                                    Date nextDay = cal.getTime();

                                                    String todayStr = dFormat.format(c);
                                                    String nextDayStr = dFormat.format(nextDay);

                                                    String strOutput = "";

                                                    if (todayStr.equals(meetingDay)) {
                                                        // A cancellation for today gets the bare time with
                                                        // no trailing word, unlike the meeting branches.
                                                        strOutput = "" + meetingTime;
                                                    } else if (nextDayStr.equals(meetingDay)) {
                                                        strOutput = meetingTime + " tomorrow ";
                                                    } else if (c.after(meetingDate)) {
                                                        strOutput = "";
                                                    } else {
                                                        strOutput = meetingDay + " at " + meetingTime;
                                                    }

                                                    delayedSpeech = false;

                                                    from = "";

                                                    String userName = prefs.getString("Name", "");

                                                    event = item.summaryText.split(" @ ")[0];

                                                    format = LocalizedText.getText("VoiceTextEventCancelled");
                                                    format = format.replace("{event_name}", event);
                                                    format = format.replace("{time}", strOutput);
                                                    format = format.replace("{name}", userName);

                                                    if (strOutput.equals("")) {
                                                        format = "";
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }

                                            }
                                        }
                                        break;
                                    case "com.google.android.talk": // Hangout
                                        // These are exact, case-sensitive matches. Any other text
                                        // keeps the default says phrase, with the title as sender.
                                        if (item.summaryText.equals("Picture") || item.summaryText.equals("sent an image")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (item.summaryText.equals("Video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        }
                                        break;
                                    case "com.linkedin.android": // LinkedIn
                                        // A summary beginning with "title:" or containing ": "
                                        // anywhere is read as a message. Only the "title:" prefix
                                        // is removed, so other "x: " texts are spoken in full.
                                        if (item.summaryText.startsWith(item.contentTitle + ":") || item.summaryText.contains(": ")) {
                                            format = voicetextSays + item.summaryText.replace(item.contentTitle + ":", "");
                                        } else if (item.summaryText.equalsIgnoreCase("sent you a connection request")) {
                                            // A connection request keeps the title as sender and
                                            // speaks the request text without the says word.
                                            from = item.contentTitle;
                                            format = " " + item.summaryText;
                                        } else if (item.summaryText.startsWith(item.contentTitle)) {
                                            // A summary that already begins with the title is
                                            // spoken as a whole sentence, with no sender.
                                            from = "";
                                            format = item.summaryText;
                                        }
                                        break;
                                    case "com.skype.raider": // Skype
                                        // Only these exact summaries become the localized photo or
                                        // video phrase. Other texts keep the says phrase built
                                        // from item.summaryText, which the prefix step above may
                                        // already have shortened.
                                        if (item.summaryText.equals("\uD83D\uDCF7  Image") || item.summaryText.equals("\uD83D\uDCF7  Image")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (item.summaryText.equals("\uD83C\uDFA5  Video") || item.summaryText.equals("\uD83C\uDFA5  Video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        }
                                        break;
                                    case "com.bsb.hike": // Hike
                                        // A "sender - text" summary is split at " - ", and from
                                        // becomes "sender at title". Only the first two pieces are
                                        // used.
                                        event = item.summaryText.trim();

                                        if (event.contains(" - ")) {
                                            String[] hikeMsg = event.split(" - ");

                                            from = hikeMsg[0] + " at " + item.contentTitle;
                                            event = hikeMsg[1].trim();
                                        }

                                        if (event.equalsIgnoreCase("Sent you a photo")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.equalsIgnoreCase("Sent you an audio file")) {
                                            // Audio files and profile-picture changes are spoken
                                            // in their original wording, not as a localized
                                            // phrase.
                                            format = " " + event;
                                        } else if (event.equalsIgnoreCase("Sent you a file")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouFile");
                                        } else if (event.equalsIgnoreCase("Sent you a video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.equalsIgnoreCase("changed profile picture")) {
                                            format = " " + event;
                                        } else {
                                            format = voicetextSays + event;
                                        }
                                        break;
                                    case "com.kakao.talk": //Kakao
                                        event = item.summaryText.trim();

                                        // Photo must match the whole text, ignoring case, while
                                        // any text starting with Video counts as a video.
                                        if (event.trim().equalsIgnoreCase("Photo")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.trim().startsWith("Video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.trim().equalsIgnoreCase("KakaoTalk Profile")) {
                                            format = " sent a KakaoTalk Profile";
                                        } else {
                                            format = voicetextSays + event;
                                        }
                                        break;
                                    case "com.bbm": //BlackBerry Messenger
                                        event = item.summaryText.trim();

                                        // replace removes every occurrence of the title, not only
                                        // the leading one, before the texts below are matched.
                                        if (event.startsWith(item.contentTitle)) {
                                            event = event.replace(item.contentTitle, "");
                                        }

                                        if (event.trim().equalsIgnoreCase("Receiving picture")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.trim().startsWith("Download is pending…")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouFile");
                                        } else if (event.trim().equalsIgnoreCase("Voice note received")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVoiceMessage");
                                        } else {
                                            format = voicetextSays + event;
                                        }
                                        break;
                                    // An alarm parses the summary as a weekday plus a twelve-hour
                                    // time. Any other text from this package, or a parse failure,
                                    // leaves from and format empty, so nothing is spoken.
                                    case "com.google.android.deskclock":
                                        from = "";
                                        format = "";
                                        if (item.contentTitle.equals("Alarm")) {
                                            SimpleDateFormat myFormat = new SimpleDateFormat("EEE hh:mm a", Locale.ENGLISH);
                                            DateFormat tFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                            try {
                                                // Only the time of day taken from the parsed Date is
                                                // used below: the reformatted time and its hour.
                                                Date alarmDate = myFormat.parse(item.summaryText);
                                                // format a date
                                                String alarmTime = tFormat.format(alarmDate);

                                                // get Calendar instance
                                                Calendar now = Calendar.getInstance();
                                                now.setTime(alarmDate);

                                                int hour = now.get(Calendar.HOUR_OF_DAY);
                                                int minute = now.get(Calendar.MINUTE);

                                                String timeOfDay = "";
                                                // Hours map to greetings as 3 to 11, 12 to 16, 17 to
                                                // 19, and 20 to 23 or 1 to 2. HOUR_OF_DAY runs from
                                                // 0 to 23, so hour 0 matches no range, and the
                                                // message then begins with a space and the name.
                                                if (hour >= 3 && hour <= 11) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodMorning");
                                                } else if (hour >= 12 && hour <= 16) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodAfternoon");
                                                } else if (hour >= 17 && hour <= 19) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodEvening");
                                                } else if ((hour >= 20 && hour <= 24) || (hour >= 1 && hour < 3)) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodNight");
                                                }

                                                // The greeting, the stored user name and the
                                                // localized time sentence are joined. An empty name
                                                // leaves "greeting . sentence", with a space before
                                                // the dot.
                                                format = timeOfDay + " " + prefs.getString("Name", "") + ". " +
                                                        LocalizedText.getText("VoiceTextTheTimeIs").replace("{time}", alarmTime);
                                                Log.e("TTS", "Message: " + format);

                                                // buildNextEventMessage runs now, on this thread,
                                                // before speakLater's three-second block. The return
                                                // skips the generic speech at the end of the method,
                                                // so an alarm is spoken only through speakLater.
                                                speakLater(format, buildNextEventMessage(context), (int) TimeUnit.MINUTES.toMillis(3));
                                                return;
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    case "com.sec.android.app.clockpackage":
                                        from = "";
                                        format = "";
                                        if (item.contentTitle.equals("Alarm")) {
                                            // This package's alarm time is read from contentText,
                                            // not the summary, using the pattern shown. The
                                            // greeting and the scheduling below match the case
                                            // above.
                                            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss", Locale.ENGLISH);
                                            DateFormat tFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                            try {
                                                Date alarmDate = myFormat.parse(item.contentText);
                                                // format a date
                                                String alarmTime = tFormat.format(alarmDate);

                                                // get Calendar instance
                                                Calendar now = Calendar.getInstance();
                                                now.setTime(alarmDate);

                                                int hour = now.get(Calendar.HOUR_OF_DAY);
                                                int minute = now.get(Calendar.MINUTE);

                                                String timeOfDay = "";
                                                if (hour >= 3 && hour <= 11) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodMorning");
                                                } else if (hour >= 12 && hour <= 16) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodAfternoon");
                                                } else if (hour >= 17 && hour <= 19) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodEvening");
                                                } else if ((hour >= 20 && hour <= 24) || (hour >= 1 && hour < 3)) {
                                                    timeOfDay = LocalizedText.getText("VoiceTextGoodNight");
                                                }

                                                format = timeOfDay + " " + prefs.getString("Name", "") + ". " +
                                                        LocalizedText.getText("VoiceTextTheTimeIs").replace("{time}", alarmTime);
                                                Log.e("TTS", "Message: " + format);

                                                speakLater(format, buildNextEventMessage(context), (int) TimeUnit.MINUTES.toMillis(3));
                                                return;
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    // The title is removed from the text before matching, as in
                                    // the messenger case above. The starts-with tests accept texts
                                    // that continue past the key phrase.
                                    case "jp.naver.line.android": // Line

                                        event = item.summaryText.trim();

                                        if (event.startsWith(item.contentTitle)) {
                                            event = event.replace(item.contentTitle, "");
                                        }

                                        if (event.trim().startsWith("sent a photo")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.trim().startsWith("sent a video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.trim().startsWith("sent a file")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouFile");
                                        } else if (event.trim().startsWith("sent a voice message")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVoiceMessage");
                                        } else {
                                            format = voicetextSays + event;
                                        }
                                        break;
                                    case "com.tencent.mm": // Wechat
                                        // A summary starting with "[" carries a group prefix that
                                        // ends at the first "]". Traced with title "Ann": "[2]Bob:
                                        // hi" does not start with "[2]Ann: ", so from becomes
                                        // "Bob" and the text "hi". "[2]Ann: hi" has its prefix
                                        // removed, and from stays "Ann".
                                        String wechatMessage = item.summaryText;

                                        if (wechatMessage.startsWith("[")) {
                                            // position of the closing bracket of the group prefix, 0 if there is none
                                            int index = 0;
                                            for (int i = 1; i < wechatMessage.length(); i++) {
                                                char ch = wechatMessage.charAt(i);
                                                if (ch == ']') {
                                                    index = i;
                                                    break;
                                                }
                                            }

                                            // index stays 0 when no "]" follows the opening
                                            // bracket, and the message is then used unchanged.
                                            if (index > 0) {
                                                String wechatGroup = wechatMessage.substring(0, index + 1);
                                                String wechatName = wechatGroup + item.contentTitle + ": ";

                                                if (wechatMessage.startsWith(wechatName)) {
                                                    // replace removes every occurrence of the
                                                    // group-and-name prefix, leaving the message body.
                                                    wechatMessage = wechatMessage.replace(wechatName, "");
                                                } else if (wechatMessage.contains(": ")) {
                                                    String[] msg = wechatMessage.split(": ");
                                                    from = msg[0].replace(wechatGroup, "");
                                                    wechatMessage = msg[1].trim();
                                                }
                                            }
                                        } else if (wechatMessage.contains(": ")) {
                                            String[] msg = wechatMessage.split(": ");
                                            from = msg[0];
                                            wechatMessage = msg[1].trim();
                                        }

                                        // The tests trim the text and are case-sensitive. A friend
                                        // invitation is spoken in its own words.
                                        if (wechatMessage.trim().equals("[Photo]")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (wechatMessage.trim().equals("[Video]")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (wechatMessage.trim().equals("sent you a friend invitation")) {
                                            format = " " + wechatMessage;
                                        } else {
                                            format = voicetextSays + wechatMessage;
                                        }
                                        break;
                                    case "com.facebook.katana": // Facebook
                                        // Clearing from makes this package speak its summary
                                        // alone, without a sender or the says word.
                                        from = "";
                                        format = item.summaryText;
                                        break;
                                    case "com.facebook.orca": // Facebook Messenger
                                        event = item.summaryText;
                                        String name = item.contentTitle;

                                        // The full name, or failing that its first word, is cut
                                        // from the front of the text only to recognise media
                                        // messages. The default phrase below still uses the whole
                                        // summary.
                                        if (event.startsWith(name)) {
                                            event = event.substring(name.length(), event.length());
                                        } else if (event.startsWith(name.split(" ")[0])) {
                                            event = event.substring(name.split(" ")[0].length(), event.length());
                                        }

                                        from = item.contentTitle;

                                        if (event.trim().startsWith("sent a photo.")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.trim().startsWith("sent a video.")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.trim().startsWith("sent a voice clip.")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVoiceMessage");
                                        } else {
                                            format = voicetextSays + item.summaryText;
                                        }
                                        break;
                                    case "com.whatsapp": // WhatsApp
                                        event = item.summaryText.trim();

                                        // An email containing " @ " is read as "sender @ group":
                                        // from becomes "sender at group", and "sender :" is
                                        // removed from the text. With an empty email and a
                                        // "sender: text" summary, from becomes "sender at title".
                                        // In any other case from stays the title and format stays
                                        // the default.
                                        if (item.email.contains(" @ ")) {
                                            from = item.email.replace(" @ ", " at ");
                                            event = event.replace(item.email.split(" @ ")[0] + " :", "");
                                            format = voicetextSays + event;
                                        }
                                        else if (item.email.equals("") && event.contains(": ")) {
                                            // Only the piece after the first ": " is kept as the
                                            // text.
                                            String[] msg = event.split(": ");
                                            from = msg[0] + " at " + item.contentTitle;
                                            event = msg[1].trim();
                                            format = voicetextSays + event;
                                        }

                                        event = event.trim();

                                        // Media detection runs on the text after the sender was
                                        // removed and overrides the says phrase set above.
                                        if (event.equals("\uD83D\uDCF7 Photo") || event.equals("\uD83D\uDCF7 Photo")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.startsWith("\uD83C\uDFA5 Video (") || event.startsWith("\uD83C\uDFA5 Video (")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.equals("\uD83D\uDC7E GIF") || event.equals("\uD83D\uDC7E GIF")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouImage");
                                        } else if (event.startsWith("\uD83C\uDFA4 Voice message (") || event.startsWith("\uD83C\uDFA4 Voice message (")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVoiceMessage");
                                        }
                                        break;
                                    case "org.telegram.messenger": // Telegram
                                        event = item.summaryText.trim();

                                        if (event.trim().equalsIgnoreCase("sent you a photo")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouPhoto");
                                        } else if (event.trim().equalsIgnoreCase("sent you a video")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVideo");
                                        } else if (event.trim().equalsIgnoreCase("sent you a file")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouFile");
                                        } else if (event.trim().equalsIgnoreCase("sent you a voice message")) {
                                            format = " " + LocalizedText.getText("VoiceTextSentYouVoiceMessage");
                                        } else if (event.trim().equalsIgnoreCase("shared a contact with you") ||
                                                event.trim().equalsIgnoreCase("sent you a location") ||
                                                event.trim().equalsIgnoreCase("sent you a track") ||
                                                event.trim().startsWith("sent")) {
                                            // The listed texts, and any text starting with
                                            // lowercase "sent", are spoken as they stand, with no
                                            // leading space or says word.
                                            format = event;
                                        } else {
                                            format = voicetextSays + event;
                                        }
                                        break;
                                    case "kik.android": // Kik
                                        event = item.summaryText.trim();

                                        // The title's first character is read before anything
                                        // else, so an empty title throws
                                        // StringIndexOutOfBoundsException out of formatAndSpeak.
                                        String groupChar = String.valueOf(item.contentTitle.charAt(0));
                                        if (event.contains(": ")) {
                                            String[] kikMsg = event.split(": ");
                                            // For "sender: text" the sender is joined to the title
                                            // as "sender at title", which the sender path later
                                            // splits again on " at ".
                                            from = kikMsg[0] + " at " + item.contentTitle;
                                            event = kikMsg[1];
                                        }

                                        // Picture and gallery notices are spoken as "sent"
                                        // followed by their own wording.
                                        if (event.trim().equalsIgnoreCase("New picture message!") ||
                                                event.trim().equalsIgnoreCase("New Gallery message!")) {
                                            format = " sent " + event;
                                        } else {
                                            format = voicetextSays + event;
                                        }

                                        // A title that starts with a digit and ends with Chats
                                        // clears the sender, so only the message phrase is spoken.
                                        if (groupChar.matches("[0-9]")) {
                                            if (item.contentTitle.trim().endsWith("Chats")) {
                                                from = "";
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // From
                                if (!from.equals("")) {

                                    // Sender path: the phrase is rewritten with spaced digits, a
                                    // spoken sender is chosen, and the two are joined and spoken.
                                    String message = "";

                                    StringBuilder strMessage = new StringBuilder();

                                    // The three patterns find times with a two-digit hour, a
                                    // one-digit hour, and a bare hour, each with am or pm in
                                    // either case, with or without a space. Matches can overlap:
                                    // "10:30 pm" is also found as "0:30 pm" by the second pattern
                                    // and as "30 pm" by the third. Overlap is harmless here
                                    // because the ranges are only tested for membership.
                                    Pattern pattern = Pattern.compile("[0-9][0-9]:[0-9][0-9] pm|[0-9][0-9]:[0-9][0-9] PM|[0-9][0-9]:[0-9][0-9] am|[0-9][0-9]:[0-9][0-9] AM|[0-9][0-9]:[0-9][0-9]pm|[0-9][0-9]:[0-9][0-9]PM|[0-9][0-9]:[0-9][0-9]am|[0-9][0-9]:[0-9][0-9]AM");
                                    Pattern pattern2 = Pattern.compile("[0-9]:[0-9][0-9] pm|[0-9]:[0-9][0-9] PM|[0-9]:[0-9][0-9] am|[0-9]:[0-9][0-9] AM|[0-9]:[0-9][0-9]pm|[0-9]:[0-9][0-9]PM|[0-9]:[0-9][0-9]am|[0-9]:[0-9][0-9]AM");
                                    Pattern pattern3 = Pattern.compile("[0-9][0-9] pm|[0-9][0-9] PM|[0-9][0-9] am|[0-9][0-9] AM|[0-9][0-9]pm|[0-9][0-9]PM|[0-9][0-9]am|[0-9][0-9]AM");
                                    Matcher matcher = pattern.matcher(format);
                                    Matcher matcher2 = pattern2.matcher(format);
                                    Matcher matcher3 = pattern3.matcher(format);

                                    ArrayList<IndexPair> listIndex = new ArrayList<>();
                                    while (matcher.find()) {
                                        IndexPair index = new IndexPair();

                                        index.start = matcher.start();
                                        index.end = matcher.end();

                                        listIndex.add(index);
                                    }

                                    while (matcher2.find()) {
                                        IndexPair index = new IndexPair();

                                        index.start = matcher2.start();
                                        index.end = matcher2.end();

                                        listIndex.add(index);
                                    }

                                    while (matcher3.find()) {
                                        IndexPair index = new IndexPair();

                                        index.start = matcher3.start();
                                        index.end = matcher3.end();

                                        listIndex.add(index);
                                    }


                                    // Digits outside of time expressions get spaced so they are read one by one
                                    for (int i = 0; i < format.length(); i++) {
                                        char ch = format.charAt(i);

                                        strMessage.append(ch);

                                        Boolean foundRangeWord = false;

                                        if (listIndex.size() > 0) {

                                            for (IndexPair range : listIndex) {
                                                // Matcher end is exclusive, but this test uses >=,
                                                // so the character right after a time also counts as
                                                // inside it.
                                                if (range.start <= i && range.end >= i) {
                                                    foundRangeWord = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!foundRangeWord) {
                                            if (ch != ' ') {
                                                if (Character.isDigit(ch)) {
                                                    // Whether a space follows depends on the digit's
                                                    // index in format, not on its place in the number.
                                                    // In "code 1234" the digits sit at indices 5 to 8,
                                                    // spaces follow those at 5 and 7, and the result is
                                                    // "code 1 23 4".
                                                    if ((i % 2) == 1) {
                                                        strMessage.append(' ');
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    message = strMessage.toString();

                                    // The localized unknown-user text stays as the sender whenever
                                    // the name looks like a number.
                                    String sender = LocalizedText.getText("VoiceTextUnknownUser") + " ";

                                    if (from.contains(" at ")) {
                                        String[] names = from.split(" at ");

                                        String name1 = names[0].replace(" ", "");

                                        // For "name at place", spaces are removed from the name.
                                        // The name is rejected if it ends in a digit after at
                                        // least one other character, or if it is only digits and
                                        // plus signs. Traced: "Bob at Team" gives sender "Bob",
                                        // while "+12 34 at Team" becomes "+1234" and falls back to
                                        // the unknown-user text.
                                        if (!name1.trim().matches(".+[0-9]") &&
                                                !name1.trim().matches("[+0-9]+") &&
                                                !name1.trim().matches("[0-9]+")) {

                                            // The first character and the last two are dropped
                                            // before the second test. For "Ann" and shorter
                                            // names this slice is empty, which does not start
                                            // with "+", so the name is used.
                                            String senderName = name1.length() > 2 ? name1.substring(1, name1.length() - 2) : "";

                                            // The slice test affects only longer names. For
                                            // "Bobby" the slice is "ob", which does not start with
                                            // "+", so the name is kept.
                                            if (!senderName.startsWith("+") ||
                                                    (!senderName.trim().matches(".+[0-9]") &&
                                                            !senderName.trim().matches("[+0-9]+") &&
                                                            !senderName.trim().matches("[0-9]+"))) {
                                                sender = names[0].trim();
                                            }
                                        }
                                    } else {
                                        // Without " at ", a sender that ends in a digit after
                                        // another character keeps the unknown-user text. Otherwise
                                        // the same slice test is applied to the untrimmed from.
                                        if (!from.matches(".+[0-9]")) {
                                            if (!from.equals("")) {

                                                String senderName = from.length() > 2 ? from.substring(1, from.length() - 2) : "";
                                                if (!senderName.startsWith("+") ||
                                                        (!senderName.trim().matches(".+[0-9]") &&
                                                                !senderName.trim().matches("[+0-9]+") &&
                                                                !senderName.trim().matches("[0-9]+"))) {
                                                    sender = from;
                                                }
                                            } else {
                                                sender = from;
                                            }
                                        }
                                    }

                                    // A chosen name has no trailing space, so the join relies on
                                    // message starting with a space, as the says phrase and most
                                    // media phrases do.
                                    String msg = sender + message;
                                    Log.e("TTS", "Message: " + msg);

                                    speakText(msg, context);

                                    DebugLog.log("\n\nTextToSpeech::: Event Text: " + item.summaryText + "Event Headline: " + item.contentTitle + "\nPackage Name: " + item.name + " :: Voice Message: " + msg + "\n\n", context);

                                    if (item.name.equals("com.skype.raider")) {
                                        DebugLog.log("\n\nTextToSpeech::: Event Text: " + item.summaryText + "Event Headline: " + item.contentTitle + "\nPackage Name: " + item.name + " :: Voice Message: " + msg + "\n\n", context);
                                    }
                                } else if (!format.equals("")) {
                                    // Reached only with no sender and a non-empty phrase. An empty
                                    // phrase, as left by past meetings or unmatched alarms, skips
                                    // this block, and the method ends without speech.
                                    Log.e("TTS", "Message: " + format);

                                    if (delayedSpeech) {
                                        Log.e("TTS", "Message: " + format);
                                        speakWithSilence("", format);
                                    } else {
                                        speakText(format, context);
                                    }

                                    DebugLog.log("\n\nTextToSpeech::: Event Text: " + item.summaryText + "Event Headline: " + item.contentTitle +
                                            "\nPackage Name: " + item.name + " :: Voice Message: " + format + "\n\n", context);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
