// Stand-in for FunDapter (com.amigold.fundapter), which no registry here serves: a list adapter
// that inflates the row layout and binds each field of the dictionary.
package com.amigold.fundapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amigold.fundapter.extractors.StringExtractor;

import java.util.List;
import java.util.Map;

/**
 * Unlike FunDapter, it has no updateData to swap the list and no filtering.
 */
public class FunDapter<T> extends BaseAdapter {
    private final Context context;
    private final List<T> items;
    private final int layout;
    private final BindDictionary<T> dictionary;

    public FunDapter(Context context, List<T> items, int layout, BindDictionary<T> dictionary) {
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.dictionary = dictionary;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        T item = getItem(position);
        for (Map.Entry<Integer, StringExtractor<T>> field : dictionary.stringFields.entrySet()) {
            ((TextView) row.findViewById(field.getKey())).setText(field.getValue().getStringValue(item, position));
        }
        for (Map.Entry<Integer, StringExtractor<T>> field : dictionary.imageFields.entrySet()) {
            dictionary.imageLoaders.get(field.getKey()).loadImage(field.getValue().getStringValue(item, position),
                    (ImageView) row.findViewById(field.getKey()));
        }
        return row;
    }
}
