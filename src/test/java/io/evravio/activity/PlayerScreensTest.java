/*
 * Robolectric tests for the two player screens. Each screen is built once with an intent that
 * carries FromApp true and once without it. The test checks what the screen loads.
 * assertBackLeaves then checks that Back finishes both screens, and that only the one opened from
 * outside also starts HomeActivity.
 */
package io.evravio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.evravio.HomeActivity;
import io.evravio.TestState;
import io.evravio.voice.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    @Before
    public void setUp() {
        // TestState.reset runs on the application before every test, so both tests start from what
        // that reset leaves.
        TestState.reset(RuntimeEnvironment.getApplication());
    }

    /** Back finishes when the app opened the screen, and otherwise opens the home screen. */
    void assertBackLeaves(Activity fromApp, Activity fromOutside) {
        fromApp.onBackPressed();
        assertTrue(fromApp.isFinishing());
        // getNextStartedActivity returns null when nothing was started, so this proves that the
        // in-app case only finishes.
        assertNull(shadowOf(fromApp).getNextStartedActivity());
        fromOutside.onBackPressed();
        assertTrue(fromOutside.isFinishing());
        // The outside case must start exactly HomeActivity, compared by the class name of the
        // started intent's component.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(fromOutside).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoViewLoadsItsLinkAndLeaves() {
        // The link extra is the URL the WebView is expected to load unchanged. FromApp true
        // selects the finish-only branch of Back.
        Intent intent = new Intent().putExtra("link", "https://example.org/video").putExtra("FromApp", true);
        VideoViewClass fromApp = Robolectric.buildActivity(VideoViewClass.class, intent).setup().get();
        WebView webView = fromApp.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the last URL handed to loadUrl, so the link is
        // checked without any network.
        assertEquals("https://example.org/video", shadowOf(webView).getLastLoadedUrl());

        VideoViewClass fromOutside = Robolectric.buildActivity(VideoViewClass.class,
                new Intent().putExtra("link", "https://example.org/video")).setup().get();
        assertBackLeaves(fromApp, fromOutside);
    }

    @Test
    public void youTubeHandsItsVideoToThePlayerAndLeaves() {
        Intent intent = new Intent().putExtra("video_id", "abc123").putExtra("FromApp", true);
        YouTubeActivity fromApp = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        // In this environment youtube_view is read as a TextView, and its text shows which video
        // id the screen passed on.
        assertEquals("abc123", ((TextView) fromApp.findViewById(R.id.youtube_view)).getText().toString());

        // With no extras at all the screen falls back to a fixed id, and Back here must start
        // home.
        YouTubeActivity fromOutside = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        assertEquals("yAjsxMD1GGM", ((TextView) fromOutside.findViewById(R.id.youtube_view)).getText().toString());
        assertBackLeaves(fromApp, fromOutside);
    }
}
