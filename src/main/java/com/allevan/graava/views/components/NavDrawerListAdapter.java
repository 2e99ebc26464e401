/*
 * Shows a caller-owned list of NavDrawerItem in a ListView using the platform's one-line text row.
 * Each item's icon is drawn as a left compound drawable of its title. The list is held as given,
 * not copied, so changes made by its owner or by updateItem appear after notifyDataSetChanged.
 */
package com.allevan.graava.views.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the camera screen's side drawer, each an icon followed by its title.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<NavDrawerItem> mNavDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        mContext = context;
        mNavDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return mNavDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids do not stay with an item when rows move.
        return position;
    }

    /**
     * Replaces the row at position; notifyDataSetChanged then redraws it.
     */
    public void updateItem(NavDrawerItem item, int position) {
        // set only replaces an existing row; a position past the end throws
        // IndexOutOfBoundsException instead of adding one.
        mNavDrawerItems.set(position, item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its inflated view, and the text and icon below are always
            // overwritten, so another row's content never shows.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        NavDrawerItem item = mNavDrawerItems.get(position);
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(item.getTitle());
        // An icon id of 0 shows no drawable beside the title.
        title.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
        return convertView;
    }
}
