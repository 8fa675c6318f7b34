/*
 * Feeds an expandable list of months taken from a RidesSummary, where each month's children are
 * either days or individual rides. getChild and getChildrenCount pick days when a month has them
 * and rides otherwise. getChildView builds a day row or a ride row, then fills the day, distance
 * and duration fields both layouts share. removeRide and removeDay edit the summary in place, drop
 * a month that becomes empty and refresh the list.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.activities.ShareActivity;
import br.com.renretra.yonbike.model.Day;
import br.com.renretra.yonbike.model.Month;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.RidesSummary;

import java.util.Date;

public class MonthsAdapter extends BaseExpandableListAdapter {

    private RidesSummary summary;

    public MonthsAdapter(RidesSummary summary) {
        this.summary = summary;
    }

    @Override
    public Month.MonthItem getChild(final int groupPosition, final int childPosition) {
        Month group = getGroup(groupPosition);
        // A non-null days list wins; rides is only read when days is null.
        return group.days == null ? group.rides.get(childPosition) : group.days.get(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Group 2, child 5 gives id 205; ids stay distinct while each group has fewer than 100
        // children.
        return ((groupPosition * 100) + childPosition);
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        final Month.MonthItem item = getChild(groupPosition, childPosition);
        View rowView;
        Context context = parent.getContext();

        // Any child that is not a Day is cast to Ride, so month items must be one of these two
        // types.
        if (item instanceof Day)
            rowView = getDayView(convertView, parent, context);
        else
            rowView = getRideView((Ride) item, convertView, parent, context);


            ((TextView) rowView.findViewById(R.id.day)).setText(context.getString(R.string.fragment_rides_value_day, item.getDayFormatted(context)));
            ((TextView) rowView.findViewById(R.id.distance)).setText(context.getString(R.string.global_value_distance_km, item.getDistanceFormatted()));
            ((TextView) rowView.findViewById(R.id.duration)).setText(item.getDurationFormatted());


        return rowView;
    }
    public View getDayView(View convertView, ViewGroup parent, Context context) {
        // A recycled ride row (the one with a time field) is not reused for a day.
        return (convertView == null || convertView.findViewById(R.id.time) != null) ? View.inflate(parent.getContext(), R.layout.item_day, null) : convertView;
    }

    public View getRideView(Ride item, View convertView, ViewGroup parent, Context context) {
        final Ride ride = item;
        // A recycled row is reused only if it has a time field, which item_ride rows have; day
        // rows are replaced.
        if (convertView == null || convertView.findViewById(R.id.time) == null) convertView = View.inflate(parent.getContext(), R.layout.item_ride, null);
        ((TextView) convertView.findViewById(R.id.time)).setText(context.getString(R.string.fragment_rides_value_period, item.getStartTime(context), item.getFinishTime(context)));

        // The listener captures the ride bound to this row, and each rebinding of a recycled row
        // installs a new listener for the new ride.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareActivity.start(v.getContext(), ride.rideId);
            }
        };

        convertView.findViewById(R.id.share_button).setOnClickListener(onClickListener);
        return convertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        Month group = getGroup(groupPosition);
        // Uses the same days-first choice as getChild, so counts and items always come from the
        // same list.
        return group.days == null ? group.rides.size() : group.days.size();
    }

    @Override
    public Month getGroup(final int groupPosition) {
        return summary.months.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return summary.months.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
        // Month rows use a single layout, so any recycled view is reused as is.
        View month = convertView;
        if (month == null)
            month = View.inflate(parent.getContext(), R.layout.item_month, null);

        Context context = parent.getContext();
        Month item = getGroup(groupPosition);
        ((TextView) month.findViewById(R.id.month)).setText(item.date);
        ((TextView) month.findViewById(R.id.distance)).setText(context.getString(R.string.global_value_distance_km, item.getDistanceFormatted()));
        ((TextView) month.findViewById(R.id.duration)).setText(item.getDurationFormatted());

        return month;
    }

    @Override
    public boolean hasStableIds() {
        // Ids derive from positions, which shift after a removal, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    public RidesSummary getSummary() {
        return summary;
    }

    /**
     * Removes the first ride with this id; nothing changes when no ride matches.
     */
    public void removeRide(long rideId) {
        for (Month month : summary.months) {
            boolean notify = false;
            // A month that lists days may have no rides.
            if (month.rides == null) continue;
            for (Ride ride : month.rides) {
                if (ride.rideId == rideId) {
                    // Both loops stop right after this removal, so neither steps further over a
                    // list it just changed.
                    month.rides.remove(ride);
                    if (month.rides.isEmpty()) {
                        // A month with no rides left is dropped so no empty group is shown.
                        summary.months.remove(month);
                    }
                    notifyDataSetChanged();
                    notify = true;
                    break;
                }
            }
            if (notify)
                break;
        }
    }

    /**
     * Days match on exact millisecond time, so a Date at another time of the same day does not
     * match.
     */
    public void removeDay(Date dayDate){
        for (Month month : summary.months) {
            boolean notify = false;
            // A month that lists rides has no days.
            if (month.days == null) continue;
            for (Day day : month.days) {
                if (day.date.getTime() == dayDate.getTime()) {
                    month.days.remove(day);
                    if (month.days.isEmpty()) {
                        summary.months.remove(month);
                    }
                    notifyDataSetChanged();
                    notify = true;
                    break;
                }
            }
            if (notify)
                break;
        }
    }
}
