/*
 * Draws playing cards cut from grid sheets named "cards_<pack>", which have 13 columns and 2 rows
 * for pack 0 or 4 rows otherwise. drawCard turns a card into a key, "_<pack><index>", "joker" or
 * "cards_back", and getBitmap reaches decodeBitmap here for keys not yet cached, which crops the
 * cell out of the sheet. The card size is set by setCardSize when a sheet is decoded, or worked
 * out from the current deck style's sheet, and clearNonPhotos resets it. A one-time rendering
 * probe can set rotationFix, which makes drawCard add one degree to right-angle rotations.
 */
package com.cyvanor.canasta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;

import com.cyvanor.canasta.utils.CanvasPainter;

public class CardBitmapCache extends BitmapCache {
    /**
     * Zero means not yet known; the getters then derive it from the sheet.
     */
    private int cardWidth, cardHeight;

    /**
     * Shared between drawCard and the rendering probe, and reset before each use.
     */
    Matrix matrix = new Matrix();
    /**
     * Static, so the probe runs once per process whatever the number of caches.
     */
    private static boolean rotationChecked = false;
    public static boolean rotationFix = false;

    public CardBitmapCache(MainActivity activity) {
        super(activity);
    }

    /**
     * Negative cards draw nothing. Pack 0 wraps the index at 26 and other packs at 52, so card 30
     * becomes "_04" in pack 0 and "_130" in pack 1; decodeBitmap reads the pack from a single
     * character.
     */
    public void drawCard(CanvasPainter c, int card, int x, int y, int pack, int angle, boolean highlight, boolean front) {
        if (card < 0) {
            return;
        }
        String name;
        if (!front) {
            name = "cards_back";
        } else if (CanastaGame.isJoker(card)) {
            name = "joker";
        } else {
            int i = card % (pack == 0 ? 26 : 52);
            name = "_" + pack + i;
        }
        if (angle == 0) {
            c.drawBitmapAligned(getBitmap(name), x, y, 3);
            if (highlight) {
                // SRC_IN tints only the card's non-transparent pixels with half-transparent green,
                // and the filter is removed afterwards because the paint is shared.
                c.paint.setColorFilter(new PorterDuffColorFilter(0x8000FF00, PorterDuff.Mode.SRC_IN));
                c.drawBitmapAligned(getBitmap(name), x, y, 3);
                c.paint.setColorFilter(null);
            }
        } else {
            if (!rotationChecked) {
                checkSamsungRendering();
            }
            int fixedAngle = angle;
            if (rotationFix && angle % 90 == 0) {
                fixedAngle = angle + 1;
            }
            matrix.reset();
            matrix.setRotate(fixedAngle);
            // Moving the card centre to the origin before the rotation and to (x, y) after it
            // turns the card about its own centre.
            matrix.preTranslate(-getCardWidth() / 2, -getCardHeight() / 2);
            matrix.postTranslate(x, y);
            c.canvas.drawBitmap(getBitmap(name), matrix, c.paint);
        }
    }

    /**
     * Same as drawCard with angle=0 (upright) but x, y are top-left corner.
     */
    public void drawCardAtTopLeft(CanvasPainter c, int card, int x, int y,
                                 int pack, boolean stack) {
        // Shifts the top-left corner to the centre; highlight is on only when stack is false.
        this.drawCard(c, card, x + this.getCardWidth() / 2, y + this.getCardHeight() / 2, pack, 0, !stack, true);
    }

    @Override
    int getColumnCount() {
        return 13;
    }

    @Override
    public void clearNonPhotos() {
        // Zeroing the size makes the getters recompute it from the next sheet.
        cardWidth = 0;
        cardHeight = 0;
        super.clearNonPhotos();
    }

    @Override
    public Bitmap decodeBitmap(String name) {
        if (name.startsWith("_")) {
            // Pack is the single character after "_" and the card number is the rest, so "_130"
            // gives pack 1, card 30.
            int pack = Integer.parseInt(name.substring(1, 2));

            int card = Integer.parseInt(name.substring(2));

            int rank = CanastaGame.rankOf(card);

            // column in the card sheet is the rank shifted by one
            int x = ((rank + 1) % 13);

            // Arguments run left to right, so fetching the sheet, and the getters after it, have
            // set cardWidth and cardHeight before those fields are read.
            return Bitmap.createBitmap(getBitmap("cards_" + pack), x * getCardWidth(), CanastaGame.suitOf(card) * getCardHeight(), cardWidth, cardHeight);
        } else {
            return super.decodeBitmap(name);
        }
    }

    @Override
    public void setCardSize(String name, int scaledWidth, int scaledHeight) {
        // A 1040-pixel-wide sheet gives 80-pixel cards.
        cardWidth = scaledWidth / 13;
        cardHeight = scaledHeight / getRowCount(name);
    }

    @Override
    public int getRowCount(String name) {
        // The 2-row sheet matches drawCard's wrap at 26 cards for pack 0.
        return name.equals("cards_0") ? 2 : 4;
    }

    public int getCardHeight() {
        if (cardHeight <= 0) {
            // Uses the sheet of the current GameStorage.deckStyle with the same 2-or-4 row rule as
            // getRowCount.
            cardHeight = getBitmap("cards_" + GameStorage.deckStyle).getHeight() / (GameStorage.deckStyle == 0 ? 2 : 4);
        }
        return cardHeight;
    }

    public int getCardWidth() {
        if (cardWidth <= 0) {
            cardWidth = getBitmap("cards_" + GameStorage.deckStyle).getWidth() / 13;
        }
        return cardWidth;
    }

    /**
     * Runs only on Lollipop or later for one manufacturer. It draws "cards_back" turned 180
     * degrees into a transparent bitmap two pixels taller after setting a clip from margin, then
     * scans the outer margin rows and columns; any pixel that is not zero there sets rotationFix.
     */
    public void checkSamsungRendering() {
        rotationChecked = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            Bitmap b = getBitmap("cards_back");
            int w = b.getWidth();
            int h = b.getHeight();

            int testHeight = h + 2;
            Bitmap test = Bitmap.createBitmap(w, testHeight, Bitmap.Config.ARGB_8888);
            CanvasPainter c = new CanvasPainter(new Canvas(test));
            test.eraseColor(0);
            int margin = Math.min(3, w / 3);
            c.replaceClip(margin, margin, w - margin * 2, testHeight - margin * 2);

            matrix.reset();
            matrix.setRotate(180f);
            matrix.preTranslate(-w / 2, -h / 2);
            matrix.postTranslate(w / 2, testHeight / 2);
            c.canvas.drawBitmap(b, matrix, c.paint);

            for (int i = 0; i < margin; i++) {
                for (int j = 0; j < w; j++) {
                    if (test.getPixel(j, i) != 0 || test.getPixel(j, testHeight - 1 - i) != 0) {
                        rotationFix = true;
                        return;
                    }
                }
                for (int j = 0; j < testHeight; j++) {
                    if (test.getPixel(i, j) != 0 || test.getPixel(w - 1 - i, j) != 0) {
                        rotationFix = true;
                        return;
                    }
                }
            }
        }
    }
}
