/*
 * Gson model of a geolocation lookup result: the accuracy value plus an estimated position, whose
 * lat and lng keys map onto a nested Location that converts to a map LatLng.
 */
package br.com.renretra.yonbike.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class GeolocationResponse {

    @SerializedName("location")
    public Location location;

    @SerializedName("accuracy")
    public double accuracy;

    public static class Location {

        @SerializedName("lng")
        public double longitude;

        @SerializedName("lat")
        public double latitude;

        public LatLng toLatLng() {
            return new LatLng(latitude, longitude);
        }
    }
}
