/*
 * Draws a recorded ride onto a GoogleMap, either as one colored polyline or as a tinted dot per
 * point. Both paths end by calling addPositionMarkersToMap, so the points listed in the filter's
 * marker map get their own drawable icons. The dot path builds one BitmapDescriptor by tinting the
 * map_marker_stop drawable and rendering it into a bitmap, and every dot marker shares it. The
 * LatLngFilter supplies the ordered positions and a map from position index to drawable id. The
 * two must agree, since each marker key is used as an index into the position list.
 */
package br.com.renretra.yonbike.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.LatLngFilter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapPlotHelper {

    /**
     * Points are joined in list order, so the line follows the positions as the filter orders
     * them.
     */
    public static void drawRidePolyline(GoogleMap googleMap, LatLngFilter latLngFilter, int lineColor) {
        PolylineOptions rectOptions = new PolylineOptions()
                .addAll(latLngFilter.getLatLngs())
                .color(lineColor);

        googleMap.addPolyline(rectOptions);

        addPositionMarkersToMap(googleMap, latLngFilter);
    }

    public static void drawRidePoints(Context context, GoogleMap googleMap, LatLngFilter latLngFilter, int color) {
        BitmapDescriptor markerBitmapDescriptor = null;

        // Built once before the loop and reused for every dot, instead of rendering a bitmap per
        // point.
        markerBitmapDescriptor = buildPointBitmapDescriptor(context, color);

        for (int latLngIndex = 0; latLngIndex < latLngFilter.getLatLngs().size(); latLngIndex++) {
            // Indexes with an entry in the marker map are skipped here, because
            // addPositionMarkersToMap draws them with their own icon below; with five points and
            // entries at 0 and 4, only indexes 1 to 3 get dots.
            if (latLngFilter.getLatLngsIndexesWithMarkers().get(latLngIndex) == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLngFilter.getLatLngs().get(latLngIndex))
                        .icon(markerBitmapDescriptor);
                googleMap.addMarker(markerOptions);
            }
        }

        addPositionMarkersToMap(googleMap, latLngFilter);
    }

    private static BitmapDescriptor buildPointBitmapDescriptor(Context context, int color) {
        Drawable markerDrawable = ContextCompat.getDrawable(context, R.drawable.map_marker_stop);
        // SRC_ATOP paints the color only where the drawable already has pixels, so the marker
        // keeps its shape and transparency.
        markerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        return buildBitmapDescriptorFromDrawable(markerDrawable);
    }

    public static BitmapDescriptor buildBitmapDescriptorFromDrawable(Drawable drawable) {
        // Bitmap.createBitmap rejects non-positive sizes, so the drawable needs a real intrinsic
        // width and height.
        Bitmap mutableBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // Without bounds a drawable draws into an empty rectangle; setting them to the full bitmap
        // size makes it fill the canvas.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(mutableBitmap);
    }

    public static void addPositionMarkersToMap(GoogleMap googleMap, LatLngFilter latLngFilter) {
        for (int i = 0; i < latLngFilter.getLatLngsIndexesWithMarkers().size(); i++) {
            // keyAt walks the stored keys by position i, giving the ride index whose LatLng and
            // drawable id are looked up next.
            int latLngIndex = latLngFilter.getLatLngsIndexesWithMarkers().keyAt(i);
            LatLng latLng = latLngFilter.getLatLngs().get(latLngIndex);
            int markerDrawableId = latLngFilter.getLatLngsIndexesWithMarkers().get(latLngIndex);

            addPositionMarkerToMap(googleMap, latLng, markerDrawableId);
        }
    }

    public static void addPositionMarkerToMap(GoogleMap googleMap, LatLng latLng, int markerDrawableId) {
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(markerDrawableId);
        // An anchor of 0.5,0.5 centers the icon on the position instead of using the default
        // bottom-center anchor.
        googleMap.addMarker(
                new MarkerOptions()
                        .position(latLng)
                        .icon(markerIcon)
                        .anchor(0.5f, 0.5f));
    }

}
