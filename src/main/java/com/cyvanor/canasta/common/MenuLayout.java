/*
 * Lays out and draws a menu of fixed buttons and an optional scrolling bar of link buttons, and
 * handles touches on them. Indices 0 to mainButtonCount-1 are labelled icon buttons placed in
 * pairs. Indices mainButtonCount to 7 are round buttons. Index 8 onward are links, shown only when
 * billingManager enables links, along a bar at the bottom in portrait or at the right side in
 * landscape. Positions are recomputed on each call from screen size, orientation and image sizes.
 * updateLayoutSizes caches the label nine-patch, offsets and font size, and needs resetState to
 * have loaded the bar drawables first. onTick, applyBarDrag and getWrappedOffset share
 * scrollOffset: ticks and drags move it, and positioning wraps it back into range.
 */
package com.cyvanor.canasta.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import androidx.core.content.ContextCompat;

import com.cyvanor.canasta.R;
import com.cyvanor.canasta.StoreConfig;
import com.cyvanor.canasta.utils.CanvasPainter;
import com.cyvanor.canasta.utils.NinePatchUtils;

/**
 * Layout for the main menu.
 */
public class MenuLayout extends GameScreenFragment {
	

	/**
	 * Label strings for buttons 0 to 3. computeButtonTextSize measures all four, enabled or not,
	 * so the label size does not depend on which buttons are visible.
	 */
	protected int labelIds[] = new int[]{
			R.string.Continue,
			R.string.NewGame,
			R.string.Online,
			R.string.Statistics
	};

	/**
	 * Commands that onTick opens for buttons 0 to 7. Its length of 8 is also where isButtonEnabled
	 * switches to the links rule.
	 */
	protected ScreenCommand buttonTypes[] = new ScreenCommand[]{
			ScreenCommand.GAME,
			ScreenCommand.DIALOG_ASK_NEW_GAME,
			ScreenCommand.ONLINE,
			ScreenCommand.STATS,
			ScreenCommand.HELP,
			ScreenCommand.SETTINGS,
			ScreenCommand.DIALOG_SUPPORT,
			ScreenCommand.BUY
	};
	
	/**
	 * The eight fixed buttons plus one link per StoreConfig.packageNames entry. Link i opens
	 * OTHER_GAME with id i-8 and draws buttonKeys[i].
	 */
	protected int buttonCount = StoreConfig.packageNames.length+8;
	/**
	 * Buttons below this index are the labelled pairs; from here up to 7 they are round buttons.
	 */
	protected int mainButtonCount = 4;

	// main menu buttons and its nine patch
	protected NinePatchDrawable buttonBackground;
	protected int menuOffsetY;
	/**
	 * Left plus right padding of the label nine-patch, subtracted from the width available to
	 * labels.
	 */
	private int buttonPaddingX;
	/**
	 * Offset from a main button's top to its label strip.
	 */
	private int labelY;
	/**
	 * Largest text size whose height fits the label nine-patch's content height;
	 * computeButtonTextSize starts from it.
	 */
	protected int fontSize;
	
	private NinePatchDrawable bottomBackground;
	private NinePatchDrawable sideBackground;
	/**
	 * Read only when hasExtraButton returns true.
	 */
	private NinePatchDrawable handleBackground;
	
	// scrolling position of other buttons (how many pixels it's scrolled from the left)
	private double scrollOffset;
	/**
	 * Set by resetState. While true, onTick auto-scrolls the links; the first drag on the bar
	 * clears it.
	 */
	private boolean scrolling;
	
	/**
	 * Taken from savedGame.isGameRunning on each reset; it decides whether the Continue (GAME)
	 * button is enabled.
	 */
	private boolean hasGame;
	
	/**
	 * While true, touch releases in onTick activate no button.
	 */
	public boolean inDialog;
	
	/**
	 * Height of the handle, or 0 when there is no extra button.
	 */
	private int getHandleHeight() {
		if (!hasExtraButton())
			return 0;
		
		Rect rect = new Rect();
		handleBackground.getPadding(rect);
		// The taller of one small text line plus vertical padding and the nine-patch's minimum
		// height.
		return Math.max(getTextHeight(smallTextSize)+rect.top+rect.bottom, handleBackground.getMinimumHeight());
	}
	
