/*
 * Builds the navigation drawer's rows from two parallel arrays.
 */
package pl.caldezo.android.callbee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Drawer rows: each label with the icon at the same index.
 */
public class CustomAdapter extends ArrayAdapter<String> {

    /**
     * The icons are indexed by row position alongside the labels, so this array must be at least
     * as long as the label array.
     */
    private final int[] icons;

    public CustomAdapter(Context context, String[] labels, int[] icons) {
        super(context, R.layout.layout_drawer_item, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one, otherwise one is inflated; either way
        // the icon and label are both set, so a reused row shows no stale values.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.layout_drawer_item, parent, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.label)).setText(getItem(position));
        return row;
    }
}
