/*
 * Reference-counts acquire and release calls for service 0. The count rises only while location
 * and storage permissions are held and never drops below zero. The first acquire connects the
 * Google API client, and location updates are requested either from onConnected or at once if
 * already connected, always only while the app is in the foreground. Each fix goes to the event
 * bus through LocationUpdateListener. When the count returns to zero with the client connected or
 * updates pending, the listener is removed and the client disconnected. A connection failure is
 * posted as a LocationUnavailableEvent.
 */
package com.prividor.android.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import app.core.AccountManager;
import app.location.LocationHolder;
import app.location.LocationUnavailableEvent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Posts location updates to the event bus as LocationHolder events
 * while at least one client has acquired it.
 */
public class LocationTracker {

    /**
     * Shared by all instances: updates roughly every 5 s, no faster than every 2 s, at balanced
     * power accuracy.
     */
    private static final LocationRequest locationRequest;

    static {

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(2000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    private final LocationUpdateListener locationListener;
    private final GoogleApiClient apiClient;
    /**
     * Number of current service-0 acquirers; only the transition from 0 to 1 starts the
     * connect-or-request path.
     */
    private int activeCount;
    /**
     * Set when the first acquire happens in the background, so that release still runs the stop
     * path even if the client never connected.
     */
    private boolean updatesPending;

    public LocationTracker(Context context) {

        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(new ConnectionCallbacksListener())
                .addOnConnectionFailedListener(new ConnectionFailedListener());

        apiClient = apiClientBuilder.build();
        locationListener = new LocationUpdateListener();
    }

    private void startUpdatesIfNeeded() {

        // In the foreground with no acquirers left, the listener is removed.
        if ((0 == activeCount) && !AccountManager.isAppBackground()) {

            requestUpdatesDefault();
        }
    }

    /**
     * In the background the pending flag is cleared and the listener removed; in both cases the
     * client is disconnected.
     */
    private void stopUpdates() {

        if (AccountManager.isAppBackground()) {

            updatesPending = false;
            if (apiClient.isConnected()) {

                requestUpdatesDefault();
            }
        }
        apiClient.disconnect();
    }

    /**
     * Removes the listener from location updates.
     */
    private void requestUpdatesDefault() {

        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
    }

    public void acquire(int service) {

        // The short-circuit means the count is incremented only for service 0 with permissions
        // held; other services are ignored.
        if ((0 == service) &&
                AccountManager.getInstance().getPermissionManager().hasLocationAndStorage() &&
                (1 == ++activeCount)) {

            if (AccountManager.isAppBackground()) {

                updatesPending = true;
                // In the background resumeUpdates requests nothing; only the pending flag records
                // the acquisition.
                resumeUpdates();
            } else {

                if (!apiClient.isConnected()) {

                    // Updates are then requested from onConnected once the connection completes.
                    apiClient.connect();
                } else {

                    resumeUpdates();
                }
            }
        }
    }

    public void release(int service) {

        if (0 == service) {

            // The count is kept at zero or above, so a release without a matching acquire leaves
            // it unchanged.
            if (activeCount > 0) {

                --activeCount;
            }
            if ((0 == activeCount) &&
                    (apiClient.isConnected() || updatesPending)) {

                startUpdatesIfNeeded();
                // No other code touches the count between these checks, so disconnecting always
                // follows when it reached zero here.
                if (0 == activeCount) {

                    stopUpdates();
                }
            }
        }

    }

    private void requestUpdates() {

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
    }

    private void resumeUpdates() {

        if ((activeCount > 0) &&
                !AccountManager.isAppBackground()) {

            requestUpdates();
        }
    }

    private static class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            try {
                // Each fix is wrapped in a LocationHolder; a NullPointerException while posting
                // drops that fix.
                AccountManager.getInstance().getEventBus().post(new LocationHolder(location));

            } catch (NullPointerException e) {
            }
        }
    }

    private static class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

            try {
                // Failure is reported as a LocationUnavailableEvent; LocationFragment answers it by
                // moving the camera to the last known location.
                AccountManager.getInstance().getEventBus().post(new LocationUnavailableEvent());
            } catch (NullPointerException e) {
            }
        }
    }

    private class ConnectionCallbacksListener implements
            GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle connectionHint) {

            // If every acquirer released before the connection completed, resumeUpdates requests
            // nothing.
            resumeUpdates();
        }

        @Override
        public void onConnectionSuspended(int i) {

            // A suspended connection is reopened at once, whatever the current acquirer count.
            apiClient.connect();
        }
    }
}