	/**
	 * Bitmap keys indexed by button number. From index 8 they line up with the OtherGames string
	 * array used for the link captions.
	 */
	protected String buttonKeys[] = new String[]{
			"icons_menu_continue",
			"icons_menu_new_game",
			"icons_menu_online_game",
			"icons_menu_statistics",
			"key_help",
			"key_options",
			"key_support",
			"key_dollar",
			// Other games
			"menu_solitaire",
			"menu_spider",
			"menu_freecell",
			"menu_hearts",
			"menu_spades",
			"menu_euchre",
			"menu_pinochle",
		};

	/**
	 * Builds the label nine-patch from the menu_button bitmap using its middle column and row,
	 * 5/12 of its width and 3/20 of its height. For a 120x40 bitmap that is 60, 59, 20, 19, 50,
	 * 50, 6, 6. It reads bottomBackground, so resetState must have loaded it.
	 */
	private void updateLayoutSizes() {
		Bitmap bitmap = activity.cardBitmapCache.getBitmap("menu_button");
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Resources resources = activity.getResources();
		int x1 = w/2, x2 = w - x1 - 1;
		int y1 = h/2, y2 = h - y1 - 1;
		int x3 = 5*w/12, x4 = x3;
		int y3 = 3*h/20, y4 = y3;
		buttonBackground = NinePatchUtils.createNinePatch(resources, bitmap, x1, x2, y1, y2, x3, x4, y3, y4);
		Rect rect = new Rect();
		bottomBackground.getPadding(rect);
		menuOffsetY = (rect.top-rect.bottom)/2; // vertical offset of the menu within the bottom bar
		buttonBackground.getPadding(rect);
		buttonPaddingX = rect.left+rect.right;
		// Smaller of 9/10 of the first icon's height less half the patch's minimum height, and 3/4
		// of the icon height. An icon of 100 with a minimum of 20 gives min(80, 75) = 75.
		labelY = Math.min(9*getImageHeight(buttonKeys[0])/10-buttonBackground.getMinimumHeight()/2, 3*getImageHeight(buttonKeys[0])/4);
		fontSize = mediumTextSize;
		int labelH = buttonBackground.getMinimumHeight()-rect.top-rect.bottom;
		// Steps down one unit at a time and stops at 0 if nothing fits.
		while (fontSize > 0 && getTextHeight(fontSize) > labelH)
			fontSize--;
	}
	
	@Override
	public void drawContent(CanvasPainter cp) {
		// Order is background, then the links bar with bar height as its thickness, then each
		// enabled button on top.
		drawBackground(cp);
		if (activity.billingManager.isLinksEnabled()) {
			if (isPortrait())
				cp.drawNinePatchSized(bottomBackground, 0, screenHeight-getBottomBarHeight(), screenWidth, getBottomBarHeight());
			else
				cp.drawNinePatchSized(sideBackground, screenWidth-getBottomBarHeight(), 0, getBottomBarHeight(), screenHeight);
			
			drawMoreGames(cp);
		}
		
		for (int i=0;i<buttonCount;i++) {
			if (isButtonEnabled(i)) {
				int buttonX = getButtonX(i);
				int buttonY = getButtonY(i);
				drawButton(cp, i, buttonX, buttonY);
			}
		}
	}
	
	@Override
	public void requestRedraw() {
		super.requestRedraw();
		// Drops cached non-photo bitmaps after a display size change, before updateLayoutSizes
		// re-derives sizes from menu_button.
		if (activity.gameLoop.sizeChanged)
			activity.cardBitmapCache.clearNonPhotos();
		
		updateLayoutSizes();
	}
	
