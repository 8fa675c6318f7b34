/*
 * Adds play and stop menu actions that replay the ride tracks on the map one ride after another.
 * Play clears the map and starts an AnimationPlotter for ride 0. Each plotter's callback starts
 * the next ride, and after the last ride it ends the replay and animates the camera over all
 * tracks. A non-null currentAnimationPlotter marks the animating state and decides which of the
 * two menu items is visible. Stopping or pausing cancels the plotter and redraws the static
 * tracks.
 */
package br.com.renretra.yonbike.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.LatLngFilter;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.util.AnimationPlotter;

import java.util.List;

public abstract class BaseRideAnimatorFragment extends BaseRideTrackerFragment {

    private Menu menu;
    private AnimationPlotter currentAnimationPlotter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept so that item visibility can be updated later, when rides change or a
        // replay starts or ends.
        this.menu = menu;
        inflater.inflate(R.menu.ride_animator, menu);
        updateMenuOptionsVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_animate_play:
                // Guards against an empty ride list, since animateTrack(0) would index past the
                // end.
                if (getRideTrackerData().getLatLngFilters().size() > 0) {
                    startTracksAnimations();
                }
                break;
            case R.id.action_animate_stop:
                stopAnimationAndRedraw();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        // Pausing ends a running replay and redraws the full tracks.
        if (isAnimating()) {
            stopAnimationAndRedraw();
        }
        super.onPause();
    }

    @Override
    public void setRidesAndRedrawTracks(CameraOperation cameraUpdate, Integer initialTrackColor, List<Ride> rides) {
        super.setRidesAndRedrawTracks(cameraUpdate, initialTrackColor, rides);
        // menu stays null until onCreateOptionsMenu runs; rides set before then get their
        // visibility applied when the menu is created.
        if (menu != null) {
            updateMenuOptionsVisibility();
        }
    }

    private void updateMenuOptionsVisibility() {
        // With no fitness-mode ride both items are hidden; otherwise exactly one of play or stop
        // is shown.
        setMenuOptionVisibility(R.id.action_animate_play, !isAnimating() && hasFitnessTrack());
        setMenuOptionVisibility(R.id.action_animate_stop, isAnimating() && hasFitnessTrack());
    }

    private boolean hasFitnessTrack() {
        // rideTrackerData is null until setRidesAndRedrawTracks is first called.
        if (getRideTrackerData() != null) {
            for (Ride ride : getRideTrackerData().getRides()) {
                if (ride.isFitnessMode()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setMenuOptionVisibility(int optionId, boolean visible) {
        MenuItem item = menu.findItem(optionId);

        if (item != null) {
            item.setVisible(visible);
        }
    }


    // start

    public void startTracksAnimations() {
        getMap().clear();
        animateTrack(0);
        updateMenuOptionsVisibility();
    }

    private void animateTrack(int rideIndex) {
        final LatLngFilter latLngFilter = getRideTrackerData().getLatLngFilters().get(rideIndex);
        final int lineColor = getRideTrackerData().getColorForRideIndex(rideIndex);
        final boolean fitnessMode = getRideTrackerData().getRides().get(rideIndex).isFitnessMode();
        // Each callback holds the index of the ride to draw next. With three rides, ride 0's
        // callback holds 1 and ride 2's holds 3, which equals the size and ends the replay.
        currentAnimationPlotter = new AnimationPlotter(getMap(), latLngFilter, lineColor, fitnessMode, new RideAnimationPlotterCallback(rideIndex + 1));
        currentAnimationPlotter.start(getActivity());
    }


    // stop

    private void stopAnimationAndRedraw() {
        finishAnimation();
        getMap().clear();
        // NONE redraws the tracks but leaves the camera where it is.
        drawTracks(CameraOperation.NONE);
    }


    // finish

    private void finishAnimation() {
        // currentAnimationPlotter must be non-null here. The stop item is only visible while
        // animating, and onPause checks isAnimating first.
        currentAnimationPlotter.cancel();
        currentAnimationPlotter = null;
        // Runs after the field is nulled, so isAnimating is already false and play shows again.
        updateMenuOptionsVisibility();
    }

    private boolean isAnimating() {
        return currentAnimationPlotter != null;
    }

    /**
     * Chamado ao fim da animação de um ride; anima o próximo ou encerra a animação.
     */
    private class RideAnimationPlotterCallback implements AnimationPlotter.AnimationPlotterCallback {
        private final int nextRideIndex;

        private RideAnimationPlotterCallback(int nextRideIndex) {
            this.nextRideIndex = nextRideIndex;
        }

        @Override
        public void onAnimationCompleted() {
            if (nextRideIndex >= getRideTrackerData().getLatLngFilters().size()) {
                finishAnimation();
                animateCameraToTracks();
            } else {
                animateTrack(nextRideIndex);
            }
        }
    }

}
