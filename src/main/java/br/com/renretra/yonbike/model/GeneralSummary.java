/*
 * Overall ride statistics filled from the summary JSON, with string formatters that hand off to
 * ApplicationHelper. The type-dependent label reads the current user's Yon, so User.getCurrent()
 * and its Yon must be set before getStatisticName is called. Subclasses such as Summary and Ride
 * use the same lookup.
 */
package br.com.renretra.yonbike.model;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeneralSummary implements Serializable {

    private static final long serialVersionUID = 4559217044561921349L;

    @SerializedName("max_speed")
    public float maxSpeed;

    @SerializedName("distance")
    public float distance;

    @SerializedName("duration")
    public float duration;

    @SerializedName("average_speed")
    public float averageSpeed;

    /**
     * Filled from the average_rate key and shown as minutes by getAveragePaceTime.
     */
    @SerializedName("average_rate")
    public float averagePace;

    protected YonType getType() {
        return User.getCurrent().getYon().type;
    }

    public String getDurationFormatted() {
        return ApplicationHelper.formatDuration(this.duration);
    }

    public String getDistanceFormatted() {
        return ApplicationHelper.formatFloat(this.distance);
    }

    public String getAveragePaceTime() {
        return ApplicationHelper.formatDurationInMinutes(averagePace);
    }

    public String getMaxSpeedFormatted() {
        return ApplicationHelper.formatFloat(this.maxSpeed);
    }

    /**
     * Yon types that show health data label the statistics as activities; all others label them as
     * tracks.
     */
    public int getStatisticName() {
        return this.getType().shouldDisplayHealthData() ?
                R.string.fragment_rides_statistic_activities : R.string.fragment_rides_statistic_track;
    }



}
