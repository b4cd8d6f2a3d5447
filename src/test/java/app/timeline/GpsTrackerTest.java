/*
 * Checks GpsTracker against a Robolectric shadow LocationManager whose providers and last known
 * fix are set up by hand. The first test turns GPS off and the network provider on with a stored
 * fix, then expects the tracker to report that fix and leave no update listener registered. The
 * second test turns both providers off and expects the settings alert to open.
 */
package app.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.evravio.utils.App;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    @Test
    public void reportsTheLastKnownFixOfAnEnabledProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // The assertion confirms that Robolectric loaded the manifest's application class, so the
        // tracker sees the app's real context.
        assertTrue(context instanceof App);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off and only the network provider on, the stored network fix (52.5, 13.4) is
        // the only location the tracker can report.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        GpsTracker tracker = new GpsTracker(context);

        // A delta of 0.0 works because the coordinates are stored and read back exactly, with no
        // arithmetic in between.
        assertEquals(52.5, tracker.updateLocation().getLatitude(), 0.0);
        assertEquals(52.5, tracker.getLatitude(), 0.0);
        assertEquals(13.4, tracker.getLongitude(), 0.0);
        assertTrue(tracker.canGetLocation());
        // An empty listener list shows that the lookup left no location update request behind.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withBothProvidersOffTheSettingsAlertOpens() {
        // An activity is used as the context here because an AlertDialog needs an activity window
        // to show.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        GpsTracker tracker = new GpsTracker(activity);
        assertFalse(tracker.canGetLocation());
        tracker.showSettingsAlert();

        // getLatestDialog returns the most recent dialog shown during this test, which is the one
        // opened by showSettingsAlert.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
