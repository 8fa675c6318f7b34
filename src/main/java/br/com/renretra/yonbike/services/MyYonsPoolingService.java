/*
 * Periodically fetches the user's list of yons and, for each yon that reported a location without
 * an accurate one, asks a geolocation service for a cell-tower based position. requestUpdate
 * starts a cycle, and checkYonsLocations sends the tower lookups, tracking them in
 * pendingTowerLocationCallbacks. publishResults runs once that list drains, posting one YonUpdate
 * per yon and scheduling the next cycle. Each network call gets up to three attempts, and each
 * cycle aims to start three seconds after the previous one started.
 */
package br.com.renretra.yonbike.services;

import android.os.SystemClock;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.api.GeolocationRequestBody;
import br.com.renretra.yonbike.model.GeolocationResponse;
import br.com.renretra.yonbike.model.Yon;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyYonsPoolingService extends PoolingService<YonUpdate, Void> {

    private static final int TIME_BETWEEN_UPDATES_MILLIS = 3000; //3 seconds
    private static final int MAX_REQUEST_ATTEMPTS = 3;

    /**
     * Latest list from the server; publishResults iterates it, so it is set before any tower
     * lookup can complete.
     */
    private ArrayList<Yon> yons;
    /**
     * Tower lookup result per yon for the current cycle; a null value or a missing entry becomes a
     * null towerLocation in the posted YonUpdate.
     */
    private HashMap<Yon, GeolocationResponse> yonGeolocationResponseMap = new HashMap<>();
    /**
     * Callbacks of lookups still in flight; the cycle publishes when this empties. Removal matches
     * by identity, since each entry is its own anonymous object.
     */
    private ArrayList<Callback> pendingTowerLocationCallbacks = new ArrayList<>();

    private long updateStartTime;

    @Override
    protected void requestUpdate(Void... params) {
        // Taken before the request so the three-second spacing includes network time: a cycle that
        // takes 1200 ms waits only 1800 ms more.
        updateStartTime = SystemClock.uptimeMillis();
        requestMyYons(MAX_REQUEST_ATTEMPTS);
    }

    private void requestMyYons(final int attemptsLeft) {
        if (attemptsLeft > 0) {
            YonBikeApplication.getClient().myYons(new Callback<ArrayList<Yon>>() {
                public void success(ArrayList<Yon> yons, Response response) {
                    checkYonsLocations(yons);
                }

                public void failure(RetrofitError error) {
                    // Retries at once; with MAX_REQUEST_ATTEMPTS of 3 the list is requested at
                    // most three times.
                    requestMyYons(attemptsLeft - 1);
                }
            });
        } else {
            // All attempts failed, so nothing is posted this cycle, but polling still continues.
            scheduleNextUpdate();
        }
    }

    private void checkYonsLocations(ArrayList<Yon> yons) {
        this.yons = yons;
        // Clears the previous cycle's results and callbacks so they don't leak into this one.
        yonGeolocationResponseMap.clear();
        pendingTowerLocationCallbacks.clear();

        for (final Yon yon : this.yons) {
            if (yon.sentLocation() && !yon.hasAccurateLocation())
                requestTowerLocationForYon(yon, MAX_REQUEST_ATTEMPTS);
        }

        // No yon needed a tower lookup, so publish now; otherwise the last completing lookup
        // publishes.
        if (pendingTowerLocationCallbacks.isEmpty())
            publishResults();
    }

    private void requestTowerLocationForYon(final Yon yon, final int attemptsLeft) {
        if (attemptsLeft > 0) {
            final Callback<GeolocationResponse> callback = new Callback<GeolocationResponse>() {
                public void success(GeolocationResponse geolocationResponse, Response response) {
                    // attemptsLeft - 1 is what remains for a retry: 3, then 2, then 1, then 0
                    // gives three requests in total.
                    onTowerLocationRequestCompleted(yon, this, geolocationResponse, attemptsLeft - 1);
                }

                public void failure(RetrofitError error) {
                    onTowerLocationRequestCompleted(yon, this, null, attemptsLeft - 1);
                }
            };

            // Registered before the request is sent, so the pending list can't be empty while this
            // lookup is outstanding.
            pendingTowerLocationCallbacks.add(callback);
            YonBikeApplication.getMapsClient().getGSMLocation(getString(R.string.api_key_server), new GeolocationRequestBody(yon), callback);
        }
    }

    /**
     * Synchronized because it changes the map and pending list shared by all lookups of the cycle.
     */
    private synchronized void onTowerLocationRequestCompleted(Yon yon, Callback callback, GeolocationResponse geolocationResponse, int attemptsLeft) {
        pendingTowerLocationCallbacks.remove(callback);
        // Stored even when null, so a yon whose every attempt failed still ends with no tower
        // location.
        yonGeolocationResponseMap.put(yon, geolocationResponse);

        // On a retry the publish branch is skipped; the new callback added by
        // requestTowerLocationForYon keeps the cycle open until it completes.
        if (geolocationResponse == null && attemptsLeft > 0)
            requestTowerLocationForYon(yon, attemptsLeft);
        else if (pendingTowerLocationCallbacks.isEmpty())
            publishResults();
    }

    private void publishResults() {
        ArrayList<YonUpdate> updates = new ArrayList<>(yons.size());

        for (Yon yon : yons)
            updates.add(new YonUpdate(yon, yonGeolocationResponseMap.get(yon)));

        postUpdate(updates.toArray(new YonUpdate[updates.size()]));
        scheduleNextUpdate();
    }

    private void scheduleNextUpdate() {
        // Negative when the cycle took longer than three seconds; the base class then starts the
        // next one immediately.
        long timeUntilNextUpdate = (updateStartTime + TIME_BETWEEN_UPDATES_MILLIS) - SystemClock.uptimeMillis();
        scheduleNextUpdateIfPossible(timeUntilNextUpdate);
    }
}
