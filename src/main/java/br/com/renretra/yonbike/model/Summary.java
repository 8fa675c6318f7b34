/*
 * Adds per-ride detail to the general statistics: height, stops, stopped time, distance, rank,
 * calories and acceleration extremes, each read from its JSON key.
 */
package br.com.renretra.yonbike.model;

import br.com.renretra.yonbike.R;

import com.google.gson.annotations.SerializedName;

public class Summary extends GeneralSummary {

    private static final long serialVersionUID = 5429497335941113894L;

    @SerializedName("max_height")
    public float maxHeight;

    @SerializedName("stop_amount")
    public int stopAmount;

    @SerializedName("stopped_time")
    public float stoppedTime;

    /**
     * Filled from max_mobile_distance, a key that differs from the field name.
     */
    @SerializedName("max_mobile_distance")
    public float maxDistance;

    @SerializedName("rank")
    public int rank;




    @SerializedName("calories")
    public int calories;

    @SerializedName("max_acceleration")
    public float maxAcceleration;

    @SerializedName("max_deceleration")
    public float maxDeceleration;



    /**
     * Returns ride_rank_ipsum whatever the rank field holds.
     */
    public int getRankStringRes() {
        return R.string.ride_rank_ipsum;
    }

}
