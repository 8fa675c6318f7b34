/*
 * Polls a single yon, adds a cell-tower position when it reported a location without an accurate
 * one, and tracks whether it is moving from its recent accurate positions. Each cycle fetches the
 * yon, optionally looks up the tower position, posts one YonUpdate, then records the location and
 * schedules the next cycle. The yon supplies the interval, which depends on whether it is moving.
 * The position pool and movement detection time travel between cycles inside a YonPoolingParam, so
 * a caller can seed them through startPooling. Every network call gets up to three attempts.
 */
package br.com.renretra.yonbike.services;

import android.os.SystemClock;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.YonBikeApplication;
import br.com.renretra.yonbike.api.GeolocationRequestBody;
import br.com.renretra.yonbike.model.GeolocationResponse;
import br.com.renretra.yonbike.model.Yon;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class YonPoolingService extends PoolingService<YonPoolingService.YonUpdate, YonPoolingService.YonPoolingParam> {

    private static final int MAX_REQUEST_ATTEMPTS = 3;
    private static final int LAT_LNG_POOL_SIZE = 10;

    public static class YonUpdate extends br.com.renretra.yonbike.services.YonUpdate {

        public final boolean yonIsMoving;
        /**
         * Refers to the service's own pool list, which later cycles keep changing.
         */
        public final ArrayList<LatLng> liveYonLatLngPool;
        public final long liveYonMovementDetectionTime;
        /**
         * Interval the yon gives for the moving state reported in this same update.
         */
        public final long currentPoolingInterval;

        YonUpdate(Yon yon, GeolocationResponse geolocationResponse, boolean yonIsMoving, ArrayList<LatLng> liveYonLatLngPool, long liveYonMovementDetectionTime, long currentPoolingInterval) {
            super(yon, geolocationResponse);
            this.yonIsMoving = yonIsMoving;
            this.liveYonLatLngPool = liveYonLatLngPool;
            this.liveYonMovementDetectionTime = liveYonMovementDetectionTime;
            this.currentPoolingInterval = currentPoolingInterval;
        }
    }

    public static class YonPoolingParam {

        public final Yon yon;
        /**
         * Null is accepted and replaced with an empty list in requestUpdate.
         */
        public final ArrayList<LatLng> liveLatLngPool;
        public final long movementDetectionTime;

        public YonPoolingParam(Yon yon, ArrayList<LatLng> liveLatLngPool, long movementDetectionTime) {
            this.yon = yon;
            this.liveLatLngPool = liveLatLngPool;
            this.movementDetectionTime = movementDetectionTime;
        }
    }

    private long updateStartTime;
    private ArrayList<LatLng> liveLatLngPool;
    private long movementDetectionTime;

    @Override
    protected void requestUpdate(YonPoolingParam... params) {
        updateStartTime = SystemClock.uptimeMillis();
        // Only the first parameter is read, so at least one must be passed.
        YonPoolingParam param = params[0];

        liveLatLngPool = param.liveLatLngPool == null ? new ArrayList<LatLng>() : param.liveLatLngPool;
        // Non-positive values become 0, which yonIsMoving treats as stationary.
        movementDetectionTime = param.movementDetectionTime > 0 ? param.movementDetectionTime : 0l;
        requestYonUpdate(param.yon, MAX_REQUEST_ATTEMPTS);
    }

    private void requestYonUpdate(final Yon lastKnownYon, final int attemptsLeft) {
        if (attemptsLeft > 0) {
            YonBikeApplication.getClient().getYon(lastKnownYon.id, new Callback<Yon>() {
                public void success(Yon yon, Response response) {
                    checkYonLocation(yon);
                }

                public void failure(RetrofitError error) {
                    // Retries with the last known yon, so the same id is requested again.
                    requestYonUpdate(lastKnownYon, attemptsLeft - 1);
                }
            });
        } else {
            // After three failures the last known yon schedules the next cycle, so its location is
            // added to the pool again.
            scheduleNextUpdate(lastKnownYon);
        }
    }

    private void checkYonLocation(Yon yon) {
        // Only a yon that sent a location without an accurate one needs a tower lookup; the rest
        // publish with a null tower location.
        if (yon.sentLocation() && !yon.hasAccurateLocation())
            requestTowerLocationForYon(yon, MAX_REQUEST_ATTEMPTS);
        else
            publishResults(yon, null);
    }

    private void requestTowerLocationForYon(final Yon yon, final int attemptsLeft) {
        if (attemptsLeft > 0) {
            YonBikeApplication.getMapsClient().getGSMLocation(getString(R.string.api_key_server), new GeolocationRequestBody(yon), new Callback<GeolocationResponse>() {
                public void success(GeolocationResponse geolocationResponse, Response response) {
                    publishResults(yon, geolocationResponse);
                }

                public void failure(RetrofitError error) {
                    requestTowerLocationForYon(yon, attemptsLeft - 1);
                }
            });
        } else {
            // All attempts failed, but the yon is still published, just without a tower location.
            publishResults(yon, null);
        }
    }

    private void publishResults(Yon yon, GeolocationResponse geolocationResponse) {
        // Moving state and interval are read before this cycle's location enters the pool, so they
        // reflect earlier cycles.
        postUpdate(new YonUpdate(yon, geolocationResponse, yonIsMoving(), liveLatLngPool, movementDetectionTime, yon.getPoolingIntervalMillis(yonIsMoving())));
        scheduleNextUpdate(yon);
    }

    private void scheduleNextUpdate(Yon yon) {
        // Only accurate positions of yons whose type shows live data feed the pool.
        if (yon.type.shouldDisplayLiveData() && yon.hasAccurateLocation())
            compareAndAddToLastLocations(yon.getLatLng());

        // Counted from the cycle start: with a start at 5000 ms, an interval of 10000 ms and now
        // at 7000 ms, the delay is 8000 ms.
        long timeUntilNextUpdate = (updateStartTime + yon.getPoolingIntervalMillis(yonIsMoving())) - SystemClock.uptimeMillis();
        scheduleNextUpdateIfPossible(timeUntilNextUpdate, new YonPoolingParam(yon, liveLatLngPool, movementDetectionTime));
    }

    public void compareAndAddToLastLocations(LatLng latLng) {
        // An empty pool has nothing to compare against, so the first position never changes the
        // moving state.
        if (!liveLatLngPool.isEmpty()) compareLocationToPool(latLng);

        liveLatLngPool.add(latLng);

        // Keeps a rolling window: adding an eleventh entry drops the oldest, leaving ten.
        if (liveLatLngPool.size() > LAT_LNG_POOL_SIZE) {
            liveLatLngPool.remove(0);
        }
    }

    private void compareLocationToPool(LatLng latLng) {
        // While stationary, any change from the latest stored position starts movement.
        if (!yonIsMoving()) {
            LatLng lastLatLngUpdate = liveLatLngPool.get(liveLatLngPool.size() - 1);
            updateMovementDetectionTime(!latLng.equals(lastLatLngUpdate));
        } else if (liveLatLngPool.size() >= LAT_LNG_POOL_SIZE) {
            boolean differentLatLngsFound = false;

            for (LatLng previousLatLng : liveLatLngPool) {
                if (!previousLatLng.equals(latLng)) {
                    differentLatLngsFound = true;
                    break;
                }
            }

            updateMovementDetectionTime(differentLatLngsFound);
        }
    }

    private void updateMovementDetectionTime(boolean movementDetected) {
        // The first detection time is kept across cycles. Zero means stationary. Times come from
        // SystemClock.elapsedRealtime, the clock the tracker's timer (a Chronometer) counts from.
        if (movementDetected)
            movementDetectionTime = movementDetectionTime > 0 ? movementDetectionTime : SystemClock.elapsedRealtime();
        else
            movementDetectionTime = 0;
    }

    public boolean yonIsMoving() {
        return movementDetectionTime > 0;
    }
}
