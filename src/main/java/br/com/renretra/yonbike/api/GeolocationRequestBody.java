/*
 * Builds the JSON body for a cell-tower geolocation lookup from a Yon's cell data. The constructor
 * copies the Yon's country and network codes into the home fields and into a single CellTower,
 * while radio type and carrier are always the fixed constants. Gson writes each public field under
 * its @SerializedName key and skips the static constants.
 */
package br.com.renretra.yonbike.api;

import br.com.renretra.yonbike.model.Yon;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GeolocationRequestBody {

    private static final String DEFAULT_RADIO_TYPE = "gsm";

    /**
     * Sent unchanged for every Yon, whatever network it reports.
     */
    private static final String DEFAULT_CARRIER = "Vivo S.A.";

    public GeolocationRequestBody(Yon yon) {
        mobileCountryCode = yon.mobileCountryCode;
        mobileNetworkCode = yon.mobileNetworkCode;
        radioType = DEFAULT_RADIO_TYPE;
        carrier = DEFAULT_CARRIER;
        cellTowers = new ArrayList<CellTower>();
        // The list always holds exactly one tower, built from the same Yon.
        cellTowers.add(new CellTower(yon));
    }

    public static class CellTower {

        @SerializedName("cellId")
        public long cellId;

        @SerializedName("locationAreaCode")
        public long locationAreaCode;

        @SerializedName("mobileCountryCode")
        public long mobileCountryCode;

        @SerializedName("mobileNetworkCode")
        public long mobileNetworkCode;

        public CellTower(Yon yon) {
            cellId = yon.cellId;
            locationAreaCode = yon.locationAreaCode;
            mobileCountryCode = yon.mobileCountryCode;
            mobileNetworkCode = yon.mobileNetworkCode;
        }
    }

    @SerializedName("homeMobileCountryCode")
    public long mobileCountryCode;

    @SerializedName("homeMobileNetworkCode")
    public long mobileNetworkCode;

    @SerializedName("radioType")
    public String radioType;

    @SerializedName("carrier")
    public String carrier;

    @SerializedName("cellTowers")
    public ArrayList<CellTower> cellTowers;
}
