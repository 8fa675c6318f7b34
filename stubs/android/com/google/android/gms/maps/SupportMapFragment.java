// Stand-in for Google Play services Maps: a support Fragment whose view is a plain FrameLayout
// and whose GoogleMap keeps what is drawn and the camera; no tiles are rendered. Each view gets a
// new map; getMapAsync callbacks are called on the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;
    private boolean deliveryPosted;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapFrame frame = new MapFrame(inflater.getContext());
        map = new GoogleMap(frame);
        frame.setMap(map);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postDelivery();
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) {
            postDelivery();
        }
    }

    private void postDelivery() {
        if (deliveryPosted || pendingCallbacks.isEmpty()) {
            return;
        }
        deliveryPosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliveryPosted = false;
                // Without a view the callbacks wait for the next one.
                if (map == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
