package br.com.renretra.yonbike.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;

import java.util.List;

/**
 * Drawer menu: one group per entry of DrawerItem.getDrawerValuesForCurrentYon(). Only MORE has
 * children, the entries of DrawerItem.getDrawerValuesForMoreOption(). Needs a current user with a
 * yon, because the texts come from DrawerItem.textRes().
 */
public class DrawerAdapter extends BaseExpandableListAdapter {

    /**
     * Receives every group and child click. Returning false leaves the click to the list, which
     * then expands or collapses the group (MainActivity does this for MORE).
     */
    public interface OnDrawerItemClickListener {
        boolean onDrawerItemClick(DrawerItem item);
    }

    private final ExpandableListView listView;
    private final List<DrawerItem> groupItems;
    private final List<DrawerItem> moreItems;

    private DrawerAdapter(ExpandableListView listView) {
        this.listView = listView;
        this.groupItems = DrawerItem.getDrawerValuesForCurrentYon();
        this.moreItems = DrawerItem.getDrawerValuesForMoreOption();
    }

    /**
     * Builds the adapter for the current yon, sets it on the list and sends the list's group and
     * child clicks to the listener. The host marks the shown item with
     * setItemChecked(indexOf(item), true), so the list is in single choice mode (layout).
     */
    public static void setAdapterAndListenersForView(ExpandableListView listView,
                                                     final OnDrawerItemClickListener listener) {
        final DrawerAdapter adapter = new DrawerAdapter(listView);
        // The rows draw their own icons, so the default expand arrow is not shown.
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return listener.onDrawerItemClick(adapter.getGroup(groupPosition));
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                return listener.onDrawerItemClick(adapter.getChild(groupPosition, childPosition));
            }
        });
    }

    /**
     * Position of the item's row in the list, as setItemChecked takes it (header views included).
     * An entry of MORE gives its own row while MORE is expanded and MORE's row while it is
     * collapsed. An item the drawer does not show (YONS) gives -1.
     */
    public int indexOf(DrawerItem item) {
        long packedPosition;
        int groupPosition = groupItems.indexOf(item);

        if (groupPosition >= 0) {
            packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
        } else {
            int moreGroupPosition = groupItems.indexOf(DrawerItem.MORE);
            int childPosition = moreItems.indexOf(item);
            if (moreGroupPosition < 0 || childPosition < 0) {
                return -1;
            }
            packedPosition = listView.isGroupExpanded(moreGroupPosition)
                    ? ExpandableListView.getPackedPositionForChild(moreGroupPosition, childPosition)
                    : ExpandableListView.getPackedPositionForGroup(moreGroupPosition);
        }

        return listView.getFlatListPosition(packedPosition);
    }

    @Override
    public int getGroupCount() {
        return groupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition) == DrawerItem.MORE ? moreItems.size() : 0;
    }

    @Override
    public DrawerItem getGroup(int groupPosition) {
        return groupItems.get(groupPosition);
    }

    @Override
    public DrawerItem getChild(int groupPosition, int childPosition) {
        return moreItems.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.item_drawer_group, null);
        }
        bindItem(view, getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.item_drawer_child, null);
        }
        bindItem(view, getChild(groupPosition, childPosition));
        return view;
    }

    /**
     * Sets the text and, in group rows, the icon; items without an icon hide it. Child rows
     * (item_drawer_child) have no icon view.
     */
    private void bindItem(View view, DrawerItem item) {
        ((TextView) view.findViewById(R.id.text_drawer_item)).setText(item.textRes());

        ImageView icon = (ImageView) view.findViewById(R.id.img_drawer_item);
        if (icon != null) {
            if (item.iconRes == 0) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(item.iconRes);
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
