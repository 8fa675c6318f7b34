/*
 * Shows marker icons drawn for a given yon type and highlights the marker chosen at construction
 * with a different background.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.YonMarkerIcon;
import br.com.renretra.yonbike.model.YonType;

public class MarkersAdapter extends ArrayAdapter<YonMarkerIcon> {

  private YonMarkerIcon selectedMarker;
  private YonType type;

  public MarkersAdapter(Context context, YonMarkerIcon[] objects, YonMarkerIcon markerIcon, YonType type) {
    super(context, R.layout.item_marker, objects);
    selectedMarker = markerIcon;
    this.type = type;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null)
      convertView = View.inflate(getContext(), R.layout.item_marker, null);

    YonMarkerIcon marker = getItem(position);

    ImageView markerIcon = (ImageView) convertView.findViewById(R.id.yon_marker_icon);

    // The drawable is built for the adapter's yon type, so every row uses the same type.
    markerIcon.setImageDrawable(marker.buildMarkerDrawable(getContext(), type, false));

    // The match is by reference, so the selected marker must be the same instance as an entry in
    // the array.
    int bgRes = selectedMarker == marker ? R.drawable.choose_marker_btn_selected : R.drawable.choose_marker_btn;
    ImageView markerBg = (ImageView) convertView.findViewById(R.id.yon_marker_bg);
    markerBg.setImageResource(bgRes);

    return convertView;
  }

  /**
   * Returns the marker passed to the constructor; this class does not reassign it.
   */
  public YonMarkerIcon getSelectedMarker() {
    return selectedMarker;
  }
}
