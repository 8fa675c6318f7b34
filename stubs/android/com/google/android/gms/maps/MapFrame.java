// Stand-in for Google Play services Maps (no such type in the real library): the plain view of a
// SupportMapFragment. It draws nothing; it holds the open info window and passes taps to the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

class MapFrame extends FrameLayout {

    private final int touchSlop;
    private GoogleMap map;
    private float downX;
    private float downY;

    MapFrame(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    performClick();
                    if (map != null) {
                        map.onTap(event.getX(), event.getY());
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if ((oldw == 0 || oldh == 0) && w > 0 && h > 0 && map != null) {
            map.onLaidOut();
        }
    }
}
