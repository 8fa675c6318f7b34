// Stand-in for Google Play services Maps: keeps what is drawn (markers, circles, polylines), the
// camera, map type, paddings and listeners; no tiles are rendered. Camera moves take effect at
// once; the camera change listener and animation callbacks are called on the main looper, as the
// real map does after a frame. Taps on the map view reach the marker and map click listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapHost;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Touch size of a marker whose icon size is unknown (resource icons), in dp. */
    private static final int MARKER_TOUCH_SIZE_DP = 48;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapFrame view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Host host = new Host();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private CancelableCallback runningAnimation;
    private boolean cameraChangePosted;

    GoogleMap(MapFrame view) {
        this.view = view;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // Drawing

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(host, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(host, options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(host, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Stand-in only. */
    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    /** Stand-in only. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(this);
        cancelRunningAnimation();
        setCamera(position);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera is at its end position at once; the callback's onFinish follows on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        CameraPosition position = update.apply(this);
        cancelRunningAnimation();
        setCamera(position);
        if (callback != null) {
            runningAnimation = callback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (runningAnimation == callback) {
                        runningAnimation = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    private void cancelRunningAnimation() {
        if (runningAnimation != null) {
            CancelableCallback callback = runningAnimation;
            runningAnimation = null;
            callback.onCancel();
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        postCameraChange();
    }

    /** One notification per main looper turn, with the camera as it is then. */
    private void postCameraChange() {
        if (cameraChangePosted) {
            return;
        }
        cameraChangePosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePosted = false;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /** Called by the view on its first layout with a size, as the real map reports its first camera. */
    void onLaidOut() {
        postCameraChange();
    }

    public Projection getProjection() {
        return new Projection(camera, getViewWidth(), getViewHeight(), paddingLeft, paddingTop,
                paddingRight, paddingBottom);
    }

    int getViewWidth() {
        return view.getWidth();
    }

    int getViewHeight() {
        return view.getHeight();
    }

    // Settings

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    int getPaddingLeft() {
        return paddingLeft;
    }

    int getPaddingTop() {
        return paddingTop;
    }

    int getPaddingRight() {
        return paddingRight;
    }

    int getPaddingBottom() {
        return paddingBottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The newest last known location of the device's location providers, or null when the
     * my-location layer is off, no provider has a fix or location access is not allowed.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager =
                (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    // Listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Taps and info windows

    /**
     * A tap on a marker goes to the marker click listener; when there is none or it returns false,
     * the marker's info window opens and the camera moves to the marker. A tap elsewhere closes
     * the info window and goes to the map click listener.
     */
    void onTap(float x, float y) {
        Marker tapped = findMarkerAt(x, y);
        if (tapped != null) {
            if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(tapped)) {
                return;
            }
            tapped.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(tapped.getPosition()));
            return;
        }
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    private Marker findMarkerAt(float x, float y) {
        Projection projection = getProjection();
        int defaultSize = Math.round(MARKER_TOUCH_SIZE_DP * view.getResources().getDisplayMetrics().density);
        // The last added marker is drawn on top, so it is hit first.
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            int width = defaultSize;
            int height = defaultSize;
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                width = marker.getIcon().getBitmap().getWidth();
                height = marker.getIcon().getBitmap().getHeight();
            }
            Point anchor = projection.toScreenLocation(marker.getPosition());
            float left = anchor.x - marker.getAnchorU() * width;
            float top = anchor.y - marker.getAnchorV() * height;
            if (x >= left && x <= left + width && y >= top && y <= top + height) {
                return marker;
            }
        }
        return null;
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // Markers here have no title, so without a view from the adapter there is no window.
        if (window == null) {
            return;
        }
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        Point anchor = getProjection().toScreenLocation(marker.getPosition());
        window.setTranslationX(anchor.x);
        window.setTranslationY(anchor.y);
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindowMarker = marker;
        infoWindowView = window;
    }

    private void hideInfoWindow() {
        if (infoWindowView != null) {
            view.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private class Host implements MapHost {
        @Override
        public void remove(Object drawn) {
            if (drawn == infoWindowMarker) {
                GoogleMap.this.hideInfoWindow();
            }
            markers.remove(drawn);
            circles.remove(drawn);
            polylines.remove(drawn);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (markers.contains(marker)) {
                GoogleMap.this.showInfoWindow(marker);
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }
}
