/*
 * One day in a month's ride summary, filled from JSON and shown through Month.MonthItem next to
 * rides, so a month's list can hold both kinds of entry. Formatting of duration, distance and day
 * is handed to ApplicationHelper.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Model for a Date in the summary of the user rides
 */
public class Day implements Serializable, Month.MonthItem {

    private static final long serialVersionUID = 2200432573923370516L;
    @SerializedName("distance")
    public float distance;

    @SerializedName("duration")
    public long duration;

    @SerializedName("date")
    public Date date;

    @Override
    public String getDurationFormatted() {
        return ApplicationHelper.formatDuration(this.duration);
    }

    @Override
    public String getDayFormatted(Context context) {
        return ApplicationHelper.formatDay(context, date);
    }

    @Override
    public String getDistanceFormatted() {
        return ApplicationHelper.formatFloat(this.distance);
    }

    /**
     * Builds a new SimpleDateFormat from the format_api string resource on each call, using the
     * device's default locale, and renders the day in the form the API expects.
     */
    public String getDateFormattedForApi(Context context) {
        String apiFormat = context.getString(R.string.format_api);
        SimpleDateFormat dateFormat = new SimpleDateFormat(apiFormat);
        return dateFormat.format(date);
    }
}
