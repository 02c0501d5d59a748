/*
 * Small drawing helper around a Canvas and one shared Paint. It offers filled rectangles,
 * one-pixel borders, nine-patches expanded to their minimum size, and bitmaps and text anchored by
 * alignment bit flags. Clipping works by keeping at most one saved state above the base: clipRect
 * narrows the clip, replaceClip resets it first, and restoreClip returns to save count 1.
 */
package com.cyvanor.canasta.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class CanvasPainter
{
  /**
   * Every draw call uses this paint, so the colour and style set by one call carry over to the
   * next.
   */
  public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  public Canvas canvas;
  
  protected Rect tempRect = new Rect();
  Rect src = new Rect();
  
  public CanvasPainter(Canvas c)
  {
    canvas = c;
  }
  
  /**
   * Only the typeface is taken from pt; its other settings are not copied.
   */
  public CanvasPainter(Canvas c, Paint pt)
  {
    canvas = c;
    paint.setTypeface(pt.getTypeface());
  }
  
  public void clipRect(int x, int y, int w, int h)
  {
    // Saves only when nothing has been saved yet, so that restoreClip can return to count 1.
    // Repeated calls intersect with the current clip.
    if (canvas.getSaveCount() == 1) {
      canvas.save();
    }
    canvas.clipRect(x, y, x + w, y + h);
  }
  
  /**
   * Grows the rectangle by the patch's padding so that the content area matches the given box,
   * then centres it up to the minimum size. Example: width 10 with padding 4 and 4 becomes 18,
   * with left moved by -4; with a minimum of 30, left moves a further 6 and width becomes 30.
   */
  public void drawNinePatch(NinePatchDrawable patch, int left, int top, int width, int height)
  {
    Rect padding = new Rect();
    
    patch.getPadding(padding);
    left -= padding.left;
    top -= padding.top;
    width += padding.left + padding.right;
    height += padding.top + padding.bottom;
    if (width < patch.getMinimumWidth())
    {
      left -= (patch.getMinimumWidth() - width) / 2;
      width = patch.getMinimumWidth();
    }
    if (height < patch.getMinimumHeight())
    {
      top -= (patch.getMinimumHeight() - height) / 2;
      height = patch.getMinimumHeight();
    }
    patch.setBounds(left, top, width + left, height + top);
    patch.draw(canvas);
  }
  
  public void drawNinePatchSized(NinePatchDrawable patch, int left, int top, int width, int height)
  {
    if (width < patch.getMinimumWidth())
    {
      left -= (patch.getMinimumWidth() - width) / 2;
      width = patch.getMinimumWidth();
    }
    if (height < patch.getMinimumHeight())
    {
      top -= (patch.getMinimumHeight() - height) / 2;
      height = patch.getMinimumHeight();
    }
    patch.setBounds(left, top, width + left, height + top);
    patch.draw(canvas);
  }
  
  /**
   * Bit 0x8 makes x the right edge and 0x1 the horizontal centre; 0x20 makes y the bottom and 0x2
   * the vertical centre. Example: a 40px bitmap with 0x1 at x=100 is drawn from x=80.
   */
  public void drawBitmapAligned(Bitmap bitmap, int x, int y, int align)
  {
    if ((align & 0x8) != 0) {
      x -= bitmap.getWidth();
    }
    if ((align & 0x1) != 0) {
      x -= bitmap.getWidth() / 2;
    }
    if ((align & 0x20) != 0) {
      y -= bitmap.getHeight();
    }
    if ((align & 0x2) != 0) {
      y -= bitmap.getHeight() / 2;
    }
    canvas.drawBitmap(bitmap, x, y, paint);
  }
  
  /**
   * The right and bottom lines are drawn at left+width and top+height, so the outline covers
   * (width+1)×(height+1) pixels.
   */
  public void drawBorder(int left, int top, int width, int height)
  {
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(left, top, left + width, top + 1, paint);
    canvas.drawRect(left, top + height, left + width, top + height + 1, paint);
    canvas.drawRect(left, top, left + 1, top + height, paint);
    canvas.drawRect(left + width, top, left + width + 1, top + height + 1, paint);
  }
  
  /**
   * y starts as the baseline. Bit 0x10 places the font's top at y, 0x20 its bottom, and 0x2 its
   * vertical centre. Bits 0x8 and 0x1 shift x by the measured width; the centred case truncates
   * the width to an int before halving it.
   */
  public void drawText(String text, float x, float y, int align)
  {
    Paint.FontMetrics fm = paint.getFontMetrics();
    if ((align & 0x10) != 0) {
      y -= fm.top;
    }
    if ((align & 0x20) != 0) {
      y -= fm.bottom;
    }
    if ((align & 0x2) != 0) {
      y -= (fm.top + fm.bottom) / 2.0F;
    }
    if ((align & 0x8) != 0) {
      x -= paint.measureText(text);
    }
    if ((align & 0x1) != 0) {
      x -= (int)paint.measureText(text) / 2;
    }
    canvas.drawText(text, x, y, paint);
  }
  
  public void fillRect(int left, int top, int width, int height)
  {
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRect(left, top, left + width, top + height, paint);
  }
  
  public int getClipHeight()
  {
    return canvas.getClipBounds().height();
  }
  
  public int getClipWidth()
  {
    return canvas.getClipBounds().width();
  }
  
  public int getClipLeft()
  {
    return canvas.getClipBounds().left;
  }
  
  public int getClipTop()
  {
    return canvas.getClipBounds().top;
  }
  
  public void restoreClip()
  {
    if (canvas.getSaveCount() > 0) {
      canvas.restoreToCount(1);
    }
  }
  
  public void setCanvas(Canvas c)
  {
    canvas = c;
  }
  
  public void replaceClip(int x, int y, int w, int h)
  {
    // Throws away any earlier clip before saving again, so the new rectangle replaces the old clip
    // instead of intersecting with it.
    if (canvas.getSaveCount() > 0) {
      canvas.restoreToCount(1);
    }
    canvas.save();
    canvas.clipRect(x, y, x + w, y + h);
  }
  
  public void setColor(int color)
  {
    // The alpha is forced to opaque; for example, 0x00FF0000 is drawn as 0xFFFF0000.
    paint.setColor(color | 0xFF000000);
  }
}