	/**
	 * Advances the menu animation by delta and handles a released touch.
	 */
	@Override
	public void onTick(int delta) {
		if (activity.billingManager.isLinksEnabled()) {
			// A drag on the bar takes precedence and ends auto-scroll. Only resetState turns
			// auto-scroll back on.
			if (applyBarDrag())
				scrolling = false;
			else if (scrolling) {
				// Auto-scroll moves screenWidth pixels per 30000 delta units; screenWidth 1080
				// with delta 16 moves 0.576 px. It runs backwards only in portrait left-to-right
				// layouts.
				scrollOffset += delta*screenWidth*(!isPortrait() || !isLayoutLtr() ? 1 : -1)/30000.0;
				redrawNeeded = true;
			}
		}
		
		// On release, the lowest-index enabled button under the touch wins. Below 8 it maps
		// through buttonTypes; a link passes its index minus 8 as the id.
		if (pendingTouchUp && !inDialog) {
			int i = 0;
			while (i < buttonCount && !(isButtonEnabled(i) && isButtonHit(i)))
				i++;
			
			if (i < buttonCount) {
				activity.soundManager.playSound(R.raw.click);
				if (i < 8)
					activity.showScreen(buttonTypes[i]);
				else
					activity.showScreenWithId(ScreenCommand.OTHER_GAME, i-8);
			}
		}
	}
	
	public int computeButtonTextSize() {
		int fontSize = this.fontSize;
		// The width cap starts at the shorter screen side. It is narrowed to the gap between the
		// left edges of each fully enabled pair (0,1) and (2,3), then reduced by the label
		// padding. Pair edges at 100 and 400 with padding 20 leave 280.
		int maxWidth = Math.min(screenWidth, screenHeight);
		// compute the maximum width for the label
		for (int i = 0; i < mainButtonCount; i += 2) {
			if (isButtonEnabled(i) && i+1 < mainButtonCount && isButtonEnabled(i+1) )
				maxWidth = Math.min(maxWidth, getButtonX(i+1) - getButtonX(i));
		}
		boolean reducing = true;
		// keep decreasing the text size until all labels fit the width
		maxWidth -= buttonPaddingX;
		while (fontSize > 0 && reducing) {
			int i = 0;
			while (i < mainButtonCount && measureTextWidth(getString(labelIds[i]), fontSize) <= maxWidth)
				i++;
			if (i < mainButtonCount)
				--fontSize;
			else
				reducing = false;
		}
		return fontSize;
	}
	
	public void drawButton(CanvasPainter cp, int button, int buttonX, int buttonY) {
		// Pressed look applies while a touch is down or its release is pending over this button.
		boolean pushed = (touching||pendingTouchUp) && isButtonHit(button);
		// Link button: the icon sits above a caption strip of getTextHeight. When pressed, the
		// same icon is redrawn tinted half-transparent white through SRC_IN.
		if (button >= 8) {
			drawBitmap(cp, buttonKeys[button], buttonX+getButtonWidth(button)/2, buttonY + (getButtonHeight(button)-getTextHeight())/2, 3);
			if (pushed) {
				cp.setColor(0);
				cp.paint.setColorFilter(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN));

				drawBitmap(cp, buttonKeys[button], buttonX+getButtonWidth(button)/2, buttonY + (getButtonHeight(button)-getTextHeight())/2, 3);
				cp.paint.setColorFilter(null);
			}

			
			cp.setColor(pushed?0xFFFFFF:0);
			
			// Caption width in portrait is the link width plus an equal share of the leftover bar
			// width, using the same visible count getWrappedOffset uses, minus 2. Width 1080 and
			// links 200 wide fit 5, giving 200+80/5-2 = 214. In landscape it is the bar thickness
			// less twice menuOffsetY.
			int w = isPortrait() ? getButtonWidth(button)+(screenWidth- Math.min(buttonCount-8, screenWidth/(getButtonWidth(button)+4)) * getButtonWidth(button))/Math.min(buttonCount-8, screenWidth/(getButtonWidth(button)+4))-2 : getBottomBarHeight()-2*menuOffsetY;
			int h = getTextHeight()-1;
			String s = activity.getResources().getStringArray(R.array.OtherGames)[button-8];

			int textSize = mediumTextSize;
			boolean resizing = true;
			int splitAt = 0;
			// When two lines of this size fit in h, picks the break after a space or hyphen that
			// makes the wider line narrowest. The size then drops by one until that width fits w
			// or the size reaches 1.
			while (resizing) {
				splitAt = s.length();
				if (getTextHeight(textSize)*2 + 1 < h) {
					int widest = measureTextWidth(s.substring(0,splitAt), textSize), splitWidest;
					for (int i=1;i<s.length();i++) {
						if (s.charAt(i-1)==' '||s.charAt(i-1)=='-') {
							splitWidest = Math.max(measureTextWidth(s.substring(0, i).trim(), textSize), measureTextWidth(s.substring(i), textSize));
							if (splitWidest<widest) {
								splitAt = i; widest = splitWidest;
							}
						}
					}
				}
				int widest = measureTextWidth(s.substring(0, splitAt).trim(), textSize);
				if (splitAt < s.length())
					widest = Math.max(widest, measureTextWidth(s.substring(splitAt), textSize));
			
				resizing = textSize > 1 && widest > w;
				if (resizing)
					--textSize;
			}
			if (splitAt >= s.length())
				drawText(cp, s, buttonX+getButtonWidth(button)/2, buttonY+getButtonHeight(button)-(h+getTextHeight(mediumTextSize))/2+getTextAscent(mediumTextSize), 65, textSize);
			else {
				// Two lines centred in the caption strip with a 1-pixel gap; splitAt is where the second
				// line starts.
				drawText(cp, s.substring(0,splitAt).trim(), buttonX+getButtonWidth(button)/2, buttonY+getButtonHeight(button)-h+(h-2*getTextHeight(textSize)-1)/2, 17, textSize);
				s = s.substring(splitAt);
				drawText(cp, s, buttonX+getButtonWidth(button)/2, buttonY+getButtonHeight(button)-h+(h-2*getTextHeight(textSize)-1)/2+getTextHeight(textSize)+1, 17, textSize);
			}
		} else if (button < mainButtonCount){
			drawBitmap(cp, buttonKeys[button], buttonX+getButtonWidth(button)/2, buttonY + getButtonHeight(button)/2, 3);
			if (pushed) {
				cp.setColor(0);
				cp.paint.setColorFilter(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN));

				drawBitmap(cp, buttonKeys[button], buttonX+getButtonWidth(button)/2, buttonY + getButtonHeight(button)/2, 3);
				cp.paint.setColorFilter(null);
			}

