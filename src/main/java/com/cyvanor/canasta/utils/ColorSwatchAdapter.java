/*
 * Adapter that shows each entry of colors as a gradient swatch built by BitmapCache, plus one
 * extra last item painted as a color wheel. Positions also serve as item ids and getItem yields
 * nothing, so callers work with positions alone.
 */
package com.cyvanor.canasta.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyvanor.canasta.BitmapCache;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.GameScreenFragment;

public class ColorSwatchAdapter extends BaseAdapter {
   Context context;

   /**
    * Position i shows colors[i]. The table is public and static, so an edit changes every adapter
    * and shifts the wheel's position.
    */
   public static int[] colors = {
       37119,
       491510,
       3234808,
       4738284,
       144056,
       255,
       5326263,
       5183894,
       4397705,
       5249276,
       5836906,
       6291711,
       11820002,
       15345586,
       2490387,
       16711760,
       16711680,
       16147524,
       16732160,
       13781009,
       15758349,
       15244660,
       8273416,
       9865535,
       40960,
       6081645,
   };

   public ColorSwatchAdapter(Context context) {
      this.context = context;
   }

   @Override
   public int getCount() {
      // One more than the table length, because position colors.length is the wheel: 26 colors
      // give 27 items.
      return colors.length + 1;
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
      // The wheel's edge is 10% of the shorter screen side, so 1080x1920 gives 108 px. Swatches do
      // not use this size.
      int size = 10 * Math.min (GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) / 100;
      Bitmap bitmap;
      ImageView imageView;
      if (convertView == null) {    // no recycled view - inflate a new one
         LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         imageView = (ImageView) inflater.inflate(R.layout.color_sample, parent, false);
      } else
         imageView = (ImageView)convertView;

      // A recycled view may still hold the wheel bitmap or an older swatch, so every branch sets a
      // new image.
      if (position < colors.length) {
         Drawable drawable = BitmapCache.makeGradient (colors[position]);
         imageView.setImageDrawable (drawable);
      } else {
         // last item: a color wheel
         bitmap = Bitmap.createBitmap (size, size, Bitmap.Config.ARGB_8888);
         CanvasPainter painter = new CanvasPainter (new Canvas(bitmap));
         // size/2 is integer division done before widening to float, so 108 gives 54.0 and 107
         // gives 53.0.
         float radius = size/2;
         // A null positions array spaces the seven colors evenly around the center. Red at both
         // ends closes the ring without a seam.
         Shader shader = new SweepGradient(radius, radius, new int[]{ Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED }, null);
         Paint paint = new Paint();
         paint.setShader(shader);
         painter.canvas.drawRect(0, 0, size, size, paint);
         imageView.setImageBitmap(bitmap);
      }

      return imageView;
   }
}
