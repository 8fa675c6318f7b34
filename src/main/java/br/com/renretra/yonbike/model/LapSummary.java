/*
 * Lap breakdown of a ride: the list of laps plus the fastest and slowest lap durations, formatted
 * through ApplicationHelper.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LapSummary implements Serializable {

    private static final long serialVersionUID = -3593479864071948275L;

    /* Fastest Duration */
    @SerializedName("fastest")
    public long fastest;

    /* Slowest Duration */
    @SerializedName("lowest")
    public long slowest;

    @SerializedName("laps")
    public List<Lap> laps;

    public String getFastestDurationFormatted(Context context) {
        return ApplicationHelper.formatDuration(this.fastest);
    }

    /**
     * Reads slowest, which Gson fills from the JSON key lowest; the context parameter plays no
     * part in the result.
     */
    public String getSlowestDurationFormatted(Context context) {
        return ApplicationHelper.formatDuration(this.slowest);
    }

}
