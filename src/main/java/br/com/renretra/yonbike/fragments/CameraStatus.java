/*
 * Lists the three camera states, each tied to the drawable resource (bgResId) used as that state's
 * background.
 */
package br.com.renretra.yonbike.fragments;

import br.com.renretra.yonbike.R;

public enum CameraStatus {
    AWOL(R.drawable.selector_center),
    FOCUS_MARKERS(R.drawable.selector_center_yon),
    FOCUS_MARKERS_AND_USER(R.drawable.selector_center_distance);


    public final int bgResId;

    private CameraStatus(int bgResId) {
        this.bgResId = bgResId;
    }
}
