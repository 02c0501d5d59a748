/*
 * Base screen that puts the activity's shared surface view on screen, hands itself to the game
 * loop in onStart and pauses the loop in onStop. Touch input lands in onTouchDown and onTouchUp,
 * which record positions and pending flags; endTouch clears those flags once they are handled and
 * asks for a redraw. Drawing helpers paint backgrounds, panels, buttons, avatars and player slots
 * from bitmaps in the activity's card bitmap cache, and measure text with that cache's shared
 * paint. Static fields hold the screen and scaled sizes, and setScreenSize must run before
 * initSizes because computeScale reads the scaled size.
 */
package com.cyvanor.canasta.common;

import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.BitmapCache;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.StoreConfig;
import com.cyvanor.canasta.chat.BanListener;
import com.cyvanor.canasta.utils.BackHandler;
import com.cyvanor.canasta.utils.CanvasPainter;

public class GameScreenFragment extends Fragment implements BackHandler, BanListener {
	
	/**
	 * Set outside this class; isPortrait, drawBackground and setScreenSize read it, and
	 * setScreenSize compares new sizes against it.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * Read by computeScale and written only by setScreenSize, so it stays zero until that runs.
	 */
	private static int scaledWidth;
	private static int scaledHeight;
	/**
	 * Pixel text sizes, filled by initSizes from sizes tuned for a 320-wide screen.
	 */
	public static int smallTextSize;
	public static int mediumTextSize;
	public static int largeTextSize;
	/**
	 * Set by input handling, onStart, endTouch, ban updates and requestRedraw to ask for a new
	 * frame.
	 */
	public boolean redrawNeeded;
	public long lastFrameTime;
	
	/**
	 * A press sets current, previous and down positions to the same point, so a drag starts with
	 * zero movement. After each handled event, endTouch copies current into previous.
	 */
	public int touchX, touchY;
	public int prevTouchX, prevTouchY;
	public int downX, downY;
	public boolean gestureActive;
	
	/**
	 * touching follows the finger. The pending flags mark a press or release not yet handled and
	 * stay set until endTouch.
	 */
	public boolean touching;
	public boolean pendingTouchDown;
	public boolean pendingTouchUp;

	protected MainActivity activity;
	/**
	 * Loaded in onStart, so drawPanel works only after the fragment has started;
	 * panelPaddingBottom holds its bottom nine-patch padding.
	 */
	private NinePatchDrawable panelBackground;
	public int panelPaddingBottom;

	public GameScreenFragment() {
	}

	/**
	 * Must run after setScreenSize, since computeScale reads the scaled size that setScreenSize
	 * stores.
	 */
	static void initSizes() {
		smallTextSize = computeScale(12, 320);
		mediumTextSize = computeScale(17, 320);
		largeTextSize = computeScale(19, 320);
	}

	public void setTouchPosition(int touchX, int touchY) {
		this.touchX = touchX;
		this.touchY = touchY;
	}
	
	public void onTouchDown(int x, int y) {
		touching = true;
		pendingTouchDown = true;
		touchX = prevTouchX = downX = x;
		touchY = prevTouchY = downY = y;
	}

	public void onTouchUp(int x, int y) {
		touching = false;
		pendingTouchUp = true;
		touchX = x;
		touchY = y;
	}

	/**
	 * Font metrics top lies above the baseline and is negative, so negating it and adding bottom
	 * gives the full line height. Like the other measuring methods, this changes the text size of
	 * the shared paint.
	 */
	public int getTextHeight(int textSize) {
		activity.cardBitmapCache.paint.setTextSize(textSize);
		return (int) (-activity.cardBitmapCache.paint.getFontMetrics().top + activity.cardBitmapCache.paint.getFontMetrics().bottom);
	}

