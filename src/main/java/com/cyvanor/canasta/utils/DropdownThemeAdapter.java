/*
 * Spinner-style adapter offering three card styles, each previewed as six overlapping cards drawn
 * by the activity's card bitmap cache. The closed view is a bare ImageView. Dropdown rows wrap
 * that same preview in an inflated layout whose radio button mirrors the list's checked item.
 */
package com.cyvanor.canasta.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cyvanor.canasta.CanastaGame;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;

public class DropdownThemeAdapter extends BaseAdapter {
   MainActivity activity;
   public DropdownThemeAdapter (MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public int getCount () {
      // The count is fixed at three, and each position is passed to drawCardAtTopLeft as the style
      // to draw.
      return 3;
   }

   @Override
   public Object getItem (int position) { return null; }

   @Override
   public long getItemId (int position) {
      return position;
   }

   @Override
   public View getView (int position, View convertView, ViewGroup parent) {
      ImageView image;
      if (convertView == null) {
         image = new ImageView (activity);
      } else {
         image = (ImageView)convertView;
      }

      int cardWidth = activity.cardBitmapCache.getCardWidth ();
      // The preview is six card widths wide, capped at half the shorter screen side. Cards 100 px
      // wide on a 720x1280 screen give min(600, 360) = 360.
      int width = Math.min (cardWidth * 6, Math.min (GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) / 2);
      int cardHeight = activity.cardBitmapCache.getCardHeight ();
      try {
         Bitmap bitmap = Bitmap.createBitmap (width, cardHeight, Bitmap.Config.ARGB_8888);
         CanvasPainter painter = new CanvasPainter(new Canvas (bitmap));
         // The alpha byte of this value is zero, so the preview background is fully transparent.
         bitmap.eraseColor (0xFF00FF);
         // six overlapping sample cards drawn with the given card style
         for (int index = 0; index < 6; index++) {
            // Ranks run from 12 down to 7, and index*4/6 gives 0,0,1,2,2,3. Each card's x offset
            // is (width-cardWidth)*index/5, so the last card ends at the right edge: with width
            // 360 and card width 100 the offsets are 0, 52, 104, 156, 208 and 260.
            activity.cardBitmapCache.drawCardAtTopLeft(painter, CanastaGame.cardIdOf(12 - index, index * 4 / 6), (width - cardWidth) * index / 5, 0, position, true);
         }
         image.setImageBitmap (bitmap);
      } catch (Exception e) {
      }
      return image;
   }

   @Override
   public View getDropDownView (int position, View convertView, ViewGroup parent) {
      LinearLayout itemLayout;
      if (convertView == null) {
         LayoutInflater mInflater = activity.getLayoutInflater();
         itemLayout = (LinearLayout) mInflater.inflate(R.layout.dropdown_item, parent, false);
      } else
         itemLayout = (LinearLayout) convertView;
      View image = itemLayout.findViewById(R.id.imageView);
      // The row's inner image view is passed as convertView, so getView paints the preview into it
      // and its return value is not needed.
      getView(position, image, itemLayout);
      // Only a ListView parent reports a checked item; under any other parent the radio button
      // keeps its current state.
      if (parent instanceof ListView) {
         ((RadioButton) itemLayout.findViewById(R.id.radioButton)).setChecked(((ListView) parent).isItemChecked(position));
      }
      return itemLayout;
   }
}
