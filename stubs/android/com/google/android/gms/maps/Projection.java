// Stand-in for Google Play services Maps: converts between screen pixels and LatLng with Web
// Mercator and 256 px tiles, for the camera and view size it was made with.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only the camera's target and zoom are used here, and its tilt and bearing are ignored, unlike
 * the Maps library, whose Projection maps points for a rotated or tilted camera.
 */
public final class Projection {

    static final double TILE_SIZE = 256.0;

    private final CameraPosition camera;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /** The camera target is drawn at the centre of the view minus the map paddings. */
    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
               int paddingRight, int paddingBottom) {
        this.camera = camera;
        this.worldSize = worldSize(camera.zoom);
        this.left = paddingLeft;
        this.top = paddingTop;
        this.right = width - paddingRight;
        this.bottom = height - paddingBottom;
        this.centerX = (left + right) / 2.0;
        this.centerY = (top + bottom) / 2.0;
    }

    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    /** x in [0, 1) from west to east. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y in [0, 1] from north to south. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * worldSize;
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize;
        return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    private LatLng fromScreen(double x, double y) {
        double mx = mercatorX(camera.target.longitude) + (x - centerX) / worldSize;
        double my = mercatorY(camera.target.latitude) + (y - centerY) / worldSize;
        my = Math.max(0.0, Math.min(1.0, my));
        return new LatLng(latitudeOf(my), mx * 360.0 - 180.0);
    }

    /** The area inside the map paddings. */
    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreen(left, top);
        LatLng southEast = fromScreen(right, bottom);
        double west = northWest.longitude;
        double east = southEast.longitude;
        if (right - left >= worldSize) {
            west = -180.0;
            east = 179.999999;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, west),
                new LatLng(northWest.latitude, east)));
    }
}
