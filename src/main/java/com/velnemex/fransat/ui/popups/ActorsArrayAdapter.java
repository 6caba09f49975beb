/*
 * Shows cast names in the platform's single-line row layout and sets a font on the text of each
 * row it returns.
 */
package com.velnemex.fransat.ui.popups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnemex.fransat.ui.core.FontManager;

import java.util.List;

/**
 * The names of a program's cast, one a row.
 */
public class ActorsArrayAdapter extends ArrayAdapter<String> {

    public ActorsArrayAdapter(Activity activity, List<String> names) {
        super(activity, android.R.layout.simple_list_item_1, names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, which makes the cast hold; the font is set
        // on every call, recycled rows included.
        TextView view = (TextView) super.getView(position, convertView, parent);
        FontManager.getInstance().setFont(view, FontManager.FONT_HELVETICA_NEUE_REGULAR);
        return view;
    }
}
