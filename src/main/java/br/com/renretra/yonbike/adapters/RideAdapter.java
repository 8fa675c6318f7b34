/*
 * Lists rides in the day-row layout, each showing its start-to-finish period, distance and
 * duration, with the period text colored by row position. The base color comes from the current
 * user's yon and is read once at construction. A ViewHolder stored in each row's tag saves looking
 * up child views again on rebinding.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Ride;
import br.com.renretra.yonbike.model.RideTrackerData;
import br.com.renretra.yonbike.model.User;

import java.util.ArrayList;

public class RideAdapter extends ArrayAdapter<Ride> {

    private final int initialTrackColor;

    public RideAdapter(final Context context, final ArrayList<Ride> rides) {
        // The rides are copied into a new list, so the adapter's add or remove calls leave the
        // caller's list unchanged.
        super(context, R.layout.item_ride, new ArrayList<>(rides));
        // Needs a current user with a yon at the time the adapter is built.
        initialTrackColor = User.getCurrent().getYon().getColor(context);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;
        // A fresh row gets its ViewHolder in the tag; recycled rows carry one because this adapter
        // inflates every row itself.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_day, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Ride item = getItem(position);

        holder.duration.setText(getContext().getString(R.string.fragment_rides_value_period, item.getStartTime(getContext()), item.getFinishTime(getContext())));
        holder.period.setText(getContext().getString(R.string.fragment_rides_value_period, item.getStartTime(getContext()), item.getFinishTime(getContext())));

        holder.distance.setText(getContext().getString(R.string.global_value_distance_km, item.getDistanceFormatted()));
        holder.duration.setText(item.getDurationFormatted());

        // The color is chosen from the row position and the yon's base color.
        holder.period.setTextColor(RideTrackerData.getColorForRideIndex(getContext(), position, initialTrackColor));

        return convertView;
    }

    /**
     * Caches the row's child views. The period is shown in the layout's day field.
     */
    class ViewHolder {
        View containerView;
        TextView period;
        TextView distance;
        TextView duration;
        ImageView distanceIcon;
        ImageView durationIcon;

        /**
         * Looks up the child views once per inflated row so getView can rebind without searching
         * again.
         */
        ViewHolder(View view) {
            containerView = view;
            duration = (TextView) containerView.findViewById(R.id.duration);
            period = (TextView) containerView.findViewById(R.id.day);
            distance = (TextView) containerView.findViewById(R.id.distance);
            distanceIcon = (ImageView) containerView.findViewById(R.id.distance_icon);
            durationIcon = (ImageView) containerView.findViewById(R.id.duration_icon);
        }
    }
}
