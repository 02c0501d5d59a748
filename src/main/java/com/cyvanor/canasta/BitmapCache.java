/*
 * Keeps up to 150 named bitmaps in three parallel slot arrays and evicts the slot with the oldest
 * use stamp when all are full. getScaledBitmap is the entry point: it finds a cached entry, or
 * decodes an asset through decodeBitmap, which subclasses shape with column, row and card-size
 * hooks. Keys starting with "photo_" are player photos that may be cached at several widths; a
 * missing one triggers one server request and the "ramka_avatar" bitmap is returned meanwhile. The
 * reply arrives through setPhotoBytes, which downsamples and frames it, stores it through
 * setFramedPhoto and clears the loading flag so the next request can go out.
 */
package com.cyvanor.canasta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.cyvanor.canasta.common.ByteChunk;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.CanvasPainter;

public abstract class BitmapCache {
    /**
     * Slot i is free when bitmaps[i] is null; keys[i] may still hold an old key, so every search
     * tests the bitmap before comparing keys.
     */
    private Bitmap[] bitmaps;
    private char[][] keys;
    private int[] lastUsed;
    /**
     * Copied into lastUsed on each hit or store; the slot with the smallest stamp is evicted
     * first, and this class only reads the counter.
     */
    public int useCounter;
    public Paint paint;
    private MainActivity activity;
    /**
     * Allows a single photo request in flight; pendingSize and keepSize remember that request so
     * setPhotoBytes can choose the decode size.
     */
    private boolean loading = false, keepSize = false;
    private int pendingSize = 0;

    public BitmapCache(MainActivity activity) {
        this.activity = activity;
        // If the activity's screen manager or typeface cannot be reached, the exception is dropped
        // and paint keeps its default typeface.
        try {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setTypeface(activity.screenManager.typeface);
        } catch (Exception ignore) {
        }
    }