			String s = getString(labelIds[button]);
			int fontSize = computeButtonTextSize();
			int w = measureTextWidth(s, fontSize), minWidth = getButtonWidth(button) - buttonBackground.getMinimumWidth();
			w = Math.max(w, minWidth);
			
			int labelX = buttonX + getButtonWidth(button)/2;
			int labelTextY = buttonY + labelY;
			
			cp.drawNinePatch(buttonBackground, labelX-w/2, labelTextY, w, 0);
			cp.setColor(0);
			drawText(cp, getString(labelIds[button]), labelX, labelTextY, 3, fontSize);
			
			 if (pushed) {
				buttonBackground.setColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN);
				cp.drawNinePatch(buttonBackground, labelX-w/2, labelTextY, w, 0);
				buttonBackground.clearColorFilter();
			}

		} else 
			// round buttons (help, settings etc.)
			drawButton(cp, buttonKeys[button], buttonX, buttonY);
	}
	
	/** 
	 * Draws the "more games" caption of the scrollable links bar,
	 * shrinking it or splitting it into two lines if it does not fit the screen width.
	 */
	public void drawMoreGames(CanvasPainter cp) {
		// Caption starts inside the bar, inset by the larger of xofs and the drawable's padding on
		// the side facing the screen.
		int x, y, xofs=computeScale(2, 480);
		if (isPortrait()) {
			Rect rect = new Rect();
			bottomBackground.getPadding(rect);
			x = xofs;
			y = screenHeight - getBottomBarHeight() + Math.max(xofs, rect.top);
		} else {
			x = screenWidth - getBottomBarHeight();
			Rect rect = new Rect();
			sideBackground.getPadding(rect);
			x = x + Math.max(xofs, rect.left);
			y = xofs;
		}

		// Starts at a third of the small text size, never below 6.
		int textSize = Math.max(6, smallTextSize/3);
		String s = getString(R.string.MoreGames);
		boolean resizing = true;
		int splitAt = 0;
		while (resizing) {
			splitAt = s.length();
			int widest = measureTextWidth(s.substring(0, splitAt), textSize);

			// A split is tried only when one line would overrun the screen edge. It breaks at the
			// space that makes the wider half narrowest, and the space itself is dropped from the
			// second line.
			if (x+widest> screenWidth) {
				for (int i=0;i<s.length();i++) {
					if (s.charAt(i)==' ') {
						int splitWidest = Math.max(measureTextWidth(s.substring(0, i), textSize), measureTextWidth(s.substring(i+1), textSize));
						if (splitWidest<widest) {
							splitAt = i; widest = splitWidest;
						}
					}
				}
			}
			resizing = textSize > 1 && widest+x > screenWidth;
			if (resizing)
				--textSize;
		}
		cp.setColor(0);
		// Right-to-left layouts draw from x; left-to-right layouts align to screenWidth-xofs.
		if (!isLayoutLtr()) {
			if (splitAt >= s.length())
				drawText(cp, s, x, y, 20, textSize);
			else {
				drawText(cp, s.substring(0,splitAt), x,y, 20, textSize);
				s = s.substring(splitAt+1);
				drawText(cp, s, x, y+getTextHeight(textSize), 20, textSize);
			}
		} else {
			if (splitAt >= s.length())
				drawText(cp, s, screenWidth-xofs, y, 24, textSize);
			else {
				drawText(cp, s.substring(0,splitAt), screenWidth-xofs, y, 24, textSize);
				s = s.substring(splitAt+1);
				drawText(cp, s, screenWidth-xofs, y+getTextHeight(textSize), 24, textSize);
			}
		}
	}
	
	/**
	 * Returning false makes the handle height 0 and the vertical layouts use their smaller gap
	 * divisors.
	 */
	public boolean hasExtraButton() {
		return false;
	}
	
	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void onViewReady() {
		// Entering the view restores the saved game rather than keeping the current one.
		resetState(false);
	}

	/**
	 * Without restart, the saved game becomes current, the in-game flag drops, and the
	 * keep-screen-on flag is removed. Bitmaps are also cleared if the game's timers were paused.
	 * Every call reopens dialogs to touch, restarts auto-scroll and reloads the bar drawables
	 * before updateLayoutSizes, which reads them.
	 */
	public void resetState(boolean restart) {
		if (!restart) {
			activity.game = activity.savedGame;
			activity.inGame = false;
			if (activity.game.timersPaused)
				activity.cardBitmapCache.clearNonPhotos();
			activity.showScreen(ScreenCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
			
		}
		
		inDialog = false;
		scrolling = true;

		hasGame = activity.savedGame.isGameRunning();
		bottomBackground = (NinePatchDrawable)ContextCompat.getDrawable(activity, R.drawable.bottom);
		sideBackground = (NinePatchDrawable)ContextCompat.getDrawable(activity, R.drawable.side);
		updateLayoutSizes();
	}
	
	/**
	 * All links share the tallest link icon's height plus the caption strip, so they line up.
	 */
	public int getButtonHeight(int button) {
		if (button < mainButtonCount)
			return getImageHeight(buttonKeys[button]);
		else if (button < 8)
			return getImageHeight("round_button");
		else {
			int maxHeight = 0;
			for (int i = 8; i < buttonCount;i++)
				maxHeight = Math.max(maxHeight, getImageHeight(buttonKeys[i]));
			return maxHeight+getTextHeight();
		}
			
	}
	
	public int getButtonWidth(int button) {
		if (button < mainButtonCount)
			return getImageWidth(buttonKeys[button]);
		else if (button < 8)
			return getImageWidth("round_button");
		else {
			// All links share the widest link icon's width.
			int maxWidth = 0;
			for (int i = 8; i < buttonCount;i++)
				maxWidth = Math.max(maxWidth, getImageWidth(buttonKeys[i]));
			return maxWidth;
		}
	}
	
	public int getButtonX(int button) {
		return getButtonXAt(button, 0);
	}
	
	/**
	 * Gets the x coordinate of the button.
	 * @param button button number (0 = Continue, 1 = New Game, 2 = Online, 3 = Stats, 4 = Help, 5 = Settings, 6 = 
	 *    Support, 7 = Buy, 8..8+N = the Links)
	 * @param xofs - offset from the left edge of the button area
	 * @return the x for UI button, in the screen coordinates.
	 */
	public int getButtonXAt(int button, int xofs) {
		// Main buttons pair up by index (0 with 1, 2 with 3) and round buttons share one row; each
		// group's enabled buttons get equal gaps. xofs is a horizontal offset here.
		int w = getButtonWidth(button);
		
		
		int start, end, count = 0, enabledBefore=0;
		// Links wrap along the bar width in portrait; in landscape they are centred across the
		// side bar, shifted by menuOffsetY.
		if (button >= 8) {
			if (isPortrait())
				return getWrappedOffset(button, w, 0, screenWidth);
			else // when the links wrap vertically, center them in the side bar
				return screenWidth - (getBottomBarHeight()+w)/2+menuOffsetY;
		}
		
		// Main buttons group as (0,1) and (2,3); round buttons form one group.
		start = button-button%2;
		end = Math.min(start+2, mainButtonCount);
		if (button >= mainButtonCount) {
			end = Math.min(buttonCount, 8);
			start = mainButtonCount;
		}
			
		int x = xofs;
		int width = screenWidth;
		if (!isPortrait()) {
			// In landscape the main buttons share the width left of the side bar and a column 5/4
			// of a round button wide. Every round button sits at that column's left edge.
			width = screenWidth - getBottomBarHeight() - 5*getButtonWidth(mainButtonCount)/4;
			if (button >= mainButtonCount)
				return width;
		}
		
		for (int i=start;i<end;i++)
			if (isButtonEnabled(i)) {
				count++;
				if (i < button)
					enabledBefore++;
			}
		
		// compute remaining space
		int extraSpace = (width-x-count*w);
		float spaceAroundButton = ((float)extraSpace)/2/count;
		
		return (int)(x + spaceAroundButton+(w+spaceAroundButton*2)*enabledBefore);
	}
	
	public int getButtonY(int button) {
		return getButtonYAt(button, 0);
	}

	/**
	 * Gets the y of the button
	 * @param button
	 * @param yofs vertical displacement from the top of the screen. 
	 * @return y coordinate of the button
	 */
	public int getButtonYAt(int button, int yofs) {
		int h = getButtonHeight(button);
		if (button < 8) {
			if (isPortrait()) {
				// Two main rows, one round row and the handle share the leftover height in 4 equal
				// gaps. If a gap exceeds a quarter of the round button's width, the last gap is
				// fixed at that quarter and the rest is split over 3. Height 1920, bar 384, rows
				// 300, round 160 gives 776/4 = 194 > 40, so (776-40)/3 = 245. Rows then start at y
				// 245, 790 and 1335.
				int spaceAround = (screenHeight-getBottomBarHeight()-yofs-2*getButtonHeight(0) - getButtonHeight(mainButtonCount) - getHandleHeight())/(hasExtraButton() ? 5 : 4);
				int distToExtra = getButtonWidth(mainButtonCount)/4; 
				if (spaceAround > distToExtra)
					spaceAround = (screenHeight-getBottomBarHeight()-yofs-2*getButtonHeight(0) - getButtonHeight(mainButtonCount) -getHandleHeight() - distToExtra) / (hasExtraButton() ? 4 : 3);
				return yofs + spaceAround+(spaceAround+getButtonHeight(0))*(button < mainButtonCount ? button/2 : 2)+(hasExtraButton() && button >= mainButtonCount ? spaceAround + getHandleHeight() : 0);
			} else {
				int count = 0, enabledBefore=0;
				int start = mainButtonCount;
				for (int i = start; i < Math.min(buttonCount, 8); i++)
					if (isButtonEnabled(i)) {
						count++;
						if (i < button)
							enabledBefore++;
					}
				if (button >= mainButtonCount) {
					// spread the round buttons evenly over the screen height
					int extra = (screenHeight-yofs-h*count)/(count+1);
					return extra + yofs+(h+extra)*enabledBefore;
				} else {
					// leave equal space above, between and below the rows of main buttons
					int extra = (screenHeight-yofs-2*getButtonHeight(0)-getHandleHeight())/(hasExtraButton() ? 4 : 3);
					return yofs + extra+(extra+getButtonHeight(0))*(button < mainButtonCount ? button/2 : 2)+(hasExtraButton() && button >= mainButtonCount ? extra + getHandleHeight() : 0);
				}
			}
		} else // here we need to place the bottom menu item(s) - they take no space in the center of the screen
			if (isPortrait()) { 
				// Links are centred across the bottom bar's thickness, shifted by menuOffsetY.
				return screenHeight - (getBottomBarHeight()+h)/2+menuOffsetY;
			} else {
				return getWrappedOffset(button, h, yofs, screenHeight);
			}
	}
	
	/**
	 * Height of a link's caption strip.
	 */
	public int getTextHeight() {
		return getTextHeight(mediumTextSize)+2;
	}
	
	public int getBottomBarHeight() {
		// Bar thickness is 0 without links; otherwise it is the larger of the drawable's height
		// and a fifth of the longer screen side.
		return activity.billingManager.isLinksEnabled() ? Math.max(bottomBackground.getIntrinsicHeight(), Math.max(screenWidth, screenHeight)/5) : 0;
	}
	
	public boolean isButtonHit(int button) {
		// Round buttons use a circle test. Links also reject touches that moved more than 1/8 of
		// the shorter side from the down point, so dragging the bar does not open a link.
		if (button >= mainButtonCount && button < 8)
			return isInRoundButton(getButtonX(button), getButtonY(button));
		else {
			int dy = touchY-downY, dx = touchX-downX;
			if (button >= 8 && Math.sqrt(dy*dy+dx*dx) > Math.min(screenWidth, screenHeight)/8)
				return false;
			return touchX >= getButtonX(button) && touchX < getButtonX(button)+getButtonWidth(button) &&
					touchY >= getButtonY(button) && touchY < getButtonY(button)+getButtonHeight(button);
		}
	}
	
	public boolean applyBarDrag() {
		if (touching || pendingTouchUp) {
			// Only touches inside the bar scroll it.
			if (isPortrait() && touchY < screenHeight-getBottomBarHeight() || 
				!isPortrait() && touchX < screenWidth-getBottomBarHeight()) 
				return false;
			
			// Subtracting the movement since the previous sample along the bar axis makes the
			// links follow the finger.
			scrollOffset -= isPortrait() ? touchX-prevTouchX : touchY-prevTouchY;
			return true;
		} else
			return false;
	}
	
	public int getWrappedOffset(int button, int w, int yofs, int size) {
		// wrap the links along the bar. This normalizes scrollOffset as a side effect.
		int count = buttonCount-8;
		// Each link needs at least 4 px of gap. The gap makes the visible links, at most all of
		// them, fill the length exactly.
		int fitCount = (size-yofs)/(w+4);
		int linkSpace = (size-yofs-Math.min(count, fitCount)*w)/Math.min(count, fitCount);

		int linkSizeWithEmptySpace = w+linkSpace;
		int wrapPeriod = count*linkSizeWithEmptySpace;
		// When every link fits, scrolling is pinned to 0; otherwise the offset is wrapped into 0
		// up to one full cycle.
		if (Math.min(count, fitCount) >= count)
			scrollOffset = 0;
		else {
			scrollOffset = scrollOffset % wrapPeriod;
			if (scrollOffset < 0)
				scrollOffset += wrapPeriod;
		}
		
		// A link fully past the start edge jumps forward one cycle. Size 1080, w 200 and 7 links
		// give gap 16 and cycle 1512, so at offset 1400 link 8 goes from -1392 to 120.
		yofs = (button-8)*linkSizeWithEmptySpace + linkSpace/2 - (int)scrollOffset;
		if (yofs <= - w-linkSpace/2)
			yofs+= wrapPeriod;
		
		return yofs;
	}

	
	protected boolean isButtonEnabled(int index) {
		
		// Links are enabled together with the bar. Continue needs a running saved game and Buy
		// needs canShowAds; other buttons are always enabled.
		if (index >= buttonTypes.length)
			return activity.billingManager.isLinksEnabled();
		else
			return buttonTypes[index] == ScreenCommand.GAME ? hasGame : buttonTypes[index] == ScreenCommand.BUY ? activity.billingManager.canShowAds() : true;
	}

}
