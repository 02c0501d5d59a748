/*
 * Builds a NinePatchDrawable from an ordinary bitmap by writing the nine-patch chunk by hand. The
 * chunk is 84 bytes: a 32-byte header, two x divs and two y divs, and nine colours, in native byte
 * order.
 */
package com.cyvanor.canasta.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds nine-patches from plain bitmaps at run time.
 */
public class NinePatchUtils {
	/**
	 * Written unchanged into all nine colour slots of the chunk.
	 */
	private static final int NO_COLOR = 1;

	/**
	 * left/right and top/bottom are the fixed borders; the part between them stretches. The
	 * padding is the content inset reported by getPadding().
	 */
	public static NinePatchDrawable createNinePatch(Resources res, Bitmap bitmap, int left, int right, int top, int bottom,
			int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
		// The serialized Res_png_9patch: header, two x divs, two y divs, one colour per patch
		ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
		chunk.put((byte) 0).put((byte) 2).put((byte) 2).put((byte) 9);
		// Offsets of the div arrays: x divs start right after the 32-byte header, and y divs 8
		// bytes later, at 40.
		chunk.putInt(32).putInt(40);
		chunk.putInt(paddingLeft).putInt(paddingRight).putInt(paddingTop).putInt(paddingBottom);
		// Colours follow the four ints of divs, at 40 + 8 = 48.
		chunk.putInt(48);
		// Stretch spans are start and end coordinates, not widths. Example: width 100, left 10,
		// right 20 gives x divs 10 and 80.
		chunk.putInt(left).putInt(bitmap.getWidth() - right);
		chunk.putInt(top).putInt(bitmap.getHeight() - bottom);
		for (int i = 0; i < 9; i++)
			chunk.putInt(NO_COLOR);
		// The Rect constructor takes (left, top, right, bottom), so here each field holds an
		// inset.
		Rect padding = new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
		return new NinePatchDrawable(res, bitmap, chunk.array(), padding, null);
	}
}
