/*
 * Supplies three rows for a spinner or list, each a points-counter image drawn wide into a new
 * bitmap. getView builds the image, and getDropDownView reuses it inside an inflated row that also
 * has a radio button. All bitmaps come from the activity's card bitmap cache.
 */
package com.cyvanor.canasta.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cyvanor.canasta.BitmapCache;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;

/**
 * Adapter with three fixed entries. Each shows a points-counter image stretched to three times its
 * height in width.
 */
public class PointsCounterAdapter extends BaseAdapter
{
  /**
   * Used as the view context, the layout inflater and the source of the card bitmap cache.
   */
  MainActivity activity;
  
  public PointsCounterAdapter(MainActivity a) {
    activity = a;
  }
  
  public int getCount()
  {
    return 3;
  }
  
  public Object getItem(int position)
  {
    // No item objects are kept; callers get null for every position.
    return null;
  }
  
  public long getItemId(int position)
  {
    // The position doubles as the id, so ids are 0, 1 and 2.
    return position;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ImageView imageView;
    if (convertView == null) {
      imageView = new ImageView(activity);
    } else {
      imageView = (ImageView)convertView;
    }
    // Example: a counter 40 px high gives a 120×40 bitmap. A new bitmap is made on every call,
    // even for a recycled view.
    Bitmap pointsCounter = activity.cardBitmapCache.getBitmap(BitmapCache.getPointsCounterName(position));
    int pcHeight = pointsCounter.getHeight();
    // Width is three times the height, whatever the source's own width.
    int pcWidth = pcHeight * 3;
    Bitmap bitmap = Bitmap.createBitmap(pcWidth, pcHeight, Bitmap.Config.ARGB_8888);
    CanvasPainter cp = new CanvasPainter(new Canvas(bitmap));
    
    // The target width passed here is pcWidth, so the source is drawn across the full new bitmap.
    GameScreenFragment.drawStretchedBitmap(cp, pointsCounter, 0, 0, pcWidth);
    
    imageView.setImageBitmap(bitmap);
    
    return imageView;
  }
  
  public View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    LinearLayout v;
    if (convertView == null) {
      // Inflated without attaching; the list adds the row itself.
      v = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.dropdown_item, parent, false);
    } else {
      v = (LinearLayout)convertView;
    }
    // Reuses getView to fill the row's image. The radio button reflects the checked state only
    // when the parent is a ListView.
    getView(position, v.findViewById(R.id.imageView), v);
    
    // Other parents leave the radio button in whatever state a recycled row carried.
    if ((parent instanceof ListView)) {
      RadioButton button = v.findViewById(R.id.radioButton);
      ListView listView = (ListView)parent;
      boolean checked = listView.isItemChecked(position);
      button.setChecked(checked);
    }
    return v;
  }
}
