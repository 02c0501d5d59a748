/*
 * Adapter of strings that draws both the selected item and each drop-down row in the typeface held
 * by the activity's screen manager. The context must be MainActivity, and the layout resource must
 * inflate to a TextView.
 */
package com.cyvanor.canasta.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FontArrayAdapter extends ArrayAdapter<String> {
    private Typeface typeface;

    public FontArrayAdapter(Context context, int textViewResourceId,
                            List<String> objects) {
        // A list that isn't an ArrayList is copied into one, so the adapter's add and remove also
        // work on fixed-size lists. An ArrayList is used as given and stays shared with the
        // caller.
        super(context, textViewResourceId, (objects instanceof ArrayList<?>) ? objects : new ArrayList<>(objects));
        // Read once, here; the adapter keeps this typeface for its whole life.
        this.typeface = ((MainActivity)context).screenManager.typeface;
    }

    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
        textView.setTypeface(typeface);
        return textView;
    }

    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView)super.getView(position, convertView, parent);
        textView.setTypeface(typeface);
        return textView;
    }
}