	/**
	 * A null array counts as empty. The result is always a new array one longer, e.g.
	 * appendInt({4,5}, 6) gives {4,5,6}, so the caller must keep the returned array.
	 */
	public static int[] appendInt(int[] a, int value) {
		int[] na;
		if (a == null) na = new int[1];
		else {
			na = new int[a.length + 1];
			System.arraycopy(a, 0, na, 0, a.length);
		}
		na[na.length - 1] = value;
		return na;
	}

	public static String[] appendString(String[] a, String value) {
		String[] na;
		if (a == null) na = new String[1];
		else {
			na = new String[a.length + 1];
			System.arraycopy(a, 0, na, 0, a.length);
		}
		na[na.length - 1] = value;
		return na;
	}

	/**
	 * Only the outer array is new; the rows are shared by reference with the input.
	 */
	public static int[][] appendIntRow(int[][] a, int[] row) {
		int[][] na;
		if (a == null) na = new int[1][];
		else {
			na = new int[a.length + 1][];
			System.arraycopy(a, 0, na, 0, a.length);
		}
		na[na.length - 1] = row;
		return na;
	}

	public static String[][] appendStringRow(String[][] a, String[] row) {
		String[][] na;
		if (a == null) na = new String[1][];
		else {
			na = new String[a.length + 1][];
			System.arraycopy(a, 0, na, 0, a.length);
		}
		na[na.length - 1] = row;
		return na;
	}

	/**
	 * where may range from 0 to a.length, e.g. insertInt({1,2,3}, 1, 9) gives {1,9,2,3}. With a
	 * null array, only 0 is in range.
	 */
	public static int[] insertInt(int[] a, int where, int value) {
		int[] na;
		if (a == null) na = new int[1];
		else {
			na = new int[a.length + 1];
			System.arraycopy(a, 0, na, 0, where);
			System.arraycopy(a, where, na, where + 1, a.length - where);
		}
		na[where] = value;
		return na;
	}

	public static float[][] insertFloatRow(float[][] a, int where, float[] row) {
		float[][] na;
		if (a == null) na = new float[1][];
		else {
			na = new float[a.length + 1][];
			System.arraycopy(a, 0, na, 0, where);
			System.arraycopy(a, where, na, where + 1, a.length - where);
		}
		na[where] = row;
		return na;
	}

	public static int[][] insertIntRow(int[][] a, int where, int[] row) {
		int[][] na;
		if (a == null) na = new int[1][];
		else {
			na = new int[a.length + 1][];
			System.arraycopy(a, 0, na, 0, where);
			System.arraycopy(a, where, na, where + 1, a.length - where);
		}
		na[where] = row;
		return na;
	}

	/**
	 * where must index an existing element, e.g. removeInt({1,2,3}, 1) gives {1,3}. A null array
	 * gives an empty one.
	 */
	public static int[] removeInt(int[] a, int where) {
		int[] na;
		if (a == null) na = new int[0];
		else {
			na = new int[a.length - 1];
			System.arraycopy(a, 0, na, 0, where);
			System.arraycopy(a, where + 1, na, where, na.length - where);
		}
		return na;
	}

	public static int[][] removeIntRow(int[][] a, int where) {
		int[][] na;
		if (a == null) na = new int[0][];
		else {
			na = new int[a.length - 1][];
			System.arraycopy(a, 0, na, 0, where);
			System.arraycopy(a, where + 1, na, where, na.length - where);
		}
		return na;
	}

	/**
	 * A null first array yields a copy of b. b itself must not be null, since its length is read.
	 */
	public static int[] concatInts(int[] a, int[] b) {
		int[] na;
		if (a == null) na = new int[b.length];
		else {
			na = new int[a.length + b.length];
			System.arraycopy(a, 0, na, 0, a.length);
		}
		System.arraycopy(b, 0, na, na.length - b.length, b.length);
		return na;
	}

