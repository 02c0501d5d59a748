/*
 * Fills a grid with 36 avatar images taken from the activity's bitmap cache, optionally preceded
 * by one "ramka_avatar" tile in slot 0. Each cell is an ImageView that is inflated once and then
 * reused.
 */
package com.cyvanor.canasta.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;

public class AvatarAdapter extends BaseAdapter {
    MainActivity activity;
    boolean hasFrame;

    public AvatarAdapter(MainActivity activity, boolean hasFrame) {
        this.activity = activity;
        this.hasFrame = hasFrame;
    }

    @Override
    public int getCount() {
        // The extra tile makes 37 cells; without it there are 36.
        return 36 + (hasFrame ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView root = (ImageView)(convertView == null ? activity.getLayoutInflater().inflate(R.layout.avatar, parent, false) : convertView);
        // With the extra tile, position 5 shows "avatar4"; without it, position 5 shows "avatar5".
        // Either way the avatar names run from 0 to 35.
        root.setImageBitmap(activity.cardBitmapCache.getBitmap((hasFrame && position == 0) ? "ramka_avatar" : "avatar" + (position - (hasFrame ? 1 : 0))));
        return root;
    }
}