    /**
     * Adds 120 to each of the red, green and blue bytes, clamps at 255 and leaves alpha zero; for
     * example 0x336699 gives 0xABDEFF, since 0x99 + 120 = 273 clamps to 0xFF.
     */
    public static int lighten(int c) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            int sh = (2 - i) * 8;
            int b = ((c >> sh) & 255) + 120;
            result += (Math.min(b, 255) << sh);
        }
        return result;
    }

    public static Drawable makeGradient(int color) {
        // Alpha is forced to opaque on both ends because lighten returns a zero alpha byte.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color | 0xff000000,
                lighten(color) | 0xff000000});
    }

    public static String getPointsCounterName(int idx) {
        // Index 0 gives green, 1 gives blue and any other value, negatives included, gives red.
        if (idx == 0) {
            return "points_counter_green";
        } else if (idx == 1) {
            return "points_counter_blue";
        } else {
            return "points_counter_red";
        }
    }

    /**
     * Nulls every slot whose key equals the given key exactly, so all cached widths of a photo go
     * at once.
     */
    private synchronized void removeEntries(String key) {
        if (bitmaps == null) {
            return;
        }
        char[] chars = key.toCharArray();
        for (int i = 0; i < 150; i++) {
            if (bitmaps[i] == null || chars.length != keys[i].length) {
                continue;
            }
            int j;
            for (j = 0; j < chars.length && chars[j] == keys[i][j]; j++) {
            }
            if (j >= chars.length) {
                bitmaps[i] = null;
            }
        }
    }

    /**
     * Callers reach this only after getScaledBitmap has allocated the arrays. An existing entry
     * with the same key is replaced, except that photos of a different width are kept beside the
     * new one.
     */
    private synchronized void put(String key, Bitmap b) {
        int i, j;
        boolean isPhoto = isPhotoKey(key);
        char[] chars = key.toCharArray();
        for (i = 0; i < 150; i++) {
            if (bitmaps[i] == null || chars.length != keys[i].length) {
                continue;
            }
            for (j = 0; j < chars.length && chars[j] == keys[i][j]; j++) {
            }
            if (j >= chars.length && (!isPhoto || b.getWidth() == bitmaps[i].getWidth())) {
                bitmaps[i] = null;
            }
        }
        int target = -1;
        for (i = 0; i < 150; i++) {
            if (bitmaps[i] == null) {
                target = i;
                break;
            }
        }
        // The eviction branch runs at most once: it sets target to the least recently stamped
        // slot, and the next pass breaks.
        int victim = 0;
        while (true) {
            if (victim >= 0 && target < 0) {
                victim = -1;
                for (i = 0; i < 150; i++) {
                    if (i == target || bitmaps[i] == null) {
                        continue;
                    }
                    if (victim < 0 || lastUsed[victim] > lastUsed[i]) {
                        victim = i;
                    }
                }
                if (victim >= 0) {
                    bitmaps[victim] = null;
                    if (target < 0) {
                        target = victim;
                    }
                }
            } else {
                break;
            }
        }
        keys[target] = key.toCharArray();
        lastUsed[target] = useCounter;
        bitmaps[target] = b;
    }

    /**
     * The player id is the text after the six-character prefix, so "photo_42" requests player 42;
     * loading stays true until setFramedPhoto or clearLoading resets it.
     */
    private void requestAvatarLoad(String key, int imageSize, boolean keep) {
        if (loading || !activity.serverConnection.loadPhotos) {
            return;
        }
        loading = true;
        pendingSize = imageSize;
        keepSize = keep;
        activity.serverConnection.requestPhoto(Integer.valueOf(key.substring(6)), imageSize);
    }

    /**
     * Number of sheet columns that decodeBitmap divides card sheets into.
     */
    abstract int getColumnCount();

    /**
     * Discards all cached bitmaps except the player photos
     */
    public synchronized void clearNonPhotos() {
        if (bitmaps == null) {
            return;
        }
        for (int i = 0; i < bitmaps.length; i++) {
            // A slot that was never used has a null key and is cleared along with the non-photo
            // entries.
            if (keys[i] == null || !isPhotoKey(new String(keys[i]))) {
                bitmaps[i] = null;
            }
        }
    }

    /**
     * Builds a two-state button: the named icon drawn over "round_button" on a transparent canvas
     * (0xff00ff has a zero alpha byte), and for the pressed state the same image with
     * "round_button_light" layered on top.
     */
    public Drawable makeRoundButton(String name) {
        Bitmap src = getBitmap(name);
        Bitmap bs = getBitmap("round_button");
        Bitmap b = Bitmap.createBitmap(bs.getWidth(), bs.getHeight(), Bitmap.Config.ARGB_8888);
        CanvasPainter c = new CanvasPainter(new Canvas(b));
        b.eraseColor(0xff00ff);
        c.drawBitmapAligned(bs, 0, 0, 20);
        c.drawBitmapAligned(src, bs.getWidth() / 2, bs.getHeight() / 2, 3);
        Drawable normal = new BitmapDrawable(activity.getResources(), b);
        Drawable highlight = new BitmapDrawable(activity.getResources(), getBitmap("round_button_light"));
        Drawable pressed = new LayerDrawable(new Drawable[]{normal, highlight});
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable takes the first matching state, so the wildcard must be added last to
        // act as the default.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(StateSet.WILD_CARD, normal);
        return drawable;
    }

    public Bitmap getBitmap(String key) {
        // Size 0 returns non-photos as stored and photos at the width of "ramka_avatar".
        return getScaledBitmap(key, 0);
    }

    /**
     * A hit needs an exact key and, for photos, a cached width at least imageSize. An equal width
     * is returned at once; a wider one becomes the fallback. With size 0 (keep) the widest
     * fallback is scaled down and stored; otherwise the narrowest one is returned unscaled. For
     * example, with widths 120 and 200 cached and a request for 100, the 120 bitmap is returned.
     */
    public synchronized Bitmap getScaledBitmap(String key, int imageSize) {
        if (bitmaps == null) {
            bitmaps = new Bitmap[150];
            keys = new char[150][];
            lastUsed = new int[150];
        }
        int i, j;

        boolean isPhoto = isPhotoKey(key), keep = false;
        if (isPhoto) {
            if (imageSize == 0) {
                imageSize = getBitmap("ramka_avatar").getWidth();
                keep = true;
            }
        }
        char[] chars = key.toCharArray();
        int fallback = -1;
        for (i = 0; i < 150; i++) {
            if (bitmaps[i] == null || chars.length != keys[i].length) {
                continue;
            }
            for (j = 0; j < chars.length && chars[j] == keys[i][j]; j++) {
            }
            if (j >= chars.length && (!isPhoto || imageSize <= bitmaps[i].getWidth())) {
                if (!isPhoto || imageSize >= bitmaps[i].getWidth()) {
                    lastUsed[i] = useCounter;
                    return bitmaps[i];
                }
                if (fallback < 0 || (!keep && bitmaps[i].getWidth() < bitmaps[fallback].getWidth()) ||
                        (keep && bitmaps[i].getWidth() > bitmaps[fallback].getWidth())) {
                    fallback = i;
                }
            }
        }
        if (isPhoto && keep && fallback >= 0) {
            Bitmap b = Bitmap.createScaledBitmap(bitmaps[fallback], imageSize, imageSize, true);
            put(key, b);
            return b;
        } else if (isPhoto && !keep && fallback >= 0) {
            lastUsed[fallback] = useCounter;
            return bitmaps[fallback];
        }
        // A photo with no usable cached width gets a server request, and the frame bitmap stands
        // in until setFramedPhoto stores the result.
        if (isPhotoKey(key)) {
            requestAvatarLoad(key, imageSize, keep);
            return getBitmap("ramka_avatar");
        }
        // Any Throwable while decoding, out-of-memory included, yields null, and a null bitmap is
        // never stored.
        try {
            Bitmap bitmap = decodeBitmap(key);
            if (bitmap != null)
                put(key, bitmap);

            return bitmap;
        } catch (Throwable ignore) {
            return null;
        }
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Loads and scales the named bitmap, subclasses may override this to produce their own bitmaps
     * @param key Name of bitmap
     * @return bitmap
     */
    public Bitmap decodeBitmap(String key) {
        // A missing or empty asset gives null.
        ByteChunk ch = activity.assetLoader.loadAsset(key + ".png");
        byte[] buf = ch.data;
        if (buf == null || buf.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);

        int columns = 1, rows = 1;
        // Card sheets, apart from "cards_back", are grids, so the scale is worked out for one cell
        // rather than the whole sheet.
        if (key.startsWith("cards_") && !key.equals("cards_back")) {
            columns = getColumnCount();
            rows = getRowCount(key);
        }
        // Scaling one cell and multiplying back keeps every cell a whole number of pixels: with a
        // 1300-pixel sheet and 13 columns the cell is 100, and a scaled cell of 80 gives 1040.
        // Math.max keeps both sizes at least 1.
        int scaledWidth = Math.max(1, GameScreenFragment.computeScale(bitmap.getWidth() / columns, ch.sourceWidth) * columns),
                scaledHeight = Math.max(1, GameScreenFragment.computeScale(bitmap.getHeight() / rows, ch.sourceWidth) * rows);

        if (key.startsWith("cards_") && !key.equals("cards_back")) {
            // The subclass gets the scaled sheet size before the bitmap is resized, so the card
            // size matches the stored sheet.
            setCardSize(key, scaledWidth, scaledHeight);
        }

        if ((scaledWidth != bitmap.getWidth()) || (scaledHeight != bitmap.getHeight())) {
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        }
        return bitmap;
    }

    public boolean isPhotoKey(String key) {
        return key.startsWith("photo_");
    }

    /**
     * Drops the cached photo of a player and notifies the screens
     * @param player Player id of avatar to discard
     */
    public void refreshPhoto(int player) {
        // Dropping every width makes the next lookup ask the server again once no request is
        // pending.
        String key = "photo_" + player;
        evictPhoto(key);
        activity.showScreenWithId(ScreenCommand.PLAYER_CHANGES, player);
    }

    public void setPhotoBytes(int player, byte[] buf) {

        Bitmap b = null;
        if (buf != null) {
            try {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                // Only the dimensions are read here, so the photo is not yet decoded into memory.
                BitmapFactory.decodeByteArray(buf, 0, buf.length, op);
                int rw = op.outWidth, rh = op.outHeight;
                int requestSize = getBitmap("ramka_avatar").getWidth();
                // Target is the frame width, unless the pending request asked for at least that
                // size, asked to keep its size, or the photo is narrower than the frame; then the
                // pending size is used.
                if (pendingSize >= requestSize || keepSize || requestSize > rw) {
                    requestSize = pendingSize;
                }
                op.inJustDecodeBounds = false;
                // smallest power-of-two sample size that brings the photo under twice the requested size
                for (int s = 1; b == null && s < rw && s < rh; s = s * 2) {
                    // For an 800×600 photo and a target of 100, sample sizes 1, 2 and 4 fail the
                    // test (200 is not below 200), and 8 decodes about 100×75. An OutOfMemoryError
                    // moves on to the next doubling.
                    if ((rw / s < requestSize * 2) && (rh / s < requestSize * 2)) {
                        try {
                            op.inSampleSize = s;
                            b = BitmapFactory.decodeByteArray(buf, 0, buf.length, op);
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }
                if (b != null) {
                    // The decoded photo is stretched to a square of the target size.
                    b = Bitmap.createScaledBitmap(b, requestSize, requestSize, true);
                }
            } catch (Exception ignore) {
            }
        }

        // A null result still goes through setPhoto, which stores the frame under the key and
        // clears the loading flag.
        setPhoto(player, b);
    }

    public synchronized void evictPhotos() {
        if (bitmaps == null) {
            return;
        }
        char chars[] = "photo_".toCharArray();
        for (int i = 0; i < 150; i++) {
            // Prefix match: every key beginning with "photo_" is removed, whatever its player or
            // width.
            if (bitmaps[i] == null || chars.length > keys[i].length) {
                continue;
            }
            int j;
            for (j = 0; j < chars.length && chars[j] == keys[i][j]; j++) {
            }
            if (j >= chars.length) {
                bitmaps[i] = null;
            }
        }
    }

    public void evictPhoto(String key) {
        if (isPhotoKey(key)) {
            removeEntries(key);
        }
    }

    /**
     * Lets a new photo request go out without a reply to the current one.
     */
    public void clearLoading() {
        loading = false;
    }

    public void setPhoto(int player, Bitmap b) {
        setFramedPhoto(player, b, false);
    }

    public void setFramedPhoto(int player, Bitmap b, boolean clear) {
        Bitmap framed;
        if (b == null) {
            // With no photo, the frame itself is stored under the player key, so later lookups hit
            // it and do not request again.
            framed = getBitmap("ramka_avatar");
        } else {
            int w = b.getWidth();

            // The square canvas takes the photo's width; the frame is stretched over the whole
            // square on top of the photo.
            framed = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            CanvasPainter c = new CanvasPainter(new Canvas(framed));
            framed.eraseColor(0xff00ff);

            c.drawBitmapAligned(b, 0, 0, 20);
            Bitmap bs = getBitmap("ramka_avatar");
            c.canvas.drawBitmap(bs, new Rect(0, 0, bs.getWidth(), bs.getHeight()), new Rect(0, 0, w, w), c.paint);
            framed = Bitmap.createBitmap(framed);
        }
        // Clearing first drops every width; without it put replaces only an entry of the same
        // width.
        if (clear) {
            evictPhoto("photo_" + player);
        }

        put("photo_" + player, framed);
        loading = false;
        activity.showScreenWithId(ScreenCommand.PLAYER_CHANGES, player);
    }

    /**
     * Called by decodeBitmap with the scaled size of a card sheet.
     */
    public abstract void setCardSize(String key, int scaledWidth, int scaledHeight);

    public abstract int getRowCount(String name);
}
