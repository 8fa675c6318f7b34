/*
 * One lap of a ride, with the km it covers, its speed and its duration.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Lap implements Serializable {

    private static final long serialVersionUID = 7636560082039088577L;

    @SerializedName("speed")
    public float speed;

    @SerializedName("km")
    public int km;

    @SerializedName("duration")
    public long duration;

    /**
     * The context parameter plays no part in the result; only duration is formatted, through
     * ApplicationHelper.
     */
    public String getDurationFormatted(Context context) {
        return ApplicationHelper.formatDuration(this.duration);
    }

}
