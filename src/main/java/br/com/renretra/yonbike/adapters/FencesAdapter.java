/*
 * Lists fences as rows of icon and full name, coloring enabled fences with the current yon's color
 * and disabled ones with fixed resource colors.
 */
package br.com.renretra.yonbike.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.Fence;
import br.com.renretra.yonbike.views.YonIconView;
import br.com.renretra.yonbike.views.YonTextView;

import java.util.List;

public class FencesAdapter extends ArrayAdapter<Fence> {

  public FencesAdapter(Context context, List<Fence> objects) {
    super(context, R.layout.fragment_fences_list, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Fence fence = getItem(position);
    // Rows always come from item_fence; a recycled row is reused as is and fully refilled by
    // setFenceData.
    if (convertView == null)
      convertView = View.inflate(getContext(), R.layout.item_fence, null);

    setFenceData(convertView, fence);
    return convertView;
  }

  private void setFenceData(View convertView, Fence fence) {
    YonIconView fenceIcon = (YonIconView) convertView.findViewById(R.id.fence_icon);
    YonTextView fenceName = (YonTextView) convertView.findViewById(R.id.fence_name);
    fenceIcon.setImageResource(fence.getIconRes());
    // Both branches set the icon filter and the text color, so a recycled row never keeps the
    // previous fence's coloring.
    if (fence.enabled) {
      fenceIcon.setCurrentYonFilterColor();
      fenceName.setCurrentYonTextColor();
    } else {
      fenceIcon.setColorFilter(getContext().getResources().getColor(R.color.fence_icon_disable));
      fenceName.setTextColor(getContext().getResources().getColor(R.color.secondary_color));
    }
    fenceName.setText(fence.getCompleteName(getContext()));
  }
}
