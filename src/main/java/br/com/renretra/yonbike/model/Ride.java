/*
 * A single ride with its time span and GPS positions, adding to Summary's statistics and listed
 * under a month through MonthItem. Times and the delete-confirmation text come from format string
 * resources, with a fallback text when a time is missing. The health-data flag of the current
 * user's Yon type picks activity or track wording. Fitness mode is worked out from the positions
 * on first call and cached in plain fields, which are serialized with the ride.
 */
package br.com.renretra.yonbike.model;

import android.content.Context;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.util.ApplicationHelper;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Ride extends Summary implements Month.MonthItem {

    private static final long serialVersionUID = -8003966158597913219L;

    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    private static final long MAX_FITNESS_TRACK_AVG_TIME_GAP = 3 * 60 * 1000;

    @SerializedName("id")
    public long rideId;

    @SerializedName("yon_id")
    public long yonId;

    @SerializedName("start_time")
    public Date startTime;

    @SerializedName("finish_time")
    public Date finishTime;

    @SerializedName("positions")
    public ArrayList<Position> positions;


    /**
     * Cache flag for isFitnessMode; once set, later changes to positions no longer affect the
     * result.
     */
    private boolean fitnessChecked;
    private boolean fitnessMode;

    @Override
    public String getDayFormatted(Context context) {
        return ApplicationHelper.formatDay(context, this.startTime);
    }

    /**
     * A null start time yields the global now string instead of an hour formatted with the
     * format_hours pattern.
     */
    public String getStartTime(Context context) {
        if (startTime == null) {
            return context.getString(R.string.global_now);
        } else {
            SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.format_hours));
            return format.format(startTime);
        }
    }

    public String getFinishTime(Context context) {
        if (finishTime == null) {
            return context.getString(R.string.global_now);
        } else {
            SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.format_hours));
            return format.format(finishTime);
        }
    }

    public String getConfirmDeleteMesage(Context context) {
        if (getType().shouldDisplayHealthData()) {
            if (startTime == null) {
                return context.getString(R.string.fragment_rides_format_delete_activity_start_unavailabable);
            } else {
                // The resource is itself a SimpleDateFormat pattern, so any fixed wording in the
                // message must be quoted inside it; the start time fills the date and time fields.
                SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.fragment_rides_format_delete_activity));
                return format.format(startTime);
            }
        } else {
            if (startTime == null) {
                return context.getString(R.string.fragment_rides_format_delete_track_start_unavailabable);
            } else {
                SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.fragment_rides_format_delete_track));
                return format.format(startTime);
            }
        }
    }

    public int getDeleteFeedbackStringId() {
        return getType().shouldDisplayHealthData() ? R.string.fragment_rides_activity_deleted : R.string.fragment_rides_track_deleted;
    }

    /**
     * True if the Yon captured this track in Fitness mode.
     */
    public boolean isFitnessMode() {
        if (!fitnessChecked) {
            if (positions == null || positions.isEmpty()) {
                this.fitnessMode = false;
            } else {
                int stoppedTrackedTime = 0;
                int stoppedTrackedCount = 0;
                // Each stopped position adds the gap to the next position's gpsDate to the stopped
                // time. The last position has no successor and is skipped. Every gpsDate read here
                // must be non-null.
                for (int i = 0; i < positions.size() - 1; i++) {
                    if (positions.get(i).stopped) {
                        /* The yon was stopped for the time registered between this two dates. */
                        stoppedTrackedTime += positions.get(i + 1).gpsDate.getTime() - positions.get(
                                i).gpsDate.getTime();
                        stoppedTrackedCount++;
                    }
                }
                // Total time runs from the first to the last position's gpsDate; the moving time
                // is whatever part of it was not stopped.
                long totalTime = positions.get(positions.size() - 1).gpsDate.getTime() - positions.get(0).gpsDate
                        .getTime();
                long movingTime = totalTime - stoppedTrackedTime;
                long movingTrackCount = (positions.size() - 1) - stoppedTrackedCount;
                // Example: five positions at 0, 60, 120, 420 and 480 s, with only the third
                // stopped. The total is 480 s and stopped time 300 s, leaving 180 s moving over 4
                // - 1 = 3 intervals. That averages 60 s, below 180 s, so fitness mode is true.
                // With no moving intervals, including a single position, the average is 0 and
                // fitness mode is also true.
                long averageMovingInterval = movingTrackCount == 0 ? 0 : movingTime / movingTrackCount;
                this.fitnessMode = averageMovingInterval < MAX_FITNESS_TRACK_AVG_TIME_GAP;
            }
            this.fitnessChecked = true;
        }
        return this.fitnessMode;
    }

}
