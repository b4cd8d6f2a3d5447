/*
 * Drives the capture and read-aloud chain end to end under Robolectric by posting built
 * notifications to a started BackgroundService. It then checks the stored rows with SQL counts and
 * checks the spoken text through the text-to-speech shadow. Each test starts a fresh service in
 * setUp, and the shared now timestamp gives every notification in a test the same post time.
 */
package app.timeline;

import static io.evravio.observer.CaptureTest.count;
import static io.evravio.observer.CaptureTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import io.evravio.observer.BackgroundService;
import io.evravio.observer.CaptureTest;

/** The rules of the capture and read-aloud chain, through the listener service. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    Context context;
    BackgroundService service;
    long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = CaptureTest.start(context);
    }

    /**
     * Counts events joined to their user through User_Id that match both the user name and the
     * headline; a result of 1 means the message was stored once, under that sender.
     */
    int stored(String user, String text) {
        return count("SELECT * FROM TblEvents e JOIN TblUser u ON u.id=e.User_Id WHERE u.User_Name=? AND e.Event_Headline=?", user, text);
    }

    @Test
    public void sendersAreTakenFromGroupTitlesStyledTitlesAndNumbers() {
        // Runs with the do_not_disturb preference ON, committed synchronously before the first
        // post.
        context.getSharedPreferences("ONEAPP", 0).edit().putString("do_not_disturb", "ON").commit();
        // A title of the form sender IN group stores the event under the group name, here Team.
        service.onNotificationPosted(notification("com.skype.raider", "Ann IN Team", "Standup now", now));
        // A title styled bold over its whole text is stored under its plain text, Ann.
        SpannableString bold = new SpannableString("Ann");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        service.onNotificationPosted(notification("com.whatsapp", bold, "Lunch?", now));
        service.onNotificationPosted(notification("com.whatsapp", "+447700900123", "Who is this?", now));
        assertEquals(1, stored("Team", "Standup now"));
        // A title with a lowercase "in" and nothing after it still stores exactly one event; no
        // sender name is checked for it.
        service.onNotificationPosted(notification("com.skype.raider", "Ann in ", "Anyone?", now));
        assertEquals(1, count("SELECT * FROM TblEvents WHERE Event_Headline=?", "Anyone?"));
        assertEquals(1, stored("Ann", "Lunch?"));
        assertEquals(1, stored("+447700900123", "Who is this?"));
        // An SMS from a number that is no contact keeps its title as the number to answer.
        service.onNotificationPosted(notification("com.android.mms", "+447700900123", "Call me", now));
        assertEquals(1, count("SELECT * FROM TblUser WHERE User_App='com.android.mms' AND User_Number=?", "+447700900123"));
    }

    @Test
    public void aShortSenderNameIsSpoken() {
        service.onNotificationPosted(notification("com.whatsapp", "Al", "Hi", now));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The default locale is made available in the shadow before the init callback fires, so a
        // language check made on init finds it supported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A two-letter name is kept and spoken as name says message.
        assertEquals("Al says Hi", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void anEngineThatFailsToStartIsReplacedAtTheNextNotification() {
        service.onNotificationPosted(notification("com.whatsapp", "Al", "Hi", now));
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the first engine fails. The second notification must build a new engine, which then
        // speaks its own text once it starts.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        service.onNotificationPosted(notification("com.whatsapp", "Al", "Still there", now));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(failed, tts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Al says Still there", shadowOf(tts).getLastSpokenText());
    }
}
