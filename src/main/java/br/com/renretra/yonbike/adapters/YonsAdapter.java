/*
 * Lists yons, delegating row formatting to ApplicationHelper.formatYonItemView and leaving
 * subclasses to handle a click on a row's marker. With showHidden off, getCount reports fewer rows
 * than the list holds by subtracting hidden yons. That count is cached, and it is refreshed on
 * construction and after every notifyDataSetChanged.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.util.ApplicationHelper;

import java.util.List;

public abstract class YonsAdapter extends ArrayAdapter<Yon>  {

    /**
     * A cached row count, kept current only through updateCount.
     */
    private int count;
    private boolean showHidden;

    public YonsAdapter(Context context, List<Yon> yons, boolean showHidden) {
        super(context, R.layout.item_yon, yons);
        this.showHidden = showHidden;
        updateCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_yon, null);
        }

        // The position indexes the full, unfiltered list held by the ArrayAdapter.
        final Yon item = getItem(position);

        ApplicationHelper.formatYonItemView(item, convertView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is final, so each row's listener captures its own yon.
                onMarkerClicked(item);
            }
        });

        return convertView;
    }

    public abstract void onMarkerClicked(Yon item);

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        // This goes through the overridden notifyDataSetChanged so that the cached count is
        // recomputed for the new flag.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The superclass notifies observers first, and the count is recomputed afterwards.
        super.notifyDataSetChanged();
        updateCount();
    }

    private void updateCount() {
        // With five yons, two of them hidden, and showHidden false, the count becomes 3.
        count = super.getCount();
        if(!showHidden) {
            int itemCount = count;
            for(int i=0; i<itemCount ; i++) {
                if(getItem(i).isHidden()) count--;
            }
        }
    }

    @Override
    public int getCount() {
        return count;
    }
}
