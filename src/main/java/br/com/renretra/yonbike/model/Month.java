/*
 * One month of the ride summary: its label, totals, and its rides and days as filled from JSON.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents the information related to one month for the user ride activities during the summary.
 */
public class Month implements Serializable {

    private static final long serialVersionUID = 206896044286243554L;
    /**
     * Kept as the raw JSON string rather than parsed into a Date, unlike Day.
     */
    @SerializedName("date")
    public String date;

    @SerializedName("distance")
    public float distance;

    @SerializedName("duration")
    public long duration;

    @SerializedName("rides")
    public ArrayList<Ride> rides;

    @SerializedName("days")
    public ArrayList<Day> days;

    public String getDurationFormatted() {
        return ApplicationHelper.formatDuration(this.duration);
    }

    public String getDistanceFormatted() {
        return ApplicationHelper.formatFloat(this.distance);
    }

    /**
     * Shared display contract for entries listed under a month; Day and Ride both implement it, so
     * one list can format either kind.
     */
    public interface MonthItem {
        String getDurationFormatted();
        String getDayFormatted(Context context);
        String getDistanceFormatted();
    }
}
