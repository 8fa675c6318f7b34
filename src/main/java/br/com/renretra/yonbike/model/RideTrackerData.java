/*
 * Prepares several rides for one map. The constructor builds a LatLngFilter per ride, keyed by the
 * ride's list index, and merges their bounds into one total. It then fixes the starting track
 * color. Each ride's color comes from the yon_colors array, starting at the initial color and
 * stepping one entry per ride index, wrapping around at the end.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;
import android.util.SparseArray;

import br.com.renretra.yonbike.R;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Arrays;
import java.util.List;

/**
 * Contain the rides and keeps a {@link br.com.renretra.yonbike.model.LatLngFilter} for all the rides.
 */
public class RideTrackerData {

    private final int initialTrackColor;
    private final int[] yonColors;
    private List<Ride> rides;
    private SparseArray<LatLngFilter> latLngFilters = new SparseArray<LatLngFilter>();
    private LatLngBounds totalBounds = null;

    /**
     * The color is chosen from the explicit argument, then the current user's Yon color, then the
     * yon_bike color resource. The filters are built first, so an empty rides list leaves
     * totalBounds null.
     */
    public RideTrackerData(Context context, List<Ride> rides, Integer initialTrackColor) {
        this.rides = rides;
        this.yonColors = context.getResources().getIntArray(R.array.yon_colors);
        filterPositionsAndBuildTotalBounds();
        if (initialTrackColor != null) {
            this.initialTrackColor = initialTrackColor.intValue();
        } else if (User.getCurrent() != null && User.getCurrent().getYon() != null) {
            this.initialTrackColor = User.getCurrent().getYon().getColor(context);
        } else {
            this.initialTrackColor = context.getResources().getColor(R.color.yon_bike);
        }
    }

    /**
     * Loop on the rides and filter them. Also joins their bounds into the bounds of them all.
     */
    private void filterPositionsAndBuildTotalBounds() {
        totalBounds = null;
        for (int trkIdx = 0; trkIdx < rides.size(); trkIdx++) {
            LatLngFilter filter = new LatLngFilter(rides.get(trkIdx));
            LatLngBounds trackBounds = filter.getBounds();
            latLngFilters.put(trkIdx, filter);
            // The first ride's bounds seed the total; each later one widens it by its northeast
            // and southwest corners, which together enclose its whole box.
            if (totalBounds != null) {
                trackBounds = totalBounds.including(trackBounds.northeast).including(trackBounds.southwest);
            }
            totalBounds = trackBounds;
        }
    }

    public int getColorForRideIndex(int trackNumber) {
        return getColorForRideIndex(yonColors, trackNumber, initialTrackColor);
    }

    public static int getColorForRideIndex(Context context, int trackNumber, int initialTrackColor) {
        int[] yonColors = context.getResources().getIntArray(R.array.yon_colors);
        return getColorForRideIndex(yonColors, trackNumber, initialTrackColor);
    }

    /**
     * Sorts the passed array in place, so any caller holding it sees the new order. Example with
     * four colors and an initial color at sorted index 2: ride index 3 gives 2 + 3 = 5, which
     * wraps to 1. An initial color not in the array starts from index 0.
     */
    public static int getColorForRideIndex(int[] yonColors, int rideNumberIdx, int initialTrackColor) {
        /* First assign the right color, then the ones after */
        Arrays.sort(yonColors);
        int yonColorsIdx = Arrays.binarySearch(yonColors, initialTrackColor);
        if (yonColorsIdx < 0) {
            yonColorsIdx = 0;
        }
        yonColorsIdx += rideNumberIdx;
        while (yonColorsIdx >= yonColors.length) {
            yonColorsIdx -= yonColors.length; /*Cycle over the colors */
        }
        return yonColors[yonColorsIdx];
    }

    public int getInitialTrackColor() {
        return this.initialTrackColor;
    }

    public List<Ride> getRides() {
        return rides;
    }

    public SparseArray<LatLngFilter> getLatLngFilters() {
        return latLngFilters;
    }

    public LatLngBounds getTotalBounds() {
        return totalBounds;
    }
}
