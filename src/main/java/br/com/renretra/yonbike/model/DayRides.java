package br.com.renretra.yonbike.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model for the rides of a specific day
 */
public class DayRides extends Summary {

    /**
     * Adds the day's individual rides to the totals inherited from Summary.
     */
    private static final long serialVersionUID = -2098981218327588395L;
    @SerializedName("rides")
    public ArrayList<Ride> rides;

}
