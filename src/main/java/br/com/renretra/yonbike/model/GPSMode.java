/*
 * GPS modes, each with its numeric API code and the string resource for its display name.
 */
package br.com.renretra.yonbike.model;

import br.com.renretra.yonbike.R;

public enum GPSMode {

    ONLINE(1, R.string.gps_mode_online),
    GEOFENCE(2, R.string.gps_mode_geofence),
    SCHEDULED(3, R.string.gps_mode_scheduled),
    /**
     * Custom mode is used for GPS configurations that can't be setup in the app.
     */
    CUSTOM(4, R.string.gps_mode_custom);

    public final int code;
    public final int nameId;

    private GPSMode(int code, int nameId) {
        this.code = code;
        this.nameId = nameId;
    }

    /**
     * Returns the position in values() of the mode with the given code, e.g. code 3 gives index 2.
     * An unknown code falls back to CUSTOM's index, 3, through one recursive call that always
     * matches.
     */
    public static int indexOfCode(int code) {
        for (int i=0; i < GPSMode.values().length; i++) {
            if (GPSMode.values()[i].code == code) {
                return i;
            }
        }
        return GPSMode.indexOfCode(GPSMode.CUSTOM.code);
    }
}