	/**
	 * Scales a size tuned for a screen of width originalWidth to the current scaled screen.
	 * StoreConfig.screenSizes is read as a list of short/long side pairs, indexed in steps of two.
	 */
	public static int computeScale(int defaultSize, int originalWidth) {

		// find best fitting screen size (minimum difference of aspects)
		int best = 0;
		int shortSide = scaledWidth, longSide = scaledHeight;
		if (shortSide > longSide) {
			shortSide = scaledHeight;
			longSide = scaledWidth;
		}

		// Starts from the first pair and keeps whichever pair's aspect is closest to the screen's;
		// on a tie, the earlier pair stays.
		for (int i = 2; i < StoreConfig.screenSizes.length; i += 2) {
			double bestDifference = AssetLoader.aspectDifference(shortSide, longSide, StoreConfig.screenSizes[best], StoreConfig.screenSizes[best + 1]);
			double difference = AssetLoader.aspectDifference(shortSide, longSide, StoreConfig.screenSizes[i], StoreConfig.screenSizes[i + 1]);
			if (bestDifference > difference) best = i;
		}


		// find original screen size used to store default value
		int i;
		// Walks down from the last pair and stops at the largest pair whose short side is at most
		// originalWidth, or at index 0 if there is none.
		for (i = StoreConfig.screenSizes.length - 2; i > 1 && originalWidth < StoreConfig.screenSizes[i]; i -= 2) ;


		// calculate most fitting screen size
		int prev;
		// Moves one pair at a time toward the best pair, scaling at each step by the smaller of
		// the two side ratios. For example, 12 tuned for 320x480 and moved to 480x800 becomes
		// min(12*480/320, 12*800/480) = min(18, 20) = 18. Integer division truncates at every
		// step.
		while (i != best) {
			if (i > best) {
				prev = i - 2;
			} else {
				prev = i + 2;
			}

			defaultSize = Math.min(defaultSize * StoreConfig.screenSizes[prev] / StoreConfig.screenSizes[i],
					defaultSize * StoreConfig.screenSizes[prev + 1] / StoreConfig.screenSizes[i + 1]);
			i = prev;
		}


		// ensure the size fits on any orientation
		return Math.min(defaultSize * shortSide / StoreConfig.screenSizes[best],
				defaultSize * longSide / StoreConfig.screenSizes[best + 1]);
	}
	
	/**
	 * Takes w and h only when both the long and short sides are at least the screen's and less
	 * than about 11% larger; otherwise it falls back to the screen size. With a 1080x1920 screen,
	 * 1080x2000 is accepted because 0.9*2000 = 1800 < 1920, but 1080x2200 is not because 1980 is
	 * not below 1920. Sides are compared by length, so orientation does not matter.
	 */
	public static void setScreenSize(int w, int h) {
		if (Math.max(w, h) >= Math.max(screenWidth, screenHeight) && 0.9 * Math.max(w, h) < Math.max(screenWidth, screenHeight) &&
				Math.min(w, h) >= Math.min(screenWidth, screenHeight) && 0.9 * Math.min(w, h) < Math.min(screenWidth, screenHeight)) {
			
			scaledWidth = w;
			scaledHeight = h;
					
		} else {
			scaledWidth = screenWidth;
			scaledHeight = screenHeight;		
		}
		
	}

    /**
     * Tests the current touch point, not x and y, which give the button's top-left corner; the hit
     * area is the circle inscribed in the button image. With radius 40 at (100, 100), a touch at
     * (150, 130) lies 10 and -10 from the centre and counts as inside.
     */
    public boolean isInRoundButton(int x, int y) {
		double r = getImageWidth("round_button") / 2.;
		double dx = touchX - x - r, dy = touchY - y - r;
		return dx * dx + dy * dy <= r * r;
	}

