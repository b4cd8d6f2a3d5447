/*
 * Reads a one-off device position from the platform location service. The constructor calls
 * updateLocation, which checks which providers are enabled, briefly registers this object for
 * updates and reads each enabled provider's last known fix, network first and then GPS, so a GPS
 * fix overwrites the network coordinates; it then unregisters. The latitude, longitude and
 * lastLocation fields are the state read by the getters, and the listener callbacks do nothing, so
 * only a later updateLocation call changes them.
 */
package app.timeline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public final class GpsTracker implements LocationListener {

    public boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * Set to true when either provider is enabled and never reset, so after one positive check
     * canGetLocation stays true even if both providers are later turned off.
     */
    boolean locationAvailable = false;
    Location lastLocation;
    double latitude;
    double longitude;
    private final Context context;
    protected LocationManager locationManager;


    public GpsTracker(Context context) {
        this.context = context;
        updateLocation();
    }

    public Location updateLocation() {

        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.v("isGPSEnabled", "=" + gpsEnabled);

            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.v("isNetworkEnabled", "="
                    + networkEnabled);

            if (gpsEnabled || networkEnabled)
                locationAvailable = true;

            if (networkEnabled) {
                this.lastLocation = null;
                // Requests updates every 1 ms or 1 m with this object as listener. Only the
                // last-known fix below affects the fields, and the updates are removed below.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1,
                        1, this);
                Log.d("Network", "Network");
                if (locationManager != null) {
                    this.lastLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (this.lastLocation != null) {
                        latitude = this.lastLocation.getLatitude();
                        longitude = this.lastLocation.getLongitude();
                    }
                }
            }

            // When GPS is enabled lastLocation is cleared again, so if GPS has no last fix the
            // method returns null even though latitude and longitude still hold the network fix.
            if (gpsEnabled) {
                this.lastLocation = null;
                if (this.lastLocation == null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            1,
                            1, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        this.lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (this.lastLocation != null) {
                            latitude = this.lastLocation.getLatitude();
                            longitude = this.lastLocation.getLongitude();
                        }
                    }
                }

            }

            // Only the last-known fixes are read, so no update is kept running.
            locationManager.removeUpdates(this);

        } catch (Exception e) {
            // Any exception, such as the SecurityException thrown without location permission, is
            // printed; fields keep whatever was set before it was thrown.
            e.printStackTrace();
        }

        return lastLocation;
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        // With no fix the stored latitude is returned: 0.0 if no fix was ever read, or the network
        // value when the GPS fix was missing.
        if (this.lastLocation != null) {
            this.latitude = this.lastLocation.getLatitude();

        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (this.lastLocation != null) {
            longitude = this.lastLocation.getLongitude();

        }

        // return longitude
        return longitude;
    }

    /**
     * Reports only whether a provider was enabled at some check, not whether a fix was obtained.
     */
    public boolean canGetLocation() {
        return this.locationAvailable;
    }

    /**
     * Title, message and positive label come from LocalizedText, so they are empty strings when
     * the keys are absent; the Cancel label is fixed. The positive button opens the system
     * location-source settings screen through the stored context.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(LocalizedText.getText("GPSSettingsLabel"));

        // Setting Dialog Message
        alertDialog.setMessage(LocalizedText.getText("GPSNotEnabledText"));

        // On Pressing Setting button
        alertDialog.setPositiveButton(LocalizedText.getText("SettingsLabel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
