/*
 * Shows laps below a header row at position 0, so every position is shifted by one against the
 * underlying lap list. getCount adds the header, getItem subtracts it, and getView picks the
 * header or lap layout by position.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Lap;

import java.util.List;

public class LapsAdapter extends ArrayAdapter<Lap> {

  public LapsAdapter(Context context, List<Lap> laps) {
    super(context, R.layout.item_lap, laps);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return position == 0 ? getHeaderView(convertView) : getLapView(convertView, getItem(position));
  }

  private View getLapView(View convertView, Lap item) {
    // Lap rows are tagged with Lap.class and header rows with null, so a recycled header is never
    // filled as a lap.
    if (convertView == null || convertView.getTag() != Lap.class) {
      convertView = View.inflate(getContext(), R.layout.item_lap, null);
      convertView.setTag(Lap.class);
    }
    ((TextView) convertView.findViewById(R.id.text_km)).setText(String.valueOf(item.km));
    ((TextView) convertView.findViewById(R.id.text_duration)).setText(item.getDurationFormatted(getContext()));
    ((TextView) convertView.findViewById(R.id.text_speed)).setText(getContext().getString(R.string.global_value_speed_kmh, String.format("%.2f", item.speed)));
    return convertView;
  }

  private View getHeaderView(View convertView) {
    // Any tagged view is a lap row and is replaced by a fresh header.
    if (convertView == null || convertView.getTag() != null) {
      convertView = View.inflate(getContext(), R.layout.item_lap_header, null);
      convertView.setTag(null);
    }
    return convertView;
  }

  @Override
  public int getCount() {
    // Three laps give a count of 4.
    return super.getCount() + 1;
  }

  @Override
  public Lap getItem(int position) {
    // Position 1 maps to lap 0; the header position has no item and returns null.
    return position == 0 ? null : super.getItem(position - 1);
  }
}
