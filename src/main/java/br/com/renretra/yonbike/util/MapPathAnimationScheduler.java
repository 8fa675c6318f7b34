/*
 * Animates a path point by point, at a pace scaled to the ride's length, and reports each step to
 * a subclass. start publishes the first point, then each step is posted with a delay on a Handler
 * bound to the constructing thread. A step either reaches the next real point, when it is within
 * drawDistance, or moves to an interpolated point drawDistance meters closer. The delay is the
 * distance covered times durationFactor. onProgress always receives one shared list that gains a
 * slot per real point, and onComplete runs after the last point unless cancel was called.
 */
package br.com.renretra.yonbike.util;

import android.os.Handler;
import android.os.SystemClock;

import br.com.renretra.yonbike.fragments.BaseMapFragment;
import br.com.renretra.yonbike.model.LatLngFilter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public abstract class MapPathAnimationScheduler {

    /**
     * Ride lengths are clamped to this range before interpolating, so shorter or longer rides
     * animate like the nearest bound.
     */
    private static final float MIN_RIDE_LENGTH_METERS = 200.0f;
    private static final float MAX_RIDE_LENGTH_METERS = 10000.0f;

    private static final float MAX_RIDE_LENGTH_DRAW_DISTANCE = 50.0f;
    private static final float MIN_RIDE_LENGTH_DRAW_DISTANCE = 4.0f;

    /**
     * Milliseconds of animation per meter: a 200 m ride runs at 6 ms per meter, about 1.2 s in
     * all, and a 10 km ride at 1 ms per meter, about 10 s.
     */
    private static final float MAX_RIDE_LENGTH_DURATION_FACTOR = 1.0f;
    private static final float MIN_RIDE_LENGTH_DURATION_FACTOR = 6.0f;

    /**
     * Slope and intercept of the line through (200 m, 6) and (10000 m, 1): -5/9800 and about
     * 6.102, so a 5100 m ride gets 3.5.
     */
    private static final float DURATION_FACTOR_PARAMETER1 =
        (MAX_RIDE_LENGTH_DURATION_FACTOR - MIN_RIDE_LENGTH_DURATION_FACTOR) /
            (MAX_RIDE_LENGTH_METERS - MIN_RIDE_LENGTH_METERS);

    private static final float DURATION_FACTOR_PARAMETER2 =
        MIN_RIDE_LENGTH_DURATION_FACTOR - DURATION_FACTOR_PARAMETER1 *
            MIN_RIDE_LENGTH_METERS;

    /**
     * The same kind of line for step length, through (200 m, 4 m) and (10000 m, 50 m): slope
     * 46/9800, intercept about 3.061, so a 5100 m ride steps 27 m at a time.
     */
    private static final float DRAW_DISTANCE_PARAMETER1 =
        (MAX_RIDE_LENGTH_DRAW_DISTANCE - MIN_RIDE_LENGTH_DRAW_DISTANCE) /
            (MAX_RIDE_LENGTH_METERS - MIN_RIDE_LENGTH_METERS);

    private static final float DRAW_DISTANCE_PARAMETER2 =
        MIN_RIDE_LENGTH_DRAW_DISTANCE - DRAW_DISTANCE_PARAMETER1 *
            MIN_RIDE_LENGTH_METERS;

    private final Handler handler;
    private final ArrayList<LatLng> polylineLatLngs;
    private final LatLngFilter latLngFilter;

    private boolean cancelled;
    /**
     * Meters from lastLatLng to nextLatLng, reduced as interpolated points are emitted.
     */
    private float remainingDistanceToNextPoint;
    private long lastDrawTime;
    private LatLng lastLatLng;
    private LatLng nextLatLng;
    /**
     * Index of the real point being approached, and also the polyline slot that interpolated steps
     * overwrite.
     */
    private int nextLatLngToDrawIndex;
    private final float durationFactor;
    private final float drawDistance;

    public MapPathAnimationScheduler(LatLngFilter latLngFilter) {
        this.latLngFilter = latLngFilter;
        polylineLatLngs = new ArrayList<>(latLngFilter.getLatLngs().size());
        durationFactor = calculateDurationFactor(latLngFilter.getCalculatedDistance());
        drawDistance = calculateDrawDistance(latLngFilter.getCalculatedDistance());
        handler = new Handler();
    }

    public void start() {
        initAttributesAnsPostInitialUpdate();
        scheduleNextUpdate();
    }

    private void initAttributesAnsPostInitialUpdate() {
        // The path must hold at least one point, since index 0 is read unconditionally.
        lastLatLng = latLngFilter.getLatLngs().get(0);
        // A path of one point has that point as its next one, so it is drawn and completes.
        nextLatLng = latLngFilter.getLatLngs().get(Math.min(1, latLngFilter.getLatLngs().size() - 1));

        // post the initial map status (pins, first points)
        publishProgress(lastLatLng, 0, true);

        updateLastDrawTime();
        updateDistanceToNextPoint();

        nextLatLngToDrawIndex = 1;
    }

    private void scheduleNextUpdate() {
        // A short remaining gap is covered in one step to the real point; a longer one is split.
        if (remainingDistanceToNextPoint <= drawDistance) {
            updateNextLatLngAndScheduleUpdate();
        } else {
            calculateMidpointToNextLatLngAndScheduleUpdate();
        }
    }

    private void updateNextLatLngAndScheduleUpdate() {
        schedule(new Cancellable() {
            @Override
            public void execute() {
                lastLatLng = nextLatLng;
                // Writing the real point, with its marker, into the slot that interpolated steps
                // kept overwriting fixes that vertex of the polyline.
                publishProgress(lastLatLng, nextLatLngToDrawIndex, true);
                updateLastDrawTime();

                nextLatLngToDrawIndex++;

                // Moves on to the following point, or finishes after the last one.
                if (nextLatLngToDrawIndex < latLngFilter.getLatLngs().size()) {
                    nextLatLng = latLngFilter.getLatLngs().get(nextLatLngToDrawIndex);
                    updateDistanceToNextPoint();
                    scheduleNextUpdate();
                } else {
                    onComplete();
                }
            }
        }, getTimeToWaitToDrawNextPosition(remainingDistanceToNextPoint));
    }

    private void calculateMidpointToNextLatLngAndScheduleUpdate() {
        // Moves drawDistance meters along the straight lat/lng line: with 100 m remaining and a 27
        // m step it goes 27% of the way. The distance actually covered is then measured and
        // subtracted, so the remaining gap matches the points drawn.
        float pencentage = drawDistance / remainingDistanceToNextPoint;
        double lat = lastLatLng.latitude + (pencentage * (nextLatLng.latitude - lastLatLng.latitude));
        double lng = lastLatLng.longitude + (pencentage * (nextLatLng.longitude - lastLatLng.longitude));

        LatLng latLng = new LatLng(lat, lng);

        float distance = BaseMapFragment.calculateDistanceBetween(lastLatLng, latLng);
        remainingDistanceToNextPoint -= distance;
        lastLatLng = latLng;

        // State has already advanced at scheduling time; the delayed step only publishes the point
        // and decides the next step.
        schedule(new Cancellable() {
            @Override
            public void execute() {
                publishProgress(lastLatLng, nextLatLngToDrawIndex, false);
                updateLastDrawTime();
                scheduleNextUpdate();
            }
        }, getTimeToWaitToDrawNextPosition(distance));
    }

    private void schedule(Runnable runnable, long timeToWait) {
        handler.postDelayed(runnable, timeToWait);
    }

    private void updateLastDrawTime() {
        lastDrawTime = SystemClock.uptimeMillis();
    }

    private void updateDistanceToNextPoint() {
        remainingDistanceToNextPoint = BaseMapFragment.
                calculateDistanceBetween(lastLatLng, nextLatLng);
    }

    private void publishProgress(LatLng latLng, int latLngIndex, boolean includeMarker) {

        // The index is never beyond the list size, so add appends exactly at latLngIndex, and a
        // smaller index overwrites the moving tip.
        if (latLngIndex >= polylineLatLngs.size()) {
            polylineLatLngs.add(latLng);
        } else {
            polylineLatLngs.set(latLngIndex, latLng);
        }

        int markerDrawableId = includeMarker ? latLngFilter
            .getLatLngMarkerDrawableId(latLngIndex) : 0;
        // The same list instance goes into every update and keeps changing after onProgress
        // returns.
        onProgress(new RideDrawerTaskUpdate(polylineLatLngs, latLng, markerDrawableId));
    }

    private long getTimeToWaitToDrawNextPosition(float distanceToNextLatLng) {
        long nextLatLngDrawTimeInterval = (long) (distanceToNextLatLng * durationFactor);
        // Counts from the previous draw rather than from now, so time spent in callbacks is
        // absorbed: 27 m at 3.5 ms per meter is due 94 ms after the last draw. A late step gives a
        // negative delay, which Handler runs without waiting.
        return lastDrawTime + nextLatLngDrawTimeInterval - SystemClock.uptimeMillis();
    }

    private float calculateDrawDistance(float rideDistance) {
        return (getIdealRideDistance(rideDistance) * DRAW_DISTANCE_PARAMETER1) +
            DRAW_DISTANCE_PARAMETER2;
    }

    private float calculateDurationFactor(float rideDistance) {
        return (getIdealRideDistance(rideDistance) * DURATION_FACTOR_PARAMETER1) +
            DURATION_FACTOR_PARAMETER2;
    }

    private float getIdealRideDistance(float rideDistance) {
        if (rideDistance < MIN_RIDE_LENGTH_METERS) {
            rideDistance = MIN_RIDE_LENGTH_METERS;
        } else if (rideDistance > MAX_RIDE_LENGTH_METERS) {
            rideDistance = MAX_RIDE_LENGTH_METERS;
        }
        return rideDistance;
    }

    public void cancel() {
        // Only sets a flag; queued steps stay posted but do nothing when they run.
        cancelled = true;
    }

    protected abstract void onProgress(RideDrawerTaskUpdate update);

    protected abstract void onComplete();

    public class RideDrawerTaskUpdate {
        public final ArrayList<LatLng> polylineLatLngs;
        public final LatLng currentLatLng;
        public final int rideMarkerDrawableId;

        public RideDrawerTaskUpdate(ArrayList<LatLng> polylineLatLngs,
                                    LatLng currentLatLng, int rideMarkerDrawableId) {
            this.polylineLatLngs = polylineLatLngs;
            this.currentLatLng = currentLatLng;
            this.rideMarkerDrawableId = rideMarkerDrawableId;
        }

    }

    /**
     * Every scheduled step passes through this check, so nothing runs after cancel.
     */
    private abstract class Cancellable implements Runnable {
        @Override
        public void run() {
            if (!cancelled) {
                execute();
            }
        }

        public abstract void execute();

    }
}
