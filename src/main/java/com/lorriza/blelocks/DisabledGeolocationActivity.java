/*
 * Asks the user to turn on location, then reports back. It returns RESULT_OK when the GPS provider
 * is on or the Play services settings check passes, and RESULT_CANCELED on back or when the
 * settings cannot be changed. The button runs a location-settings check. If a fix is needed, the
 * system dialog opens under request code 1, and an OK from it ends the screen. onResume finishes
 * with OK whenever the GPS provider is already on, which also covers location being turned on from
 * outside this screen.
 */
package com.lorriza.blelocks;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Activity for redirecting the user when their Location settings are disabled.
 *
 */
public class DisabledGeolocationActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PS::NO-GEO", "Creating...");
        setContentView(R.layout.activity_disabled_geolocation);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        Button enableButton = (Button) findViewById(R.id.geo_disabled_enable_button);
        // When the button is clicked, the user is redirected when enabling Location.
        enableButton.setOnClickListener(view -> {
            // A new client is built on every tap and disconnected once the check answers. The
            // connection callbacks implemented below do nothing.
            GoogleApiClient gac = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .build();
            gac.connect();

            // The request only describes what the settings check must support; no location updates
            // are ever requested here.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(100);

            // Intervals are in milliseconds: 30000 between updates and 5000 at the fastest.
            locationRequest.setInterval(30 * 1000L);
            locationRequest.setFastestInterval(5 * 1000L);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);


            // The check is asked for right after connect(), and its outcome arrives later through
            // the callback below.
            LocationServices.SettingsApi
                    .checkLocationSettings(gac, builder.build())
                    .setResultCallback(result -> {
                        // The client is only needed for this one check.
                        gac.disconnect();
                        Status status = result.getStatus();
                        result.getLocationSettingsStates();
                        Log.i("PS::NO-GEO", String.format("Receiving result of location status change... Status: %s", status));
                        // Only these three codes are handled; any other status leaves the screen
                        // open for another tap.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                setResult(RESULT_OK, new Intent());
                                finish();
                                // All location settings are satisfied.
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Opens the system dialog; its answer arrives in
                                    // onActivityResult under request code 1.
                                    status.startResolutionForResult(this, 1);
                                } catch (IntentSender.SendIntentException e) {
                                    // If the dialog cannot be started, the error is only logged
                                    // and the screen stays open.
                                    Log.e("PS::NO-GEO", "An error occurred when activating localization.", e);
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied.
                                Log.i("PS::NO-GEO", "Cannot change the settings");
                                setResult(RESULT_CANCELED, new Intent());
                                Toast.makeText(this, R.string.geo_disabled_unable, Toast.LENGTH_LONG).show();
                                finish();
                                break;
                        }
                    });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PS::NO-GEO", "Resuming...");

        // If the user enables location, the activity is closed.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            setResult(RESULT_OK, new Intent());
            Log.i("PS::NO-GEO", "GPS is already enabled.");
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        Log.i("PS::NO-GEO", "Back was pressed");
        setResult(RESULT_CANCELED, new Intent());
        Toast.makeText(this, R.string.geo_disabled_unable, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK from the fix dialog ends the screen; a refusal falls to super, and the user can tap
        // again or go back.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The connection callbacks are required by the builder but do nothing, because the client only
     * serves the one settings check.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