	/**
	 * Two pixels of margin are removed first. Too-long text grows a prefix plus '.' until it
	 * reaches the width, then steps back one character and past trailing spaces or a high
	 * surrogate, so a surrogate pair is never split. The result ends in a single '.', and at worst
	 * is just '.'.
	 */
	public String ellipsize(String str, int maxWidth, int textSize) {
		maxWidth -= 2;
		if (measureTextWidth(str, textSize) > maxWidth) {
			int i = 0, k = 0;
			while (k < maxWidth) {
				k = measureTextWidth(str.substring(0, ++i) + '.', textSize);
			}
			do i--;
			while (i > 0 && (str.charAt(i - 1) == ' ' ||
					(str.charAt(i - 1) >= Character.MIN_HIGH_SURROGATE && str.charAt(i - 1) <= Character.MAX_HIGH_SURROGATE)));
			str = str.substring(0, i) + '.';
		}
		return str;
	}

	/**
	 * Returns one entry per line, or null for empty text. Each '\n' starts a new line. A segment
	 * too wide for maxWidth breaks at a space before the overflow, and a word with no fitting
	 * space is cut character by character, after the last fitting '-', '.' or '@' when there is
	 * one.
	 */
	public String[] wrapText(String text, int maxWidth, int textSize) {
		String[] result = null;
		char[] forcedBreaks = new char[]{'-', '.', '@'};
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf('\n', pos);
			int loc = -1;
			if (end < 0) end = text.length();
			int k = measureTextWidth(text.substring(pos, end), textSize);
			if (k > maxWidth) {
				// Walks from space to space, measuring the prefix up to and including each one,
				// until a prefix is wider than maxWidth or no space is left.
				for (end = pos; end >= 0; end = text.indexOf(' ', loc)) {
					loc = end + 1;
					k = measureTextWidth(text.substring(pos, loc), textSize);
					if (k > maxWidth) break;
				}
				if (end < 0) end = text.lastIndexOf(' ');
				else end = text.lastIndexOf(' ', end - 1);
				end++;
				if (end <= pos) { // wrap long words, preferring a break after '-', '.' or '@'
					end = pos + 1;
					int lastbreak = -1;
					while (true) {
						loc = end + 1;
						k = measureTextWidth(text.substring(pos, loc), textSize);
						if (k > maxWidth) break;
						for (int z = 0; z < 3; z++) {
							if (text.charAt(end) == forcedBreaks[z]) {
								lastbreak = end;
							}
						}
						end++;
					}
					// Cutting after a found break character takes precedence over cutting at the
					// width limit.
					if (lastbreak > 0) end = lastbreak + 1;
				}
			}
			// Carriage returns become spaces and the line is trimmed, so spaces at a break point
			// never show.
			String line = text.substring(pos, end).replace('\r', ' ').trim();
			result = appendString(result, line);
			// The newline is consumed here, and spaces after a break are skipped, so the next line
			// starts at visible text.
			if (end < text.length() && text.charAt(end) == '\n') end++;
			pos = end;
			while (pos < text.length() && text.charAt(pos) == ' ') pos++;
		}
		return result;
	}

	/**
	 * Online, the seat holds a server user id whose display name is shown. Offline, the name comes
	 * from the stored seat label.
	 */
	public String getPlayerName(int seat, boolean online) {
		if (online) return activity.serverConnection.getDisplayName(activity.serverConnection.seats[seat]);
		else return activity.storage.getLabel(seat);
	}
	
	/**
	 * seat is not read, since every seat uses the same images. The height stacks the avatar frame
	 * above the name plate, matching drawPlayerSlot.
	 */
	public int getSlotWidth(int seat) {
		return getImageWidth("place_green1");
	}

	public int getSlotHeight(int seat) {
		return getImageHeight("place_green1") + getImageHeight("ramka_avatar");
	}

	public int getTextAscent(int textSize) {
		activity.cardBitmapCache.paint.setTextSize(textSize);
		return (int) -activity.cardBitmapCache.paint.getFontMetrics().top;
	}

	public int measureTextWidth(String text, int textSize) {
		activity.cardBitmapCache.paint.setTextSize(textSize);
		return (int) activity.cardBitmapCache.paint.measureText(text);
	}

	@Override
	public void onBanUpdated(int playerId) {
		redrawNeeded = true;
	}

	/**
	 * Pausing the shared game loop stops frames for this screen until onStart unpauses it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		activity.gameLoop.paused = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity is assigned here, before onStart and every drawing helper read it.
		activity = (MainActivity) getActivity();
		// the surface view can only have one parent, so an attached one is replaced by a new view
		if (activity.surfaceView.getParent() != null) {
			((ViewGroup) activity.surfaceView.getParent()).removeView(activity.surfaceView);
			activity.surfaceView = new GameSurfaceView(activity);
		}
		return activity.surfaceView;
	}

	@Override
	public void onStart() {
		super.onStart();
		panelBackground = (NinePatchDrawable) ContextCompat.getDrawable(activity, R.drawable.place_all);
		Rect bounds = new Rect();
		panelBackground.getPadding(bounds);
		panelPaddingBottom = bounds.bottom;
		lastFrameTime = 0;
		// onViewReady runs before endTouch clears touch state left from earlier. The game loop
		// gets this screen and resumes only after that setup.
		onViewReady();
		endTouch();
		activity.gameLoop.screen = this;
		activity.gameLoop.paused = false;
		redrawNeeded = true;
		activity.surfaceView.resume();
	}

	/**
	 * touching is left as it is; only the pending flags and the gesture are cleared. A redraw is
	 * requested when any of them, or a held touch, was active.
	 */
	public void endTouch() {
		if (pendingTouchDown || pendingTouchUp || touching || gestureActive) redrawNeeded = true;
		pendingTouchDown = false;
		pendingTouchUp = false;
		gestureActive = false;
		prevTouchX = touchX;
		prevTouchY = touchY;
	}

	/**
	 * A square screen counts as portrait.
	 */
	public boolean isPortrait() {
		return screenWidth <= screenHeight;
	}

	public int getRoundButtonWidth() {
		return getImageWidth("round_button");
	}

	public int getRoundButtonHeight() {
		return getImageHeight("round_button");
	}

	/**
	 * Empty here; onStart calls it after loading the panel and before touch state is reset.
	 */
	public void onViewReady() {
	}

	public void drawBackground(CanvasPainter p) {
		// The gradient runs from a lightened background colour at the top to the plain colour at
		// the bottom. OR-ing with 0xff000000 forces full opacity whatever alpha the stored colour
		// has.
		Shader shader = new LinearGradient(0, 0, 0, screenHeight,
				BitmapCache.lighten(GameStorage.backgroundColor) | 0xff000000,
				GameStorage.backgroundColor | 0xff000000, Shader.TileMode.CLAMP);
		p.paint.setShader(shader);
		p.canvas.drawPaint(p.paint);
		// The intro image is drawn faintly at alpha 20, then alpha and shader are reset so later
		// drawing with the same paint is unaffected.
		p.paint.setAlpha(20);
		drawBitmap(p, "intro", screenWidth / 2, screenHeight / 2, 3);
		p.paint.setAlpha(255);
		p.paint.setShader(null);
	}

	public void drawContent(CanvasPainter p) {
	}

	public void drawPanel(CanvasPainter p, int x, int y, int width, int height) {
		p.drawNinePatch(panelBackground, x, y, width, height);
	}

	/**
	 * Stretches a plain bitmap like a nine-patch: corners are copied unscaled, edges stretch the
	 * single middle column or row, and the centre stretches the middle pixel. For a 40x40 image in
	 * a 100x30 box, xw = 20 and yh = 15. The top and bottom edges then stretch column 20 across
	 * x+20..x+80, and since 30 is not above 2*15, no side edges or centre are drawn.
	 */
	public void drawNinePatch(CanvasPainter p, String imageName, int x, int y, int width, int height) {

		Bitmap b = activity.cardBitmapCache.getBitmap(imageName);
		int iw = b.getWidth();
		int ih = b.getHeight();
		Rect sbounds = new Rect();
		Rect bounds = new Rect();
		// Half of the smaller of box and image size, rounded up, so opposite corners overlap by at
		// most one pixel in a small box.
		int xw = (Math.min(width, iw) + 1) / 2;
		int yh = (Math.min(height, ih) + 1) / 2;

		// corners
		for (int i = 0; i < 4; i++) {
			boolean topSide = i % 2 == 0;
			boolean leftSide = i / 2 == 0;
			sbounds.left = leftSide ? 0 : iw - xw;
			sbounds.top = topSide ? 0 : ih - yh;
			sbounds.right = sbounds.left + xw;
			sbounds.bottom = sbounds.top + yh;
			bounds.left = x + (leftSide ? 0 : width - xw);
			bounds.top = y + (topSide ? 0 : height - yh);
			bounds.right = bounds.left + xw;
			bounds.bottom = bounds.top + yh;
			p.canvas.drawBitmap(b, sbounds, bounds, p.paint);
		}

		// horizontal
		if (width > xw * 2) {
			int midX = iw / 2;
			sbounds.set(midX, 0, midX + 1, yh);
			bounds.set(x + xw, y, x + width - xw, y + yh);
			p.canvas.drawBitmap(b, sbounds, bounds, p.paint);
			sbounds.set(midX, ih - yh, midX + 1, ih);
			bounds.set(x + xw, y + height - yh, x + width - xw, y + height);
			p.canvas.drawBitmap(b, sbounds, bounds, p.paint);
		}

		// vertical
		if (height > yh * 2) {
			int midY = ih / 2;
			sbounds.set(0, midY, xw, midY + 1);
			bounds.set(x, y + yh, x + xw, y + height - yh);
			p.canvas.drawBitmap(b, sbounds, bounds, p.paint);
			sbounds.set(iw - xw, midY, iw, midY + 1);
			bounds.set(x + width - xw, y + yh, x + width, y + height - yh);
			p.canvas.drawBitmap(b, sbounds, bounds, p.paint);
		}

		// center
		if (width > xw * 2 && height > yh * 2) {
			int midX = iw / 2;
			int midY = ih / 2;
			sbounds.set(midX, midY, midX + 1, midY + 1);
			bounds.set(x + xw, y + yh, x + width - xw, y + height - yh);
			p.canvas.drawBitmap(b, sbounds, bounds, p.paint);
		}
	}

	/**
	 * A resolved layout direction on the fragment's view wins. Otherwise the activity's surface
	 * view is asked, or the fragment's view when there is no activity. Direction 0 is Android's
	 * left-to-right value.
	 */
	public boolean isLayoutLtr() {
		View v = getView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && v != null && v.isLayoutDirectionResolved()) {
			return androidx.core.view.ViewCompat.getLayoutDirection(v) == 0;
		}
		MainActivity a = (MainActivity) getActivity();
		View av = a != null ? a.surfaceView : v;
		return androidx.core.view.ViewCompat.getLayoutDirection(av) == 0;
	}

	/**
	 * The label image is drawn at the button's centre point. The light overlay appears only while
	 * a finger is down inside the circle.
	 */
	public void drawButton(CanvasPainter p, String text, int x, int y) {
		drawBitmap(p, "round_button", x, y, 20);
		drawBitmap(p, text, x + (getImageWidth("round_button") + 1) / 2, y + getImageHeight("round_button") / 2, 3);
		if (touching && isInRoundButton(x, y)) {
			drawBitmap(p, "round_button_light", x, y, 20);
		}
	}

	public static void drawText(CanvasPainter p, String text, int x, float y, int anchor, int size) {
		p.paint.setTextSize(size);
		p.drawText(text, x, y, anchor);
	}

	/**
	 * Offline, no avatar image is drawn, but the frame width still sets the size used to lay out
	 * the rating stars.
	 */
	public static void drawAvatar(CanvasPainter p, int buddyId, int x, int y, boolean online, boolean indicators, MainActivity activity) {
		String name = activity.serverConnection.getAvatar(buddyId);
		// avatar
		int size = 0;
		BitmapCache cache = activity.cardBitmapCache;
		if (online) {
			Bitmap avatar = cache.getBitmap(name);
			size = avatar.getWidth();
			p.drawBitmapAligned(avatar, x, y, 20);
		} else {
			size = cache.getBitmap("ramka_avatar").getWidth();
		}

		// Photo avatars get their markers moved in by 6 pixels, scaled from a 480-wide screen;
		// other avatars use no inset.
		int inset = activity.cardBitmapCache.isPhotoKey(name) ? computeScale(6, 480) : 0;

		// Rating
		double rating = activity.serverConnection.getPlayerRating(buddyId);
		// Ratings just above 50 are drawn as five full stars rather than a thin sliver of crown.
		if (rating > 50 && rating < 55) rating = 50;
		Bitmap star;
		if (rating > 50) star = activity.cardBitmapCache.getBitmap("avatar_crown");
		else star = activity.cardBitmapCache.getBitmap("avatar_star");
		int wholeRating = (int) rating;
		// count is the number of tens rounded up, counted from 50 for crowns. For example, 37.5
		// gives (37+9)/10 = 4 stars, the last 7.5/10 of a star wide, and 62 gives (62-50+9)/10 = 2
		// crowns, the last 2/10 wide.
		int count = (wholeRating - (rating > 50? 50 : 0) + 9) / 10;
		int starWidth = star.getWidth();
		int lastStarWidth = starWidth;
		if (wholeRating % 10 != 0) lastStarWidth = (int) (starWidth * (rating % 10.0) / 10);
		// Stars are packed closer when needed so the row fits within the avatar width. Max keeps
		// the divisor at 1 or more for a single star.
		int spacing = Math.min(starWidth + 2, (size - lastStarWidth) / Math.max(1, count - 1));
		// The clip is saved because the last star narrows it, and it is restored after the loop.
		int clipLeft = p.getClipLeft();
		int clipTop = p.getClipTop();
		int clipWidth = p.getClipWidth();
		int clipHeight = p.getClipHeight();
		
		for (int z = 0; z < count; z++) {
			// Centres the whole row within size, then offsets star z by z spacings.
			int cx = x + (size - spacing * (count - 1) - lastStarWidth) / 2 + spacing * z;
			// the last star is cut to the fractional part of the rating
			if (z == count - 1 && rating % 10 != 0) {
				p.replaceClip(cx, y, lastStarWidth, size);
			}
			p.drawBitmapAligned(star, cx, y + size, 36);
		}
		p.replaceClip(clipLeft, clipTop, clipWidth, clipHeight);

		// Muted players get a chat-off icon placed at the avatar's right edge.
		if (activity.serverConnection.isMutedPlayer(buddyId)) {
			Bitmap chatoff = activity.cardBitmapCache.getBitmap("chat_off");
			p.drawBitmapAligned(chatoff, x + size, y, 24);

		}

		if (activity.serverConnection.isBuddyAvailable(buddyId)) {
			String key = "smile";
			if (indicators) {
				// Status 1, 0 and 2 pick the online, off and busy markers, and any other status
				// draws no marker. Without indicators, the smile image is drawn instead.
				switch (activity.serverConnection.getBuddyOnlineStatus(buddyId)) {
					case 1:
						key = "avatar_marker_online";
						break;
					case 0:
						key = "avatar_marker_off";
						break;
					case 2:
						key = "avatar_marker_busy";
						break;
					default:
						key = null;
				}
			}
			if (key != null) p.drawBitmapAligned(activity.cardBitmapCache.getBitmap(key), x + inset, y + inset, 20);
		}

		// IGNORE
		if (activity.serverConnection.isBuddyBlocked(buddyId)) p.drawBitmapAligned(activity.cardBitmapCache.getBitmap("stop"), x + inset, y + inset, 20);
	}

	/**
	 * The avatar, drawn only online, is centred over the plate. The plate always sits one frame
	 * height below y, so offline slots keep the same layout.
	 */
	public void drawPlayerSlot(CanvasPainter p, int seat, int x, int y, boolean online, boolean ourTeam) {
		int plateWidth = getImageWidth("place_green1");
		int frameHeight = getImageHeight("ramka_avatar");
		
		if (online) {
			int playerUserId = activity.serverConnection.seats[seat];
			int frameWidth = getImageWidth("ramka_avatar");
			int playerAvatarX = x + (plateWidth - frameWidth) / 2;
			drawAvatar(p, playerUserId, playerAvatarX, y, true, false, activity);
		}
		// draw green or red name plate
		int plateX = x;
		int plateY = y + frameHeight;
		String plateImage = "place_green1";
		if (!ourTeam) plateImage = "place_red1";
		int textSize = mediumTextSize;
		int plateHeight = getImageHeight("place_green1");
		drawBitmap(p, plateImage, plateX, plateY, 20);
		// The RGB value is combined with the paint's current alpha, so any fading set by the
		// caller carries over to the name.
		p.paint.setColor(0xfff000 | p.paint.getAlpha() << 24);
		// draw truncated text in the name plate
		String playerName = ellipsize(getPlayerName(seat, online), plateWidth, textSize);
		drawText(p, playerName, plateX + plateWidth / 2, plateY + plateHeight / 2, 3, textSize);
	}

	public void drawBitmap(CanvasPainter p, String imageName, int x, int y, int anchor) {
		p.drawBitmapAligned(activity.cardBitmapCache.getBitmap(imageName), x, y, anchor);
	}

	public int getImageWidth(String imageName) {
		return activity.cardBitmapCache.getBitmap(imageName).getWidth();
	}

	public int getImageHeight(String imageName) {
		return activity.cardBitmapCache.getBitmap(imageName).getHeight();
	}

	/**
	 * Consumes every back press and marks a gesture, which endTouch later clears with a redraw.
	 */
	@Override
	public boolean handleBack() {
		gestureActive = true;
		return true;
	}

	public void drawStretchedImage(CanvasPainter p, String bitmapName, int x, int y, int width) {
		drawStretchedBitmap(p, activity.cardBitmapCache.getBitmap(bitmapName), x, y, width);
	}

	/**
	 * Horizontal three-slice: the left and right halves keep their pixels, and the middle image
	 * column fills the gap between them. For a 60-wide image drawn 300 wide, xw = 30 and column 30
	 * stretches across x+30..x+270. When width is at most the image width, the two halves cover it
	 * by themselves.
	 */
	public static void drawStretchedBitmap(CanvasPainter p, Bitmap b, int x, int y, int width) {
		int iw = b.getWidth();
		int ih = b.getHeight();
		int xw = (Math.min(width, iw) + 1) / 2;
		Rect sbounds = new Rect(0, 0, xw, ih);
		Rect dbounds = new Rect(x, y, x + xw, y + ih);
		p.canvas.drawBitmap(b, sbounds, dbounds, p.paint);
		sbounds.set(iw - xw, 0, iw, ih);
		dbounds.set(x + width - xw, y, x + width, y + ih);
		p.canvas.drawBitmap(b, sbounds, dbounds, p.paint);
		int midX = iw / 2;
		sbounds.set(midX, 0, midX + 1, ih);
		dbounds.set(x + xw, y, x + width - xw, y + ih);
		p.canvas.drawBitmap(b, sbounds, dbounds, p.paint);
	}

	public void requestRedraw() {
		redrawNeeded = true;
	}

	public void onTick(int deltaMillis) {
	}
	
}
