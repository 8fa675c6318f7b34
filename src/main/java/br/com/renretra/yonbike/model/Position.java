package br.com.renretra.yonbike.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;

/**
 * A Position for the each point of the ride
 */
public class Position implements Serializable {

    private static final long serialVersionUID = -552963870781754685L;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("stopped")
    public boolean stopped;

    @SerializedName("gps_date")
    public Date gpsDate;

    /**
     * Gson uses a no-argument constructor when one exists.
     */
    public Position(){
        super();
    }

    public Position(double latitude, double longitude, boolean isStopped) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        stopped = isStopped;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns the LatLng of the position with some minimal variation to differentiate it from other latlng positions.
     */
    public LatLng getLatLng(Random random) {
        // nextDouble() is in [0,1), so each axis gains a non-negative offset below 0.00001
        // degrees. For example, 0.5 adds 0.000005. Points only ever shift north and east.
        return new LatLng(latitude + random.nextDouble() / 100000,
                longitude + random.nextDouble() / 100000);
    }

}
