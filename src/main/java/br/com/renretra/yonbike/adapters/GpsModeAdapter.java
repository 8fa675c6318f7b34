package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.GPSMode;

/**
 * Spinner items are the GPSMode values in declaration order, so a position from
 * GPSMode.indexOfCode selects the matching mode and getItem returns the GPSMode itself.
 */
public class GpsModeAdapter extends ArrayAdapter<GPSMode> {

    public GpsModeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, GPSMode.values());
        setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setModeName(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setModeName(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * ArrayAdapter writes the enum's toString into the row (both row layouts are a single
     * TextView); the row shows the mode's translated name instead.
     */
    private View setModeName(int position, View view) {
        ((TextView) view).setText(getItem(position).nameId);
        return view;
    }
}
