/*
 * Lays out and animates a canasta table. Every card of the stock, discard pile, both sides' melds
 * and all hands gets a sprite row in cardSprites; refreshCards recomputes each row's target from
 * the layout getters, and updateRotations moves its position toward that target. onTick drives
 * each frame: it handles touches (selection, melding, discarding, buttons, voice), fades seat
 * slots, steps the score bars, then calls refreshCards. Resting sprites, buttons and board score
 * bars are painted into boardBitmap only inside a dirty rectangle that markDirty grows, while
 * drawContent draws moving sprites and overlays straight onto the screen every frame. onViewReady
 * must run before the rest, since it sets game, the tooltip metrics, selectedCards and the
 * per-seat arrays.
 */
package com.cyvanor.canasta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.CanvasPainter;

public class GameTableView extends GameScreenFragment
{
	/**
	 * Indexes into game.hands[0] of the selected cards, in the order they were touched; an entry
	 * of -1 stands for the top card of the discard pile, set only as the single entry [-1] when
	 * the pile is tapped. An empty array means no selection; the array is replaced rather than
	 * edited, through appendInt, removeInt or new arrays.
	 */
	public int[] selectedCards;
	/**
	 * 0 until a touch lands on a hand card; that touch-down sets 1 if the card was unselected
	 * (adding) or 2 if it was selected (removing), and cards reached later in the same drag only
	 * get that action. Every new touch-down resets it to 0, and the tap actions on release, like
	 * the drop mark in refreshCards, run only while it is still 0.
	 */
	public int selectionStage;

	/**
	 * Set by requestRedraw. The next refreshCards clears it and drops every sprite, so all cards
	 * are recreated at their new targets without flying there, and the whole screen is marked
	 * dirty.
	 */
	public boolean needsRebuild;
	// per card: id, x, y, rotation, target x, target y, target rotation, selected, face up, start x, start y
	public float[][] cardSprites;
	/**
	 * Taken from activity.game in onViewReady; nearly every method reads it, so none of them may
	 * run before that.
	 */
	public CanastaGame game;

	/**
	 * Recomputes every card's target and, if millis is above 0, moves sprites by that many
	 * milliseconds. Targets go to consecutive row indexes in a fixed order (stock, discard pile,
	 * side 1 melds, side 0 melds, own hand, other hands); rows are drawn in index order, so later
	 * groups cover earlier ones.
	 */
	public synchronized void refreshCards(int millis)
	{
		if(needsRebuild)
		{
			needsRebuild = false;
			// With cardSprites null, animateCard creates each row with its start equal to its
			// target, so the rebuilt cards appear in place.
			cardSprites = null;
			redrawNeeded = true;
			markDirty(0, 0, screenWidth, screenHeight);
		}

		// Online, cards can leave the table between ticks; a sprite whose card id is found in no
		// hand, stock, discard pile or meld is removed here.
		if(game.onlineMode && cardSprites != null)
		{
			for(int i = 0;i<cardSprites.length;i++)
			{
				int cardId = (int)cardSprites[i][0];
				int player = 0;
				int card = 0;
				// Searches hand after hand: while card is inside the current hand the loop stops
				// on a matching id; once card runs past the end, the body moves on to the next
				// player if there is one, and the loop ends when the last hand is exhausted. The
				// card was found exactly when card ends inside the hand searched last.
				while(card<game.hands[player].length ? game.hands[player][card]!=cardId : player<game.seatCount-1)
				{
					card++;
					if(card>=game.hands[player].length && player<game.seatCount-1)
					{
						player++;
						card = 0;
					}
				}
				boolean cardFound = card<game.hands[player].length;
				if(!cardFound)
				{
					int j = 0;
					while(j<game.stock.length && game.stock[j]!=cardId)
						j++;
					cardFound = j<game.stock.length;
				}
				if(!cardFound)
				{
					int j = 0;
					while(j<game.discardPile.length && game.discardPile[j]!=cardId)
						j++;
					cardFound = j<game.discardPile.length;
				}

				if(!cardFound)
				{
					// The labelled break leaves only the card loop; the !cardFound test then skips
					// the remaining melds.
					for(int side = 0;side<2;side++)
					{
						for(int mi = 0;mi<game.melds[side].length;mi++)
						if(!cardFound)
						I: for(int c = 0;c<game.melds[side][mi].length;c++)
						if(game.melds[side][mi][c]==cardId) {
							cardFound = true;
							break I;
						}
					}
				}

				if(!cardFound)
				{
					// removeAnimation shifts the later rows down by one, so i is stepped back to
					// check the row that moved into slot i.
					removeAnimation(i);
					i--;
				}
			}
		}

		int y;

		// Top of the stock and discard row; also passed to getOtherHandCardY, which centres the
		// side hands on it in portrait.
		int baseY = getPileRowY(0);
		y = baseY;

		// Next row index; each setCardTarget call takes one, so after a full pass it equals the
		// number of cards placed.
		int spriteIndex = 0;
		int sp = 0;
		while(sp<game.stock.length)
		{
			setCardTarget(spriteIndex++, game.stock[sp], getStockCardX(sp), y, 0, false, false);
			sp++;
		}
		y = getDiscardY();
		sp = 0;
		while(sp<game.discardPile.length)
		{
			// Only the top pile card can show as selected, and only when the selection starts with
			// the -1 pile entry.
			boolean selected = selectedCards.length>0 && selectedCards[0]==-1 && sp==game.discardPile.length-1;
			// Wild cards and red threes on the pile are turned 90 degrees. The y offset keeps
			// their centre on the same line: setCardTarget adds getCardHeight()/2 for a turned
			// card, giving y + (getCardWidth()-getCardHeight())/2 + getCardHeight()/2 = y +
			// getCardWidth()/2, as for an unturned one.
			boolean wild = CanastaGame.isWildCard(game.discardPile[sp])||CanastaGame.isRedThree(game.discardPile[sp]);
			setCardTarget(spriteIndex++, game.discardPile[sp], getDiscardX(sp), y+(wild?(getCardWidth()-getCardHeight())/2:0), (wild)?90:0, selected, true);
			sp++;
		}

		// dropMeld is the own meld that the dragged selection would join, drawn selected as a drop
		// mark. A value of -1 means none.
		int dropMeld = -1;
		// The drop mark needs the own turn in state 1, a held finger with a selection,
		// selectionStage 0, and the finger inside the own meld row.
		if(game.state==1&&selectionStage==0&&game.currentPlayer==0&&touching&&selectedCards.length>0)
		if(touchX>=getRowX(0) && touchX<getRowX(0)+getRowWidth(0) && touchY>=getRowY(0) && touchY<getRowY(0)+getMeldRowHeight())
		{
			dropMeld = findDropIndex();
		}

		// Side 1 is placed first so side 0's melds get higher rows and are drawn over it; side 1
		// cards are rotated 180 degrees.
		int side = 1;
		while(side>=0)
		{
			y = getRowY(side);
			int h = getMeldRowHeight();
			int meld = 0;
			while(meld<game.melds[side].length)
			{
				int x = getGroupX(side, meld);
				int card = 0;
				while(card<game.melds[side][meld].length)
				{
					// All cards of a meld share one x; getMeldCardY stacks or fans them downward
					// for side 0 and upward from the row bottom for side 1.
					setCardTarget(spriteIndex++, game.melds[side][meld][card], x, getMeldCardY(side, meld, card, y, h), side*180, (side==0&&meld==dropMeld), true);
					card++;
				}
				meld++;
			}

			side--;
		}

		// When isPlayerGone is true the own hand is skipped here; the loop below then lays it out
		// as player 0 with the other-hand layout, below the screen bottom.
		if(!game.isPlayerGone())
		{
			sp = 0;
			while(sp<game.hands[0].length)
			{
				boolean selected = false;
				// sp is a hand index, so it is matched against selectedCards entries; the -1 pile
				// entry never matches.
				if(game.currentPlayer==0&&game.state==1)
				{
					int i = 0;
					while(i<selectedCards.length && selectedCards[i]!=sp)
						i++;
					selected = i<selectedCards.length;
				}
				setCardTarget(spriteIndex++, game.hands[0][sp], getHandColumnX(sp), getHandCardY(sp), 0, selected, true);
				sp++;
			}
		}

		// Other hands are face up only in the listed states with four seats, and then only for
		// card ids below 108.
		boolean showHands = (game.state==7 || game.state==6 || game.state==10 ||
			game.state==18 || game.state==19) && game.seatCount == 4;
		for(int p = game.isPlayerGone()?0:1;p<game.seatCount;p++)
		{
			int tableBottom = getTableBottom();
			sp = 0;
			while(sp<game.hands[p].length)
			{
				// For other players, x comes from getOtherHandCardX and y from getOtherHandCardY. The
				// rotation p*360/playerCount gives 180 for the opponent in a two-player game and
				// 90, 180, 270 with four players.
				setCardTarget(spriteIndex++, game.hands[p][sp], getOtherHandCardX(p, sp), getOtherHandCardY(p, sp, baseY, tableBottom), p*360/game.seatCount, false, showHands&&game.hands[p][sp]<108);
				sp++;
			}
		}

		// millis is 0 from onViewReady and while game.waitMillis is positive in onTick; targets
		// are then updated but no sprite moves.
		if(millis>0)
			updateRotations(millis);
	}

	/**
	 * Left edge of stock card sp: the stack starts 1.25 card heights left of centre, pulled left
	 * in online landscape to keep three card heights clear before the undo button.
	 */
	public int getStockCardX(int sp) {
		int x = screenWidth / 2 - getCardHeight() * 5 / 4;
		if (game.onlineMode && !isPortrait())
			x = Math.min(x, getUndoX() - getCardHeight() * 3);

		// Each card shifts by getCardHeight()/2 divided by (108 - seatCount*11). With
		// getCardHeight() 60 and two seats the divisor is 86, so card 43 sits 43*60/2/86 = 15 px
		// right of card 0.
		x += sp * getCardHeight() / 2 / (108 - game.seatCount * 11);
		return x;
	}

	/**
	 * Y where the own hand starts, which also bounds the table area from below. With the player
	 * gone it is near the screen bottom, minus a label strip in landscape.
	 */
	public int getTableBottom() {
		if (game.isPlayerGone())
			return screenHeight - getSmallGap() - (isPortrait()?0:labelHeight + 2);

		return getHandCardY(0);
	}

	/**
	 * Same-rank cards form a column (see getHandColumnX) and step down within it. pos counts
	 * same-rank cards before sp, count all same-rank cards in the hand. The step is
	 * getCardWidth()/4, shrunk so the column never drops more than half a card: getCardWidth() 80
	 * and count 5 give pos 4 the offset min(80, 80*4/2/4) = 40.
	 */
	public int getHandCardY(int sp) {
		int pos = 0;
		int count = 0;
		if (sp > 0) {
			for (int i = 0; i < game.hands[0].length; i++) {
				if (CanastaGame.rankOf(game.hands[0][i]) == CanastaGame.rankOf(game.hands[0][sp]))
				{
					count++;

					if (i < sp)
						pos++;
				}
			}
		}
		// The first card of a column sits one getCardWidth() above the bottom edge; Math.max(1,
		// count - 1) keeps a lone card from dividing by zero.
		return screenHeight - 1 - getCardWidth() + Math.min(getCardWidth() / 4 * pos, getCardWidth() * pos / 2 / Math.max(1, count - 1));
	}

	/**
	 * The discard pile starts 1.5 card heights right of the stock and spreads with the same
	 * per-card step as getStockCardX.
	 */
	public int getDiscardX(int sp) {
		return getStockCardX(sp) + getCardHeight() *3 / 2;
	}

	/**
	 * Column x of own hand card sp. The hand is split into runs of equal adjacent ranks, runCount runs in
	 * all, with sp in run runIndex; equal ranks that are not adjacent form separate columns. Columns are
	 * 1.1 cards apart, shrunk to fit, and centred: screen 800, card 60 and 5 runs give step 66 and
	 * a first column at (800-60-264)/2 = 238.
	 */
	public int getHandColumnX(int sp) {
		int runCount = 1;
		int runIndex = 0;

		for (int i = 1; i < game.hands[0].length; i++)
			if (CanastaGame.rankOf(game.hands[0][i]) != CanastaGame.rankOf(game.hands[0][i - 1])) {
				runCount++;
				// i <= sp counts each rank change at or before sp, so sp lands in the run it
				// starts or continues.
				if (i <= sp)
					runIndex++;
			}

		int step = getCardHeight() * 11 / 10;
		int width = screenWidth - getCardHeight();
		step = Math.min(step, width / Math.max(1, runCount - 1));
		int x = (screenWidth - getCardHeight() - step * (runCount - 1)) / 2;
		return x + step * runIndex;
	}
	/**
	 * Landscape puts both meld rows just under the ad area; portrait puts side 1 there and side 0
	 * just below the pile row.
	 */
	public int getRowY(int side) {
		if (screenWidth > screenHeight)
			return activity.screenManager.getAdBottom() + getSmallGap() + 1;
		else
			return side == 0 ? getPileRowY(0) + getCardWidth() + 2 : activity.screenManager.getAdBottom() + getSmallGap() + 2;
	}

	public int getDiscardY() {
		return getPileRowY(0);
	}

	/**
	 * Landscape puts the pile row directly above the table bottom; portrait centres it between the
	 * ad area bottom plus a small gap and getTableBottom(), as (top + bottom - getCardWidth())/2.
	 */
	public int getPileRowY(int side) {
		if (screenWidth > screenHeight)
			return getTableBottom() - getCardWidth() - 2;
		else
			return (getTableBottom() + activity.screenManager.getAdBottom() + getSmallGap() - getCardWidth()) / 2;
	}

	/**
	 * Displayed team scores; onTick moves them toward game.teamScores by one point per
	 * millisecond, so the bars count up instead of jumping.
	 */
	public float[] animatedScores;
	/**
	 * Runs between 0 and 1 over 500 ms in onTick; both score-bar drawers interpolate the two bar
	 * positions with it, so the bars swap places smoothly when the lead changes.
	 */
	public float scoreBarPhase;

	/**
	 * popupShown is set when updatePopup opens the popup and cleared only by clearPopup;
	 * voiceChatActive is true while a voice message records.
	 */
	private boolean popupShown = false, voiceChatActive = false;
	private NinePatchDrawable tooltipBackground;
	private int labelTextSize, labelHeight;
	private int margin;
	/**
	 * 0 while the voice button is held; set to one second after release, and onTick ends voice
	 * chat once it has passed.
	 */
	private long voiceDeadline;

	private boolean screenMaySleep = true;
	private long lastActivityTime;
	/**
	 * Per seat, the time until which onTick keeps that seat's slot faded in; set by markHintTime.
	 */
	private long[] hintUntil;
	/**
	 * Per-seat slot opacity from 0 to 255, faded by onTick and applied in drawMelds.
	 */
	private int[] playerAlpha;

	/**
	 * Counts sprites not yet at their target whose card game.isCardUsed reports as used; onTick
	 * compares the count before and after refreshCards to notice cards that finished moving.
	 */
	public int countAnimating()
	{
		int count = 0;
		if(cardSprites==null)
			return 0;

		int i = 0;
		while(i<cardSprites.length)
		{
			count += ((cardSprites[i][1]!=cardSprites[i][4] || cardSprites[i][2]!=cardSprites[i][5] ||
				cardSprites[i][3]!=cardSprites[i][6]) && game.isCardUsed((int)cardSprites[i][0]))?1:0;
			i++;
		}
		return count;
	}

	/**
	 * Snaps the animated scores and the bar order to the current scores, so the bars start without
	 * an animation.
	 */
	public void initSprites()
	{
		animatedScores = new float[2];
		animatedScores[0] = game.teamScores[0];
		animatedScores[1] = game.teamScores[1];
		// scoreBarPhase is 0 while side 0 leads and 1 otherwise. The score bars use it to order the
		// two bars.
		scoreBarPhase = game.teamScores[0]>=game.teamScores[1]?0:1;
	}

	/**
	 * Opens the popup in state 8 on the own turn; isPopupShowing keeps onTick from reopening it
	 * every tick while it is up.
	 */
	private void updatePopup()
	{
		ScreenCommand popCommand = null;

		if(game.state==8 && game.currentPlayer==0 && !game.isPlayerGone())
			popCommand = ScreenCommand.SET_POPUP;

		if(popCommand!=null && !isPopupShowing())
		{
			popupShown = true;
			activity.showScreen(popCommand);
		}
	}

	/**
	 * A slot counts as shown once it is at least half faded in; handleTouch makes a first tap on a
	 * fainter slot only fade it in.
	 */
	private boolean isPlayerSlotShown(int player)
	{
		return game.onlineMode && playerAlpha[player] >= 128;
	}

	/**
	 * Offline only. screenMaySleep being false means the flag is on; onTick removes it
	 * after 60 s without touches.
	 */
	private void keepScreenOn()
	{
		if(game != null && !game.onlineMode)
		{
			lastActivityTime = System.currentTimeMillis();
			if(screenMaySleep)
			{
				activity.showScreen(ScreenCommand.SET_FLAG_KEEP_SCREEN_ON);
				screenMaySleep = false;
			}
		}
	}

	/**
	 * Draws one tutorial hint in the own meld row during state 1 of the own turn, for gamesPlayed
	 * 0 or 1. Each hint kind stops once its counter, raised by handleTouch when the user performs
	 * that action, reaches its limit; the need-more-points text has no limit.
	 */
	public void drawHint(CanvasPainter canvas)
	{
		if(game.currentPlayer == 0 && game.state == 1 && GameStorage.gamesPlayed >= 0 && GameStorage.gamesPlayed <= 1 && !game.isPlayerGone())
		{
			int textSize = smallTextSize;
			String hintString = null;
			int hint = -1;

			// Before drawing or selecting anything, only the take-from-deck-or-pile hint can
			// appear.
			if(game.tookDiscard || selectedCards.length > 0)
			{
				if(selectedCards.length == 0 && game.tookDiscard && game.pileFrozen &&
					game.meldPointsFor(game.currentPlayer%2) < game.minMeldPoints(game.currentPlayer%2))
				{
					hintString = String.format(getString(R.string.HintNeedMorePoints), game.minMeldPoints(game.currentPlayer%2));
				}
				else if(selectedCards.length > 0)
				{
					// rank becomes the top pile card's rank if the -1 pile entry is selected;
					// otherwise it keeps the rank of the first natural selected card, and stays -1
					// if every selected card is wild.
					int rank = -1;
					int i = 0;
					while(i<selectedCards.length)
					{
						if(selectedCards[i]<0)
							rank = CanastaGame.rankOf(game.discardPile[game.discardPile.length-1]);
						else
						{
							int card = game.hands[0][selectedCards[i]];
							if(!CanastaGame.isWildCard(card) && rank < 0)
								rank = CanastaGame.rankOf(card);
						}
						i++;
					}

					int[][] melds = game.melds[game.currentPlayer%2];
					// Skips melds whose last card ranks below rank, and red-three melds, stopping
					// at the first other meld; the meld hint appears only if that meld has exactly
					// the selected rank.
					int mi = 0;
					while(mi<melds.length && (CanastaGame.rankOf(melds[mi][melds[mi].length-1])<rank || CanastaGame.isRedThree(melds[mi][0])))
						mi++;
					if(mi<melds.length && rank==CanastaGame.rankOf(melds[mi][melds[mi].length-1]))
					{
						// && binds tighter than ||: the hint shows while fewer than three melds
						// were made, or when the pile is selected and fewer than two melds used
						// it.
						if(meldCount<3 || selectedCards[0]<0 && wildCount<2)
							hint = R.string.HintMeld;
					}
					else if(selectedCards.length == 1 && game.tookDiscard && (!game.pileFrozen ||
						game.meldPointsFor(game.currentPlayer%2) >= game.minMeldPoints(game.currentPlayer%2)))
					{
						if(discardCount<3)
							hint = R.string.HintDiscard;
					}
					else if(selectedCards.length < 3)
					{
						if(rank >= 0 && (threeCardHintCount<3 || selectedCards[0]<0 && wildCount<2))
							hint = R.string.HintNeed3cardsToMeld;
					}
					else if(meldCount<3 || selectedCards[0]<0 && wildCount<2)
						hint = R.string.HintMeld;
				}
				else if(meldCount + discardCount<3)
				{
					hint = R.string.HintTapToSelect;
				}
			}
			else if(deckHintCount<3)
			{
				hint = R.string.HintTakeFromDeckOrPile;
			}

			if(hint >= 0 || hintString != null)
			{
				if(hintString == null)
					hintString = getString(hint);

				Rect pad = new Rect();
				tooltipBackground.getPadding(pad);

				// The hint box spans from just right of the last own meld (or the first group slot
				// when there is none) to the row end, inside the tooltip padding.
				int x2 = (game.melds[0].length==0?getGroupX(0, 0):getGroupX(0, game.melds[0].length-1)+getCardHeight()) + pad.left + margin;
				int w = getRowX(0)+getRowWidth(0)-margin-pad.right-x2;
				if(w > 30 && hintString.length() != 0)
				{
					int lineHeight = getTextHeight(textSize);
					String[] lines = wrapText(hintString, w, textSize);
					// The hint is dropped when its wrapped lines do not fit above the score label,
					// as it is when the space is 30 px or narrower.
					if(lines.length*lineHeight > getMeldRowHeight() - labelHeight)
						return;
					int y = getRowY(0) + (getMeldRowHeight() - labelHeight - lines.length*lineHeight)/2;
					int cx = x2+w/2;
					w = 0;

					for(int i = 0;i<lines.length;i++)
						w = Math.max(w, measureTextWidth(lines[i], textSize));

					canvas.drawNinePatch(tooltipBackground, cx-w/2, y, w, lines.length*lineHeight);
					canvas.setColor(0);
					for(int i = 0;i<lines.length;i++)
						drawText(canvas, lines[i], cx, y+i*lineHeight, 17, textSize);
				}
			}
		}
	}

	/**
	 * Draws a centred panel at the pile row with two team bars, filled by animatedScores against
	 * game.scoreGoal, each followed by scoreOfPlayer for that side.
	 */
	public void drawScoreBars(CanvasPainter canvas)
	{
		int[] scores = new int[]{ game.scoreOfPlayer(0), game.scoreOfPlayer(1) };
		int textSize = largeTextSize;
		int w = 0;

		for(int i = 0;i<2;i++)
		w = Math.max(w, measureTextWidth(String.format("%+d", scores[i]), textSize));

		int progressWidth = screenWidth / 3;
		int progressHeight = getImageHeight("long_cell_empty");
		int pad = computeScale(3, 320);
		w += progressWidth+margin*4+pad*2;
		int h = progressHeight*2+margin+pad*2+pad*2;
		int x = (screenWidth - w)/2;
		int y = getPileRowY(0) + (getCardWidth() - h)/2;
		// Keeps the panel above the table bottom even when the pile row lies low.
		y = Math.min(y, getTableBottom() - h - margin - panelPaddingBottom);

		drawPanel(canvas, x, y, w, h);

		x += margin+pad;
		y += pad;

		// draw score bars
		for(int player = 0;player<2;player++)
		{
			// At scoreBarPhase 0 player 0 gets factor 0 (top) and player 1 factor 1 (bottom); at
			// phase 1 the factors swap, so the leading side is on top.
			int by = (int)(y + (player + (player==0?1:-1)*scoreBarPhase)*(h-progressHeight-pad*2));

			drawNinePatch(canvas, "bid_progress_back", x-pad, by-pad, progressWidth+pad*2, progressHeight+pad*2);
			drawStretchedImage(canvas, "long_cell_empty", x, by, progressWidth);
			// The fill is the share of scoreGoal, clamped to the bar: width 200 and 1250 of 5000
			// give 50, and a negative score gives 0.
			int fillWidth = (int)(progressWidth*animatedScores[player]/game.scoreGoal);
			fillWidth = Math.max(0, Math.min(progressWidth, fillWidth));

			if(fillWidth > 0)
			{
				// The clip limits the coloured bar image to the filled part; restoreClip brings
				// back the previous clip.
				canvas.replaceClip(x, 0, fillWidth, screenHeight);
				drawStretchedImage(canvas, BitmapCache.getPointsCounterName(player==0?GameStorage.ourScoreColor:GameStorage.theirScoreColor), x, by, progressWidth);
				canvas.restoreClip();
			}

			String scoreText = String.format("%.0f", animatedScores[player]);
			canvas.setColor(16776960);

			// The score text sits just right of the fill but is pulled left so it never runs past
			// the bar end.
			int textOffset = Math.min(fillWidth+2, progressWidth - measureTextWidth(scoreText, textSize) - 3);
			float textY = by+progressHeight/2;
			drawText(canvas, scoreText, x+textOffset, textY, 6, textSize);

			canvas.setColor(0);
			// Positive values get an explicit plus sign; zero and negative ones use plain %d.
			String score = String.format((scores[player]>0)?"%+d":"%d", scores[player]);
			drawText(canvas, score, x+progressWidth+pad+margin, textY, 6, textSize);
		}
	}

	/**
	 * The share button needs the StoreConfig flag and at least 2.5 button widths between it and
	 * the stock.
	 */
	private boolean canShowShare() {
		return StoreConfig.isNotAmazon && getStockCardX(0) - getShareX() > getRoundButtonWidth()*5/2;
	}

	/**
	 * The board score bars start right of the share button when it shows, else at the left table
	 * edge, inset by the small gap with four seats.
	 */
	private int getScoreBarsX() {
		return canShowShare() ? getShareX() + getRoundButtonWidth() + margin :
			(game.seatCount == 2 ? 0 : getSmallGap() + margin);
	}

	/**
	 * Draws the two compact team bars into the board bitmap, between getScoreBarsX() and the
	 * stock. The incoming clip is the dirty rectangle; it is saved first because clipRect narrows
	 * it for the fill, and replaceClip restores it afterwards.
	 */
	public void drawBoardScoreBars(CanvasPainter canvas)
	{
		int left = canvas.getClipLeft();
		int top = canvas.getClipTop();
		int width = canvas.getClipWidth();
		int height = canvas.getClipHeight();
		int pad = computeScale(3, 320);
		int space = margin;
		int x = getScoreBarsX()+pad;
		int progressHeight = getImageHeight("long_cell_empty");
		int y = getPileRowY(0) + (getCardWidth() - progressHeight*2 - space - pad*2)/2;
		int progressWidth = getStockCardX(0)-space-pad-x;
		for(int player = 0;player<2;player++)
		{
			// Player 0 is offset by scoreBarPhase slots and player 1 by 1 - scoreBarPhase, so at
			// phase 0 player 0 is on top and the two trade places as the phase reaches 1.
			int by = y + (int)(((player==0)?scoreBarPhase:(1.0f-scoreBarPhase))*(progressHeight+space+pad*2));

			drawNinePatch(canvas, "bid_progress_back", x-pad, by-pad, progressWidth+pad*2, progressHeight+pad*2);
			drawStretchedImage(canvas, "long_cell_empty", x, by, progressWidth);
			int fillWidth = (int)(progressWidth*animatedScores[player]/game.scoreGoal);
			fillWidth = Math.max(0, Math.min(progressWidth, fillWidth));
			if(fillWidth > 0)
			{
				canvas.clipRect(x, 0, fillWidth, screenHeight);
				drawStretchedImage(canvas, BitmapCache.getPointsCounterName(player==0?GameStorage.ourScoreColor:GameStorage.theirScoreColor), x, by, progressWidth);
				canvas.replaceClip(left, top, width, height);
			}
			canvas.setColor(16773120);
			String scoreText = String.format("%.0f", animatedScores[player]);
			drawText(canvas, scoreText, x+Math.min(fillWidth+2, progressWidth-measureTextWidth(scoreText, mediumTextSize)-3), by+progressHeight/2, 6, mediumTextSize);
		}
	}

	/**
	 * Shows the round breakdown as a centred table: one row per bonus category, one number column
	 * per side, and the total in the last row under a rule.
	 */
	public void drawStatistics(CanvasPainter canvas)
	{

		// With wilds allowed an extra first row holds the wild canasta bonus and titles are read
		// from index 0; without it the titles are read one further on, skipping the first.
		int[][] stats = new int[(this.game.wildsAllowed?8:7)][];
		for(int i = 0;i<stats.length;i++)
			stats[i] = new int[2];

		for(int i = 0;i<2;i++)
		{
			int row = 0;
			if(this.game.wildsAllowed)
			{
				row = 1;
				stats[0][i] = this.game.wildCanastaBonus(i);
			}
			stats[row++][i] = this.game.canastaBonus(i, false);
			stats[row++][i] = this.game.canastaBonus(i, true);
			// Meld points minus both canastaBonus values and wildCanastaBonus.
			stats[row++][i] = this.game.meldPointsFor(i) - this.game.canastaBonus(i, false) - this.game.canastaBonus(i, true) - this.game.wildCanastaBonus(i);
			stats[row++][i] = this.game.pileBonusFor(i);
			// Hand penalties and the total show for both sides with four seats, where a side's
			// penalty adds seats i and i + 2; with two seats they show only for side 0 while the
			// own player is in the game. Integer.MAX_VALUE marks a cell that prints blank.
			stats[row++][i] = (this.game.seatCount == 4 || (i==0 && !this.game.isPlayerGone() && this.game.seatCount == 2))?
				this.game.handPenalty(i) + (this.game.seatCount == 4 ? this.game.handPenalty(i + 2) : 0) : Integer.MAX_VALUE;
			stats[row++][i] = this.game.dealerBonus(i);
			stats[row++][i] = this.game.seatCount == 4 || (i==0 && !this.game.isPlayerGone() && this.game.seatCount == 2) ? this.game.scoreOfPlayer(i) : Integer.MAX_VALUE;
		}

		String[][] lines = new String[stats.length][];

		int[] statTitles = new int[]{
			R.string.JokersCanasta,
			R.string.NaturalCanastas,
			R.string.MixedCanastas,
			R.string.Melds,
			R.string.RedThrees,
			R.string.OnHands,
			R.string.GoingOut,
			R.string.Total
		};

		int line = 0;

		for(int i = 0;i<stats.length;i++)
		{
			lines[line] = new String[3];
			lines[line][0] = getString(statTitles[i+(this.game.wildsAllowed?0:1)]);
			for(int j = 0;j<2;j++)
			{
				lines[line][j+1] = (stats[i][j]!=Integer.MAX_VALUE)?String.format("%d", stats[i][j]):"";
			}
			line++;
		}

		int textSize = mediumTextSize;
		int w = 0;

		int w1 = 0, w2 = 0;

		// Online the number columns are at least as wide as "1000".
		if(this.game.onlineMode)
			w2 = measureTextWidth(String.format("%d", 1000), textSize);

		for(int i = 0;i<stats.length;i++)
		{
			w1 = Math.max(w1, measureTextWidth(lines[i][0], textSize));

			for(int j = 1;j<3;j++)
			{
				if(lines[i][j]!=null)
					w2 = Math.max(w2, measureTextWidth(lines[i][j], textSize));
			}
		}

		w = w1 + w2*2;
		int h = getTextHeight(textSize)*stats.length;
		// pad is at most twice the margin and at most a quarter of the free width, never negative;
		// four pads are added, two around each column separator.
		int pad = Math.min(margin*2, (screenWidth - w)/4);

		if(pad < 0)
			pad = 0;

		w += pad*4;
		h += 2;

		int x = (screenWidth-w)/2;
		int y = (screenHeight-h+activity.screenManager.getAdBottom())/2;
		drawPanel(canvas, x, y, w, h);

		canvas.setColor(0);
		canvas.fillRect(x+w1+pad, y, 1, h);
		canvas.fillRect(x+w1+w2+pad*3, y, 1, h);
		for(int i = 0;i<stats.length;i++)
		{
			// Before the total row a 1 px rule is drawn after a 1 px gap, which the h += 2 above
			// makes room for.
			if(i==stats.length-1)
			{
				canvas.setColor(0);
				y++;
				canvas.fillRect(x, y, w, 1);
				y++;
			}
			int xx = x;
			for(int j = 0;j<3;j++)
			{
				canvas.setColor(0);
				if(j==0)
					drawText(canvas, lines[i][j], xx, y, 20, textSize);
				xx += ((j==0)?w1:w2);
				if(j>0 && lines[i][j]!=null && lines[i][j].length()>0)
				{
					if(lines[i][j].charAt(0)=='+')
						canvas.setColor(32768);
					if(lines[i][j].charAt(0)=='-' && lines[i][j].length()>1)
						canvas.setColor(12582912);

					drawText(canvas, lines[i][j], xx, y, 24, textSize);
				}
				xx += pad*2;
			}
			y += getTextHeight(textSize);
		}
	}

	/**
	 * Draws the bottom status area: a timer box at the left while the game ticks, then one hint
	 * box. Later checks override earlier ones: the other player's turn, the own turn,
	 * tap-to-continue, waiting for others, speak-now; online, a no-ping warning replaces them all.
	 */
	private void drawStatusBar(CanvasPainter canvas)
	{
		int textSize = labelTextSize;
		int textHeight = getTextHeight(textSize);
		String timeStr = null;
		String hint = null;
		int score = game.meldPointsFor(0);
		int needPoints = game.minMeldPoints(0);

		String scoreStr = (score<needPoints)?String.format("%d/%d", score, needPoints):String.format("%d", score);

		int scoreWidth = measureTextWidth(scoreStr, labelTextSize);
		Rect pad = new Rect();
		tooltipBackground.getPadding(pad);

		int x1 = margin;
		// the right limit stops before the own score label
		int x2 = getRowX(0) + getRowWidth(0) - scoreWidth - pad.right - pad.left - margin*2;
		int bottom = (isPortrait() ? getTableBottom() : screenHeight) - margin;
		int y2 = game.isPlayerGone() && !isPortrait() ? screenHeight - getSmallGap() - 2 : bottom;
		int y = 0;

		if(game.isTicking())
		{
			if(game.isTurnOwner() && game.state != 8)
				timeStr = String.format("%d+%d", Math.max(0, (game.turnTimeLeft+999)/1000), Math.max(0, (game.timeLeft+999)/1000));
			else
				timeStr = String.format("%d", Math.max(0, (game.timeLeft+999)/1000));

			int w = margin*2 + measureTextWidth(timeStr, textSize);

			int cx = x1+w/2 + pad.left;
			y = y2 - Math.max(pad.bottom + textHeight, tooltipBackground.getMinimumHeight()/2);
			// x1 then moves right by the width of a fixed sample timer text, so the hint box keeps
			// its place as the digits change.
			x1 += margin + measureTextWidth(String.format("%d+%d", 90,15), textSize) + pad.left + pad.right;
			canvas.drawNinePatch(tooltipBackground, cx-w/2, y, w, textHeight);
			canvas.setColor(0);
			drawText(canvas, timeStr, cx, y, 17, textSize);
		}

		int playerName = -1;
		if(game.onlineMode && (game.currentPlayer != 0 || game.isPlayerGone()))
		{
			if(game.state == 1 || game.state == 3 || game.state == 2 || game.state == 9 || game.state == 8)
				playerName = R.string.CompTurn;
		}

		if(game.onlineMode && game.currentPlayer == 0 && !game.isPlayerGone() && game.state == 1 && !game.tookDiscard &&
			(selectedCards == null || selectedCards.length == 0))
		{
			playerName = R.string.YourTurn;
		}

		if(game.state==7 || game.state==6 || game.state==19)
			playerName = R.string.TapToContinue;

		if(game.state==18)
			playerName = R.string.WaitingOtherPlayers;

		if(voiceChatActive)
			playerName = R.string.SpeakNow;

		if(game.onlineMode && !activity.serverConnection.reconnecting)
		{
			// Seconds since the server was last heard from; from 10 s a warning with that count is
			// shown.
			int ping = (int)((System.currentTimeMillis() - activity.serverConnection.lastActivity)/1000);

			if(ping >= 10)
				hint = String.format(getString(R.string.NoPing), ping);
		}

		if(hint == null && playerName >= 0)
			hint = String.format(getString(playerName), getPlayerName(Math.max(0, game.currentPlayer), game.onlineMode));

		if(hint == null || hint.length() == 0)
			return;

		int w = pad.left + pad.right + margin*2;
		// First the box is centred on the screen, with room limited by the nearer of x1 and x2. If
		// the hint is too wide for that, it gets the whole x1..x2 span and hugs whichever end lies
		// nearer the screen centre.
		int x = screenWidth/2, wx = Math.min(x2-x, x-x1)*2 - w;

		if(measureTextWidth(hint, textSize)>wx)
		{
			wx = x2-x1-w;
			int xx = (x1+x2)/2;
			if(x<xx)
				x = x1+w/2+Math.min(wx, measureTextWidth(hint, textSize))/2;
			else
				x = x2-w/2-Math.min(wx, measureTextWidth(hint, textSize))/2;
		}

		String[] lines = wrapText(hint, wx, textSize);
		y = y2 - Math.max(pad.bottom + lines.length*textHeight, (tooltipBackground.getMinimumHeight()+lines.length*textHeight)/2);
		// The box is at least 60% as wide as the smaller of the text room and the screen height,
		// or as wide as its widest line if that is more.
		w = Math.min(wx, screenHeight)*6/10;

		for(int i = 0;i<lines.length;i++)
			w = Math.max(w, measureTextWidth(lines[i], textSize));

		canvas.drawNinePatch(tooltipBackground, x-w/2, y, w, lines.length*textHeight);
		canvas.setColor(0);

		for(int i = 0;i<lines.length;i++)
			drawText(canvas, lines[i], x, y + i*textHeight, 17, textSize);
	}

	/**
	 * Draws each side's meld points in a tooltip label, as "points/needed" while below the minimum
	 * (30 of 50 shows 30/50): side 0 at the lower right of its row, side 1 at the upper left.
	 */
	public void drawPlayerScores(CanvasPainter canvas)
	{
		for(int side = 0;side<2;side++)
		{
			int score = game.meldPointsFor(side);
			int needPoints = game.minMeldPoints(side);
			String scoreStr = score < needPoints ? String.format("%d/%d", score, needPoints) : String.format("%d", score);

			int scoreWidth = measureTextWidth(scoreStr, labelTextSize);
			Rect pad = new Rect();
			tooltipBackground.getPadding(pad);
			int x1 = getRowX(side);
			int x2 = x1 + getRowWidth(side);

			int x = side == 0 ? (x2 - scoreWidth - pad.right - margin) : (x1 + margin + pad.left);
			int y = getRowY(side) + (side == 0 ? (getMeldRowHeight() - labelHeight) : 0);
			canvas.drawNinePatch(tooltipBackground, x, y + pad.top, scoreWidth, labelHeight - pad.top - pad.bottom);

			canvas.setColor(0);
			drawText(canvas, scoreStr, x, y + labelHeight/2, 6, labelTextSize);
		}
	}

	public int getShareX() {
		return (game.seatCount == 4 ? getSmallGap() : 0) + margin;
	}

	/**
	 * Undo sits one button left of pause when there is room; otherwise it shares the pause
	 * position, and drawContent then draws undo in place of pause while canAct() holds.
	 */
	public int getUndoX() {
		if((!isPortrait() && getPauseX()-getRoundButtonWidth() > screenWidth/2) ||
			(isPortrait() && !game.onlineMode && screenWidth/2+getCardHeight()*3/2+getRoundButtonWidth() < getPauseX()))
			return getPauseX()-getRoundButtonWidth();
		return getPauseX();
	}

	public int getShareY() {
		return getPileRowY(0) + (getCardWidth() - getRoundButtonHeight())/2;
	}

	public int getUndoY() {
		return getPauseY();
	}

	/**
	 * In online landscape three button widths are reserved so pause, chat and voice sit in a row;
	 * in portrait, chat and voice stack below pause.
	 */
	public int getPauseX() {
		return screenWidth - getRoundButtonWidth()*(!isPortrait()&&game.onlineMode?3:1) - (game.seatCount == 4?getSmallGap():0) - margin;
	}

	public int getPauseY() {
		return isPortrait() && game.onlineMode ? getSmallGap() + margin : getPileRowY(0) + (getCardWidth() - getRoundButtonHeight())/2;
	}

	private int getChatX() {
		return isPortrait() ? getPauseX() : getPauseX()+getRoundButtonWidth();
	}

	private int getChatY() {
		return isPortrait() ? getPauseY() + getRoundButtonHeight() : getPauseY();
	}

	public int getVoiceX() {
		return isPortrait() ? getPauseX() : getPauseX()+getRoundButtonWidth()*2;
	}

	public int getVoiceY() {
		return isPortrait() ? getPauseY() + getRoundButtonHeight()*2 : getPauseY();
	}

	/**
	 * Buttons under the panel recorded by drawPanel do not react.
	 */
	@Override
	public boolean isInRoundButton(int x, int y)
	{
		if(isTouchOnTable())
			return false;

		return super.isInRoundButton(x, y);
	}

	public int getSmallGap() {
		return getCardWidth() / 4;
	}

	/**
	 * getCardWidth returns the bitmap cache's card height and getCardHeight its width; all the
	 * layout here is built on these two, so changing either moves every position.
	 */
	private int getCardWidth() {
		return activity.cardBitmapCache.getCardHeight();
	}

	private int getCardHeight() {
		return activity.cardBitmapCache.getCardWidth();
	}

	public int getCardStep()
	{
		return getCardHeight()/4;
	}

	/**
	 * Online, shows for each seat the chat lines whose timers still run, joined with newlines, in
	 * a bubble under that seat's slot.
	 */
	public void drawChatBubbles(CanvasPainter canvas)
	{
		for(int player = 0;player<game.seatCount;player++)
		{
			String text = "";

			if(game.onlineMode && game.chatLines != null)
				for(int line = 0;line<game.chatLines[player].length;line++)
				{
					if(game.chatLines[player][line]!=null && game.chatTimers[player][line]>0)
						text += "\n" + game.chatLines[player][line];
				}

			if(text.length() > 0)
			{
				int textSize = smallTextSize;
				// Each line was added with a leading newline, so the first character is dropped.
				String chatStr = text.substring(1);
				// Seat 2, and every seat in two-seat games, may wrap to the full screen width; the
				// side seats get half of it.
				String[] lines = wrapText(chatStr, screenWidth/((player==2||game.seatCount==2)?1:2)-tooltipBackground.getMinimumWidth(), textSize);
				// More than four lines are cut to four, the fourth replaced by "...".
				if(lines.length > 4)
				{
					lines[3] = "...";
					String[] firstLines = new String[4];
					System.arraycopy(lines, 0, firstLines, 0, 4);
					lines = firstLines;
				}

				int xc = getHandX(player);
				int yc = getHandY(player);
				int x = xc + getSlotWidth(player)/2;
				int y = yc + getImageHeight("ramka_avatar");
				int lineHeight = getTextHeight(textSize);
				int h = lineHeight*lines.length;
				int w = 0;

				int xx, yy;

				for(int i = 0;i<lines.length;i++)
					w = Math.max(w, measureTextWidth(lines[i], textSize));

				x -= w/2;

				// The bubble is clamped between the margins and kept above the screen bottom; each
				// line is then re-centred under the slot and clamped on its own.
				xx = Math.max(x, margin);
				xx = Math.min(xx, screenWidth - w - margin);

				yy = Math.min(y, screenHeight - h);

				canvas.drawNinePatch(tooltipBackground, xx, yy, w, h);
				canvas.setColor(0);
				for(int i = 0;i<lines.length;i++)
				{
					w = measureTextWidth(lines[i], textSize);
					x = xc + getSlotWidth(player)/2;
					x -= w/2;
					xx = Math.max(x, margin);
					xx = Math.min(xx, screenWidth - w - margin);
					drawText(canvas, lines[i], xx, yy, 20, textSize);
					yy += lineHeight;
				}
			}
		}
	}

	/**
	 * Online, draws the slots of the other seats (and the own one when the player is gone) at
	 * their faded opacity, plus the seat icon while its timer runs. The paint alpha goes back to
	 * 255 after each slot so later drawing is opaque.
	 */
	private void drawMelds(CanvasPainter painter)
	{
		if(!game.onlineMode)
			return;

		for(int p = 0;p<game.seatCount;p++)
		{
			if(playerAlpha[p]>0 && (p!=0||game.isPlayerGone()) &&
				(!game.onlineMode || game.isWaiting() || ((game.state!=19&&((game.state!=7&&game.state!=6)||!game.isSelfLeaving()))||activity.serverConnection.isUserInRoom(p))))
			{
				painter.paint.setAlpha(playerAlpha[p]);
				drawPlayerSlot(painter, p, getHandX(p), getHandY(p), game.onlineMode, (p&1)==0);
				if(game.seatIconTimes != null && game.seatIconTimes[p]>0)
					drawBitmap(painter, game.seatIcons[p], getHandX(p)+getSlotWidth(p)-margin, getHandY(p)+margin, 24);
				painter.paint.setAlpha(255);
			}
		}
	}

	/**
	 * Draws a centred panel with one slot per seat and its formatted score below it, or "--"
	 * offline.
	 */
	private void drawScoreTable(CanvasPainter canvas)
	{
		int textSize = mediumTextSize;
		int w = getHandWidth(), h = getHandHeight();
		int x1 = getCenteredLeft(), y1 = getCenteredTop();

		drawPanel(canvas, x1, y1, w, h);

		for(int pl = 0;pl<game.seatCount;pl++)
		{
			int x = getPlayerStartX(pl);
			drawPlayerSlot(canvas, pl, x, y1, game.onlineMode, (pl&1)==0);

			canvas.setColor(0);
			drawText(canvas, game.onlineMode?game.formatScore(pl):"--", x+getSlotWidth(1)/2, y1+getSlotHeight(1) + margin, 17, textSize);
		}
	}

	/**
	 * Left x of a seat's slot in the score table. The gap is the margin, shrunk to fit and at
	 * least 1. x1 runs right to left from the right edge of the centred group and serves
	 * left-to-right layouts; x2 runs left to right. Screen 800, slot 100, four seats and gap 4
	 * make the group 412 wide, with seat 0 at 506 and seat 3 at 194 in x1.
	 */
	private int getPlayerStartX(int player)
	{
		int step = Math.max(1, Math.min(margin, (screenWidth - panelPaddingBottom*2 - getSlotWidth(1)*game.seatCount) / (game.seatCount + 1)));
		int x1 = (screenWidth + getSlotWidth(1) * game.seatCount + step*(game.seatCount-1))/2 -player * (getSlotWidth(1) + step) - getSlotWidth(1);
		int x2 = (screenWidth - getSlotWidth(1)*game.seatCount - step*(game.seatCount-1))/2 + player * (getSlotWidth(1)+step);
		return !isLayoutLtr()?x2:x1;
	}

	private int getSlotRowY()
	{
		return getCenteredTop();
	}

	private int getHandHeight()
	{
		return getSlotHeight(1) + getTextHeight(mediumTextSize) + margin;
	}

	private int getHandWidth()
	{
		// From the leftmost slot's left edge to the rightmost slot's right edge; which seats those
		// are depends on the layout direction.
		int x2 = getPlayerStartX(!isLayoutLtr()?game.seatCount-1:0)+getSlotWidth(!isLayoutLtr()?0:game.seatCount-1);
		return x2 - getPlayerStartX(isLayoutLtr()?game.seatCount-1:0);
	}

	/**
	 * Table slot x: seat 0 at the left margin, seat 2 (or seat 1 with two seats) centred, seat 1
	 * at the left and seat 3 at the right.
	 */
	private int getHandX(int player)
	{
		if(player==0)
			return margin;
		if(player==2 || (player==1&&game.seatCount==2))
			return (screenWidth - getSlotWidth(player))/2;
		if(player==1)
			return margin;
		return screenWidth - getSlotWidth(player) - margin;
	}

	/**
	 * The top seat sits at the margin and seat 0 at the screen bottom; side seats sit beside the
	 * pile row in portrait or just above it in landscape, with seat 3 in portrait kept below the
	 * voice button.
	 */
	private int getHandY(int player)
	{
		if(player==2 || (player==1&&game.seatCount==2))
			return margin;

		int y;
		if(player%2==1)
		{
			y = isPortrait()?(getPileRowY(0) + (getCardWidth() - getSlotHeight(player))/2):getPileRowY(0) - getSlotHeight(player) - margin;
			y = (player==3&&isPortrait())?Math.max(y, getVoiceY() + getRoundButtonHeight()):y;
			return y;
		}

		return screenHeight - getSlotHeight(0);
	}

	private int getCenteredTop()
	{
		return (screenHeight - getHandHeight())/2;
	}

	private int getCenteredLeft()
	{
		return (screenWidth - getHandWidth())/2;
	}

	public void showAd()
	{
		if(isPortrait())
			activity.showScreenWithId(ScreenCommand.DISPLAY_AD, 1);
		else
			activity.showScreenWithId(ScreenCommand.DISPLAY_AD, 4);
	}

	/**
	 * Converts a top-left position into the sprite centre, swapping width and height for cards
	 * turned by 90 or 270 degrees, and passes it as both start and target. With getCardHeight() 60
	 * and getCardWidth() 80, x 100 becomes 130 unturned and 140 turned. The start matters only for
	 * a new row, which then appears at its target.
	 */
	public void setCardTarget(int index, int cardId, int x, int y, int rot, boolean selected, boolean showface)
	{
		if(rot%180==0)
		{
			x += getCardHeight()/2;
			y += getCardWidth()/2;
		}
		else
		{
			x += getCardWidth()/2;
			y += getCardHeight()/2;
		}

		animateCard(index, cardId, x, y, rot, x, y, rot, selected, showface);
	}

	/**
	 * Scratch row for animateCard; once inserted as a new row it is replaced, so the array handed
	 * to insertFloatRow is never written again.
	 */
	private float[] spriteTarget;

	/**
	 * Moves the sprite of cardId toward (targetX, targetY, targetRotation) and puts its row at index. Rows are
	 * drawn in index order and touches scan them from the end, so a higher index is drawn on top
	 * and hit first. (x, y, rotation) are used only as the start of a new sprite.
	 */
	public void animateCard(int index, int cardId, int x, int y, int rotation, int targetX, int targetY, int targetRotation, boolean selected, boolean showface)
	{
		if(spriteTarget == null)
			spriteTarget = new float[11];

		spriteTarget[0] = cardId;
		spriteTarget[1] = x;
		spriteTarget[2] = y;
		spriteTarget[3] = rotation;
		spriteTarget[4] = targetX;
		spriteTarget[5] = targetY;
		spriteTarget[6] = targetRotation;
		spriteTarget[7] = selected?1:0;
		spriteTarget[8] = showface?1:0;

		if(cardSprites != null)
		{
			int p = index;
			// The row at index is checked first, since refreshCards usually finds each card in the
			// same row; otherwise every row is searched by card id.
			if(index<0 || index>=cardSprites.length || cardSprites[index][0]!=cardId)
			{
				p = 0;
				while(p<cardSprites.length && cardSprites[p][0]!=cardId)
					p++;
			}

			if(p<cardSprites.length)
			{
				// Resting sprites live in the board bitmap, while moving ones are drawn over it
				// every frame. When a resting sprite gets a new target, selection or face value
				// (entries 4 to 8), its old area is marked dirty so the board repaints without it.
				if(cardSprites[p][1]==cardSprites[p][4] && cardSprites[p][2]==cardSprites[p][5] && cardSprites[p][3]==cardSprites[p][6])
				{
					int i = 4;
					while(i<9 && cardSprites[p][i]==spriteTarget[i])
						i++;

					if(i<9)
						refreshSprite(p);
				}

				// A new target position copies entries 4 to 8 and records the current position as
				// the new start, so updateRotations moves in a straight line from here; if only
				// selection or face changed, a redraw is requested.
				if(cardSprites[p][4]!=targetX || cardSprites[p][5]!=targetY)
				{
					System.arraycopy(spriteTarget, 4, cardSprites[p], 4, 5);

					cardSprites[p][9] = cardSprites[p][1];
					cardSprites[p][10] = cardSprites[p][2];
				}
				else if(cardSprites[p][7]!=spriteTarget[7] || cardSprites[p][8]!=spriteTarget[8])
					redrawNeeded = true;

				cardSprites[p][7] = spriteTarget[7];
				cardSprites[p][8] = spriteTarget[8];
				cardSprites[p][6] = spriteTarget[6];

				// An index past the end is clamped to the last row; a negative index leaves the
				// row where it is.
				if(index >= cardSprites.length)
					index = cardSprites.length-1;

				if(index < 0)
					return;

				float[] moved = cardSprites[p];
				// Moves the row from p to index, shifting the rows between by one: p 2 and index 5
				// move rows 3, 4, 5 to 2, 3, 4 and the card to 5.
				if(index != p)
				{
					int step = (p<index)?1:-1;
					while(p!=index)
					{
						cardSprites[p] = cardSprites[p+step];
						p += step;
					}
					cardSprites[index] = moved;
				}
				return;
			}
		}

		// A card with no row starts at (x, y), which is also its recorded start; it is inserted at
		// index, or appended when index is out of range.
		spriteTarget[9] = x;
		spriteTarget[10] = y;

		int i = cardSprites==null?0:(index<0||index>=cardSprites.length?cardSprites.length:index);
		cardSprites = insertFloatRow(cardSprites, i, spriteTarget);
		refreshSprite(i);
		spriteTarget = new float[11];
	}

	/**
	 * Drops row index by copying the rows before and after it into an array one shorter; callers
	 * adjust their own loop index.
	 */
	private void removeAnimation(int index)
	{
		float[][] anims = new float[cardSprites.length-1][];
		System.arraycopy(cardSprites, 0, anims, 0, index);
		System.arraycopy(cardSprites, index+1, anims, index, cardSprites.length-index-1);

		cardSprites = anims;
		redrawNeeded = true;
	}

	/**
	 * Renames only the first row that holds oldId.
	 */
	public void replaceCardId(int oldId, int newId)
	{
		if(cardSprites == null)
			return;

		for(int i = 0;i<cardSprites.length;i++)
		{
			if(cardSprites[i][0] == oldId)
			{
				cardSprites[i][0] = newId;
				return;
			}
		}
	}

	/**
	 * Empties the recorded panel area; drawContent calls this before the overlays, so afterwards
	 * isTouchOnTable reflects only panels drawn in that frame.
	 */
	private void clearHitArea()
	{
		hitX = -1;
		hitWidth = 0;
	}

	private int hitX, hitY, hitWidth, hitHeight;
	/**
	 * Pressed look each button was last drawn with; handleTouch compares it with the current touch
	 * and marks the button dirty when it differs.
	 */
	private boolean pauseHovered = false, undoHovered = false, shareHovered = false, chatHovered = false, voiceHovered = false;
	/**
	 * Dirty bounds, empty while dirtyRight is not above dirtyLeft; lastStatusBarHeight is the ad
	 * area height seen last, so onTick can notice a change.
	 */
	public int dirtyLeft, dirtyRight, dirtyTop, dirtyBottom, lastStatusBarHeight;
	public Bitmap boardBitmap;
	public CanvasPainter boardCanvas;
	/**
	 * Tutorial counters raised by handleTouch; drawHint stops each hint kind once its counter
	 * reaches its limit.
	 */
	private int deckHintCount = 0, threeCardHintCount = 0, discardCount = 0, meldCount = 0, wildCount = 0;

	/**
	 * Records the panel rectangle before drawing it, so round buttons and meld fanning ignore
	 * touches over it.
	 */
	@Override
	public void drawPanel(CanvasPainter canvas, int hx, int hy, int w, int h)
	{
		hitX = hx;
		hitY = hy;
		hitHeight = h;
		hitWidth = w;

		super.drawPanel(canvas, hx, hy, w, h);
	}

	private boolean isTouchOnTable()
	{
		return touchX>=hitX && touchX<=hitX+hitWidth && touchY>=hitY && touchY<hitY+hitHeight;
	}

	/**
	 * True from updatePopup opening the popup until clearPopup, or while a fragment tagged POPUP
	 * is found through K().
	 */
	public boolean isPopupShowing()
	{
		if(popupShown)
			return true;

		return K().findFragmentByTag("POPUP")!=null;
	}

	public void onActivitySet(MainActivity activity)
	{
	}

	/**
	 * game must be set first and selectedCards created before refreshCards, which reads both.
	 * Exceptions from this first layout are ignored; onTick lays the cards out again each tick.
	 * hintUntil and playerAlpha are sized here from seatCount and indexed by seat later.
	 */
	@Override
	public void onViewReady()
	{
		game = activity.game;
		tooltipBackground = (NinePatchDrawable)ContextCompat.getDrawable(activity, R.drawable.tooltip_background);

		margin = computeScale(2, 320);
		Rect pad = new Rect();
		tooltipBackground.getPadding(pad);
		labelTextSize = smallTextSize;
		labelHeight = Math.max(tooltipBackground.getMinimumHeight(), pad.bottom+pad.top+getTextHeight(labelTextSize));

		selectedCards = new int[0];
		try
		{
			synchronized (game)
			{
				refreshCards(0);
			}
		}
		catch(Exception e)
		{
		}

		hintUntil = new long[game.seatCount];
		playerAlpha = new int[game.seatCount];
		initSprites();
		showAd();
		updatePopup();

		voiceChatActive = false;
	}

	@Override
	public void onTick(int millis)
	{
		// make sure the layout is up-to-date
		if(lastStatusBarHeight != activity.screenManager.getAdBottom())
		{
			lastStatusBarHeight = activity.screenManager.getAdBottom();
			markDirty(0, 0, screenWidth, screenHeight);
		}

		// canAct() is sampled before touches and game.tick run; at the end the undo button is
		// marked dirty if the value changed.
		int origState = game.state;
		boolean canAct = canAct();

		// Handle touches
		handleTouch();

		// track voice chat time
		if(voiceChatActive && ((voiceDeadline>0 && voiceDeadline<System.currentTimeMillis()) || !game.isVoiceAvailable()))
		{
			voiceChatActive = false;
			redrawNeeded = true;
		}

		if(!voiceChatActive)
			activity.soundManager.stopRecording();

		// Offline, keep-screen-on is released once 60 s pass without a tap and no touch is held or
		// pending.
		if(!game.onlineMode && !screenMaySleep && !pendingTouchDown && !touching && (lastActivityTime+60000) < System.currentTimeMillis())
		{
			screenMaySleep = true;
			activity.showScreen(ScreenCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
		}

		// Requests a redraw once per second of server silence: the remainder of elapsed ms by 1000
		// drops below the frame time right after each whole second, as 12005 ms does with 16 ms
		// frames. This keeps the no-ping seconds current.
		if(game.onlineMode && (System.currentTimeMillis()-activity.serverConnection.lastActivity)>10 && ((System.currentTimeMillis()-activity.serverConnection.lastActivity)%1000)<millis)
			redrawNeeded = true;

		endTouch();

		// animate bars on screen
		for(int player = 0;player<2;player++)
			animatedScores[player] = moveToward(animatedScores[player], game.teamScores[player], millis);

		// Stepping by millis/500 makes a full swap of the bars take 500 ms.
		scoreBarPhase = moveToward(scoreBarPhase, (animatedScores[0]>=animatedScores[1])?0:1, millis/500.0f);

		// fade in the slots of the moving player, players with a seat message and recently tapped players
		if(game.onlineMode)
			for(int player = 0;player<game.seatCount;player++)
			{
				boolean moving = game.currentPlayer == player && (game.state==1 || game.state==3 ||
					game.state==2 || game.state==9 || game.state==8);
				// Opacity moves by millis/2 per tick, so a fade from 0 to 255 takes about 510 ms.
				// A slot fades in while its seat moves, in state 19, while it has a seat icon, or
				// until its hintUntil time.
				playerAlpha[player] = (int)moveToward(playerAlpha[player], (moving || game.state==19 ||
					game.seatIconTimes[player]>0 || System.currentTimeMillis()<hintUntil[player])?255:0, millis/2);

				if(game.chatLines != null)
					for(int h = 0;h<game.chatTimers[player].length;h++)
					{
						if(game.chatTimers[player][h]>0)
						{
							// Chat timers count down here; when one runs out a redraw drops that
							// line from the bubble.
							game.chatTimers[player][h] -= millis;
							if(game.chatTimers[player][h]<=0)
								redrawNeeded = true;
						}
					}

				if(game.seatIconTimes!=null && game.seatIconTimes[player]>0)
				{
					game.seatIconTimes[player] -= millis;
					if(game.seatIconTimes[player]<=0)
						redrawNeeded = true;
				}
			}

		// While game.waitMillis is positive, cards keep their positions; refreshCards still
		// updates their targets.
		int animMillis = game.waitMillis>0 ? 0 : millis;

		// animate cards that moved
		if(animMillis>0 && hasAnimations())
		{
			redrawNeeded = true;
		}

		// If fewer cards are moving after refreshCards than before, in states 2, 3 or 5, some card
		// finished its move, and game.chatPending is set after game.tick.
		int oldAnims = countAnimating();
		refreshCards(animMillis);
		boolean toastDiscard = countAnimating()<oldAnims && (game.state==2 || game.state==3 || game.state==5);

		if(game.tick(millis))
			redrawNeeded = true;

		if(toastDiscard)
			game.chatPending = true;

		updatePopup();

		// redraw the undo button when its availability changes
		if(canAct!=canAct())
			markDirty(getUndoX(), getUndoY(), getRoundButtonWidth(), getRoundButtonHeight());

		if(game.state!=origState)
			redrawNeeded = true;
	}

	/**
	 * Returns currentValue moved by at most millis toward targetScore without overshoot; 1000
	 * toward 1250 with 16 gives 1016. While the value moves, it marks the board score-bar area dirty.
	 */
	private float moveToward(float currentValue, int targetScore, float millis)
	{
		if(currentValue != targetScore)
			markDirty((game.seatCount==2?0:getSmallGap())+1, getPileRowY(0), getStockCardX(0)-(game.seatCount!=2 ? getSmallGap() : 0) - 2, getCardWidth());

		if(currentValue!=targetScore)
			redrawNeeded = true;

		return currentValue < targetScore ? Math.min(currentValue + millis, targetScore) : Math.max(currentValue - millis, targetScore);
	}

	/**
	 * X of meld group meld: side 0 counts from the row's left edge, side 1 from its right edge
	 * leftwards. Groups are getCardHeight()+margin apart, compressed so the last fits: width 500,
	 * getCardHeight() 60, margin 4 and 10 groups put meld 3 at min(192, 3*440/9) = 146.
	 */
	public int getGroupX(int side, int meld)
	{
		int x = getRowX(side);
		int width = getRowWidth(side);
		int groups = game.melds[side].length;

		// adjust group count to account for wild card area if needed
		if(game.wildsAllowed && side==0 && groups > 0)
		{
			// With wilds allowed and the last own meld not ending in a wild card, one extra slot
			// is kept at the end while the player is in the game.
			if(!CanastaGame.isWildCard(game.melds[0][groups-1][game.melds[0][groups-1].length - 1]))
			{
				if(!game.isPlayerGone())
					groups++;
			}
		}

		int step = Math.min((getCardHeight()+margin) * meld, meld*(width-getCardHeight()) / Math.max(1, groups-1));
		return side == 0 ? x + step : x + width - step - getCardHeight();
	}

	/**
	 * Y of a meld card in a row starting at y with height h. Melds under 7 cards step by (h -
	 * getCardWidth())/5, capped at one card, so a sixth card reaches the row bottom: h 300 and
	 * getCardWidth() 80 give step 44 and card 3 at 132. Larger melds stack 2 px per card unless
	 * fanned; side 1 mirrors from the row bottom.
	 */
	public int getMeldCardY(int side, int meld, int card, int y, int h)
	{
		int offset = 0;

		if(card > 0 && game.melds[side][meld].length >= 7)
		{
			// A meld of 7 or more fans out while a finger with no selection rests on its column,
			// outside any panel and outside state 6.
			boolean fanned = game.state!=6 && !isTouchOnTable() && touching && selectedCards.length == 0 && touchY>=y && touchY<=y+h &&
				(touchX>=getGroupX(side, meld) && touchX<=getGroupX(side, meld) + getCardHeight());

			// Online, a finger over another seat's slot does not fan the meld beneath it.
			if(fanned && game.onlineMode)
				for(int pl = 0;pl<game.seatCount;pl++)
				{
					if((pl>0 || game.isPlayerGone()) && (!game.isSeatEmpty(pl) || (game.isWaiting() && game.isPlayerGone())) &&
						touchX>=getHandX(pl) && touchX<getHandX(pl)+getSlotWidth(pl) && touchY>=getHandY(pl) && touchY<getHandY(pl)+getSlotHeight(pl))
						fanned = false;
				}

			if(fanned)
			{
				int len = game.melds[side][meld].length;
				// Fanning spreads all cards over the row height, capped at one card per step;
				// otherwise, when the first card is wild and the seventh is not, cards after the
				// first start a quarter card lower than in a plain stack.
				int step = Math.min((h - getCardWidth()) / (len - 1), getCardWidth());
				offset = card * step;
			}
			else if(CanastaGame.isWildCard(game.melds[side][meld][0]) && !CanastaGame.isWildCard(game.melds[side][meld][6]))
				offset = getCardWidth()/4 + (card - 1) * 2;
			else
				offset = card * 2;
		}
		else
		{
			int step = Math.min((h - getCardWidth()) / (6 - 1), getCardWidth());
			offset = card * step;
		}

		return side == 0 ? y + offset : y + h - offset - getCardWidth();
	}

	/**
	 * Landscape: from below the ad area down to the pile row. Portrait: half of what remains
	 * between the ad area and the table bottom after one pile row, minus 4, since both meld rows
	 * and the pile row share that height.
	 */
	public int getMeldRowHeight()
	{
		if(screenWidth > screenHeight)
			return getPileRowY(0) - activity.screenManager.getAdBottom() - getSmallGap() - 2;
		else
			return (getTableBottom() - getCardWidth() - (activity.screenManager.getAdBottom() + getSmallGap())) / 2 - 4;
	}

	public int getMeldCardY(int side, int meld, int card)
	{
		return getMeldCardY(side, meld, card, getRowY(side), getMeldRowHeight());
	}

	/**
	 * X of card sp in a hand laid across the width. With four seats, seats 1 and 3 lie off the
	 * left and right edges with only getSmallGap() showing. Others are centred with a step of at
	 * most getCardStep(): 13 cards and getCardHeight() 60 give step 15 and, on an 800 px screen, a
	 * first card at (800-60-180)/2 = 280; seat 0 runs left to right, the rest right to left.
	 */
	public int getOtherHandCardX(int player, int sp)
	{
		int h;
		if(game.seatCount == 4)
		{
			if(player == 1)
				return getSmallGap() - getCardWidth();
			if(player == 3)
				return screenWidth - getSmallGap();
		}

		h = Math.min((screenWidth - getCardHeight() - ((screenWidth <= screenHeight && game.seatCount != 4) ? 0 : getSmallGap()*2)) / Math.max(1, game.hands[player].length - 1), getCardStep());
		int x1 = (screenWidth - getCardHeight() - h * (game.hands[player].length - 1)) / 2;
		int x2 = (screenWidth - getCardHeight() + h * (game.hands[player].length - 1)) / 2;
		return player == 0 ? x1 + h*sp : x2 - h*sp;
	}

	/**
	 * Y of card sp of a hand. Seat 0 lies below the screen bottom and the top seat above the ad
	 * area, each leaving getSmallGap() visible. Side seats spread vertically between the top bound
	 * and y2, centred, with the step capped at getCardStep(): seat 1 downwards, seat 3 upwards.
	 */
	public int getOtherHandCardY(int player, int sp, int y, int y2)
	{
		int h;
		int topBarHeight = activity.screenManager.getAdBottom();

		if(player == 0)
			return screenHeight - getSmallGap();

		if(game.seatCount == 2 || player == 2)
			return topBarHeight + getSmallGap() - getCardWidth();

		int direction = player == 1 ? 1 : -1;

		y2 -= 1;
		// In portrait the top bound is raised to mirror y2 around the pile row's centre, so the
		// side hands centre on the pile row.
		if(screenWidth <= screenHeight)
			topBarHeight = Math.max(topBarHeight + getSmallGap(), (y + getCardWidth()/2)*2 - y2);

		h = Math.min((y2-topBarHeight-getCardHeight())/Math.max(1, game.hands[player].length-1), getCardStep());
		return (y2 + topBarHeight-getCardHeight()) / 2 - direction*h*(game.hands[player].length-1)/2 + direction*sp*h;
	}

	/**
	 * An empty dirty rectangle intersects nothing.
	 */
	public boolean intersectsDirty(int x, int y, int w, int h)
	{
		return (dirtyRight>dirtyLeft) && dirtyLeft<x+w && dirtyRight>x && dirtyTop<y+h && dirtyBottom>y;
	}

	/**
	 * Tests the sprite's resting box, with width and height swapped when turned, against the dirty
	 * rectangle; the extra pixel covers rounding of the centre.
	 */
	public boolean isCardVisible(int i)
	{
		int x, y, w, h;
		if(cardSprites[i][3] % 180 == 0)
		{
			x = (int)cardSprites[i][1] - (getCardHeight()+1)/2;
			y = (int)cardSprites[i][2] - (getCardWidth()+1)/2;
			w = getCardHeight()+1;
			h = getCardWidth();
		}
		else
		{
			x = (int)cardSprites[i][1] - (getCardWidth()+1)/2;
			y = (int)cardSprites[i][2] - (getCardHeight()+1)/2;
			w = getCardWidth()+1;
			h = getCardHeight();
		}

		return intersectsDirty(x, y, w, h + 1);
	}

	/**
	 * Steps every sprite toward its target. A moving sprite is placed at target + (start - target)
	 * * remaining / full, so it stays on the line from its start (entries 9, 10) to the target,
	 * and its rotation closes by the same fraction along the shorter way round.
	 */
	public void updateRotations(int millis)
	{
		if(cardSprites == null)
			return;

		for(int i = 0;i<cardSprites.length;i++)
		{
			// The difference is brought into -180..180: rotation 350 with target 10 gives 340,
			// which becomes -20.
			float difAngle = (cardSprites[i][3]-cardSprites[i][6])%360;
			if(difAngle > 180)
				difAngle -= 360;
			if(difAngle < -180)
				difAngle += 360;

			if(cardSprites[i][1]!=cardSprites[i][4] || cardSprites[i][2]!=cardSprites[i][5])
			{
				float maxDist = hypot(cardSprites[i][1] - cardSprites[i][4], cardSprites[i][2] - cardSprites[i][5]);
				float fullDist = hypot(cardSprites[i][9] - cardSprites[i][4], cardSprites[i][10] - cardSprites[i][5]);

				// Pixels per tick are half the larger screen side times millis over (100 -
				// cardSpeed)*10 + 1, and at least 1. For example, 800 px, cardSpeed 0 and 16 ms give
				// 400*16/1001 = 6.
				float remainingDist = maxDist - Math.max(1, Math.max(screenWidth, screenHeight)/2 * millis/((100-GameStorage.cardSpeed)*10+1));
				// Remaining distance stops at 0, which puts the sprite exactly on its target
				// instead of past it.
				remainingDist = Math.max(remainingDist, 0);
				cardSprites[i][1] = cardSprites[i][4] + (cardSprites[i][9]-cardSprites[i][4]) * remainingDist/fullDist;
				cardSprites[i][2] = cardSprites[i][5] + (cardSprites[i][10]-cardSprites[i][5]) * remainingDist/fullDist;
				if(difAngle!=0)
					cardSprites[i][3] = (cardSprites[i][6]+difAngle * remainingDist / fullDist) % 360;

				// On arrival its area is marked dirty so the board bitmap draws it at rest.
				if(cardSprites[i][1]==cardSprites[i][4] && cardSprites[i][2]==cardSprites[i][5] && cardSprites[i][3]==cardSprites[i][6])
					refreshSprite(i);
			}
			else
			{
				if(cardSprites[i][3]!=cardSprites[i][6])
				{
					// A rotation-only change turns by the same per-tick amount as the pixel speed,
					// read as degrees, and snaps to the target once within one step.
					int speed = Math.max(1, Math.max(screenWidth, screenHeight)/2 * millis/((100-GameStorage.cardSpeed)*10+1));
					if(difAngle < -speed)
						cardSprites[i][3] += speed;
					else if(difAngle > speed)
						cardSprites[i][3] -= speed;
					else
						cardSprites[i][3] = cardSprites[i][6];

					if(cardSprites[i][3]==cardSprites[i][6])
						refreshSprite(i);
				}
			}
		}
	}

	/**
	 * Marks a sprite's current box dirty, using the same box as isCardVisible, widened by one
	 * pixel on each side when CardBitmapCache.rotationFix is set.
	 */
	public void refreshSprite(int i)
	{
		int x, y, w, h;
		int extraW = CardBitmapCache.rotationFix?1:0;
		if(cardSprites[i][3] % 180 == 0)
		{
			x = (int)cardSprites[i][1] - (getCardHeight()+1)/2 - extraW;
			y = (int)cardSprites[i][2] - (getCardWidth()+1)/2 - extraW;
			w = getCardHeight()+1+extraW*2;
			h = getCardWidth();
		}
		else
		{
			x = (int)cardSprites[i][1] - (getCardWidth()+1)/2 - extraW;
			y = (int)cardSprites[i][2] - (getCardHeight()+1)/2 -extraW;
			w = getCardWidth()+1+extraW*2;
			h = getCardHeight();
		}

		markDirty(x, y, w, h + 1 + extraW*2);
	}

	/**
	 * No rows yet counts as animating, so the first tick asks for a redraw.
	 */
	public boolean hasAnimations()
	{
		if(cardSprites==null)
			return true;

		for(int i = 0;i<cardSprites.length;i++)
		{
			if(cardSprites[i][1]!=cardSprites[i][4])
				return true;
			if(cardSprites[i][2]!=cardSprites[i][5])
				return true;
			if(cardSprites[i][3]!=cardSprites[i][6])
				return true;
		}

		return false;
	}

	/**
	 * Called twice per frame: with drawAnims false on the board bitmap, for resting sprites
	 * touching the dirty rectangle, and with true on the screen, for moving sprites drawn over the
	 * bitmap.
	 */
	public void drawSprites(CanvasPainter canvas, boolean drawAnims)
	{
		if(cardSprites == null)
			return;

		int i = 0;
		while(i<cardSprites.length)
		{
			boolean isAnimating = cardSprites[i][1]!=cardSprites[i][4] || cardSprites[i][2]!=cardSprites[i][5] || cardSprites[i][3]!=cardSprites[i][6];
			if(drawAnims == isAnimating && (drawAnims || isCardVisible(i)))
				drawSprite(canvas, (int)cardSprites[i][0], (int)cardSprites[i][1], (int)cardSprites[i][2], (int)cardSprites[i][3], cardSprites[i][7]!=0, cardSprites[i][8]!=0);
			i++;
		}

		// The stock count label belongs to the board bitmap and is repainted whenever the top
		// stock card's area is dirty.
		if(!drawAnims && game.stock.length > 0 && intersectsDirty(getStockCardX(game.stock.length-1), getPileRowY(0), getCardHeight(), getCardWidth()))
		{
			Rect pad = new Rect();
			tooltipBackground.getPadding(pad);
			String str = String.format("%d", game.stock.length);
			int x = getStockCardX(game.stock.length-1) + getCardHeight()/2;
			int w = measureTextWidth(str, smallTextSize);
			int h = labelHeight - pad.top - pad.bottom;
			int y = getPileRowY(0)+getCardWidth()-h-pad.bottom-1;
			canvas.drawNinePatch(tooltipBackground, x-w/2, y, w, h);

			canvas.setColor(0);
			activity.cardBitmapCache.paint.setTextSize(smallTextSize);
			// pad is reused to receive the text bounds, which centre the number vertically in the
			// label.
			activity.cardBitmapCache.paint.getTextBounds(str, 0, str.length(), pad);
			drawText(canvas, str, x, y + (h + pad.height())/2 - getTextAscent(smallTextSize), 17, smallTextSize);
		}
	}

	public void drawSprite(CanvasPainter canvas, int cardId, int x, int y, int rot, boolean selected, boolean showface)
	{
		if(cardId<0)
			return;
		activity.cardBitmapCache.drawCard(canvas, cardId, x, y, GameStorage.deckStyle, rot, selected, showface);
	}

	/**
	 * Left x of a meld row. Portrait rows and side 1 start at the left pad. In landscape side 0
	 * shares the width with side 1: it starts right of centre when both fit in half; directly
	 * after side 1's groups, or right-aligned when it has more groups, when both fit side by side;
	 * otherwise at a point set by its share of the gaps.
	 */
	public int getRowX(int side)
	{
		int pad = 1+(game.seatCount == 2 ? 0 : getSmallGap());
		if(isPortrait() || side != 0)
			return pad;

		int availWidth = screenWidth - pad*2;
		int groups = game.melds[0].length;

		// adjust group count to account for wild card area if needed
		if(game.wildsAllowed && groups > 0)
		{
			if(!CanastaGame.isWildCard(game.melds[0][groups-1][game.melds[0][groups-1].length - 1]))
			{
				if(!game.isPlayerGone())
					groups++;
			}
		}

		// both rows fit into one half of the width
		if((getCardHeight()+margin) * (Math.max(groups, game.melds[1].length)-1) + getCardHeight() <= (availWidth - margin) / 2)
			return (screenWidth + margin) / 2;

		// both rows fit side by side
		int totalGroups = Math.max(1, groups) + game.melds[1].length;
		if(totalGroups * (getCardHeight()+margin) - margin <= availWidth)
			return groups > game.melds[1].length ? screenWidth - pad - (getCardHeight()+margin)*groups + margin : (getCardHeight()+margin)*game.melds[1].length + pad;

		// otherwise the rows share the width by their group counts
		int right = screenWidth - pad - getCardHeight();
		// Each non-empty row reserves one card width and the rest is split by gap counts: 4 own
		// groups and 2 of side 1 give side 0 three of the four gaps.
		int wildWidth = Math.min(1, groups) + Math.min(1, game.melds[1].length);
		int totalWidth = availWidth - wildWidth*getCardHeight() - margin;
		int gapCount = Math.max(1, Math.max(0, groups-1) + Math.max(0, game.melds[1].length-1));
		return right - totalWidth*Math.max(0, groups-1)/gapCount;
	}

	/**
	 * Landscape: side 0 reaches the right edge and side 1 ends a margin before side 0. Portrait:
	 * full width, except that side 1 online stops at the pause button.
	 */
	public int getRowWidth(int side)
	{
		if(!isPortrait())
		{
			if(side == 0)
				return screenWidth - 1 - (game.seatCount == 2 ? 0 : getSmallGap()) - getRowX(0);
			else
				return getRowX(0) - margin - getRowX(1);
		}
		else if(side == 1 && game.onlineMode)
			return getPauseX() - (game.seatCount != 2 ? getSmallGap() : 0) - 2;
		else
			return screenWidth - (game.seatCount != 2 ? getSmallGap() : 0)*2 - 2;
	}

	/**
	 * Refreshes the screen-scaled sizes, and needsRebuild makes the next refreshCards place every
	 * card at its new target without animation.
	 */
	@Override
	public void requestRedraw()
	{
		redrawNeeded = true;
		margin = computeScale(2, 320);
		Rect pad = new Rect();
		tooltipBackground.getPadding(pad);
		labelTextSize = smallTextSize;
		labelHeight = Math.max(tooltipBackground.getMinimumHeight(), pad.bottom+pad.top+getTextHeight(labelTextSize));

		needsRebuild = true;
		showAd();
	}

	/**
	 * Undo is offered only on the own turn in state 1 or 3 with at least one card melded, and
	 * online or with a saved state to return to.
	 */
	public boolean canAct()
	{
		return !game.isPlayerGone() && game.currentPlayer==0 && (game.onlineMode || game.savedState != null) && (game.state==1 || game.state==3) &&
			game.meldedCardCount>0;
	}

	public float hypot(float sx, float sy)
	{
		return (float)Math.sqrt(sx*sx+sy*sy);
	}

	/**
	 * Grows the dirty rectangle to cover the area, or starts a new one if it is empty. It keeps
	 * one bounding box, so (10, 10, 5, 5) then (100, 0, 10, 10) give left 10, right 110, top 0,
	 * bottom 20, and everything between is repainted.
	 */
	public void markDirty(int x, int y, int w, int h)
	{
		if(dirtyRight<dirtyLeft)
		{
			dirtyLeft = x;
			dirtyRight = x + w;
			dirtyTop = y;
			dirtyBottom = y + h;
		}
		else
		{
			if(dirtyLeft > x)
				dirtyLeft = x;
			if(dirtyRight < x+w)
				dirtyRight = x+w;
			if(dirtyTop > y)
				dirtyTop = y;
			if(dirtyBottom < y+h)
				dirtyBottom = y+h;
		}
	}

	/**
	 * Keeps seat i's slot faded in for two seconds.
	 */
	public void markHintTime(int i)
	{
		hintUntil[i] = System.currentTimeMillis() + 2000;
	}

	public void showToast(int textId)
	{
		activity.showScreenWithId(ScreenCommand.SHOW_TOAST, textId);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		activity.soundManager.stopRecording();
		voiceChatActive = false;
	}

	/**
	 * Chooses the own meld a selection would join, or -1. With a natural card or the pile entry,
	 * it takes the last non-red-three meld whose last card has that rank. With only wild cards,
	 * four or more join the last meld ending in a wild card when wilds are allowed; fewer join the
	 * meld under the finger.
	 */
	public int findDropIndex()
	{
		int firstNatural = 0;

		// The -1 pile entry stops the scan like a natural card.
		while(firstNatural<selectedCards.length && selectedCards[firstNatural]>=0 && CanastaGame.isWildCard(game.hands[0][selectedCards[firstNatural]]))
			firstNatural++;

		int dropGroup = -1;

		if(firstNatural < selectedCards.length)
		{
			int rank = selectedCards[firstNatural]<0?CanastaGame.rankOf(game.discardPile[game.discardPile.length-1]):CanastaGame.rankOf(game.hands[0][selectedCards[firstNatural]]);
			dropGroup = game.melds[0].length - 1;

			while(dropGroup>=0 && (CanastaGame.rankOf(game.melds[0][dropGroup][game.melds[0][dropGroup].length - 1])!=rank || CanastaGame.isRedThree(game.melds[0][dropGroup][0])))
				dropGroup--;
		}
		else if(game.wildsAllowed && selectedCards.length >= 4)
		{
			dropGroup = game.melds[0].length - 1;

			while(dropGroup>=0 && !CanastaGame.isWildCard(game.melds[0][dropGroup][game.melds[0][dropGroup].length - 1]))
				dropGroup--;
		}
		else
		{
			// Among melds whose column contains touchX, a later one replaces the current pick when
			// the finger is above the bottom of its stack or below the bottom of the current
			// pick's stack.
			int i = 0;
			while(i<game.melds[0].length)
			{
				if(!CanastaGame.isRedThree(game.melds[0][i][0]) && getGroupX(0, i)<=touchX && getGroupX(0, i)+getCardHeight()>=touchX &&
					(dropGroup < 0 ||  touchY <= (getMeldCardY(0, i, game.melds[0][i].length-1)+getCardWidth()) || touchY > (getMeldCardY(0, dropGroup, game.melds[0][dropGroup].length-1)+getCardWidth())))
				{
					dropGroup = i;
				}
				i++;
			}
		}

		return dropGroup;
	}

	/**
	 * dirtyRight -1 below dirtyLeft 0 marks the rectangle empty.
	 */
	public void resetDirtyRect()
	{
		dirtyLeft = 0;
		dirtyRight = -1;
	}

	/**
	 * Repaints the dirty part of the board bitmap (background, buttons, board score bars, resting
	 * sprites), empties the dirty rectangle, copies the bitmap to the screen, then draws moving
	 * sprites and the overlays for the current state on top.
	 */
	@Override
	public void drawContent(CanvasPainter canvas)
	{
		// A missing or resized bitmap is recreated, and the whole screen is marked dirty.
		if(boardBitmap==null || boardBitmap.getWidth()!=screenWidth || boardBitmap.getHeight()!=screenHeight)
		{
			boardBitmap = null;
			// The old canvas is first pointed at a 1x1 bitmap, so it no longer draws into the
			// bitmap being replaced.
			if(boardCanvas!=null)
				boardCanvas.canvas.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

			boardBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

			if(boardCanvas == null)
				boardCanvas = new CanvasPainter(new Canvas(boardBitmap), activity.cardBitmapCache.paint);
			else
				boardCanvas.setCanvas(new Canvas(boardBitmap));

			markDirty(0, 0, screenWidth, screenHeight);
		}

		if(dirtyRight>dirtyLeft)
		{
			// Clipping to the dirty rectangle limits the background and everything after it to the
			// area that changed.
			boardCanvas.replaceClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
			drawBackground(boardCanvas);

			if(intersectsDirty(getPauseX(), getPauseY(), getRoundButtonWidth(), getRoundButtonHeight()))
			{
				pauseHovered = touching && isInRoundButton(getPauseX(), getPauseY());
				// When undo is drawn at the pause position, pause is left out.
				if(!canAct() || getPauseX()!=getUndoX() || getPauseY()!=getUndoY())
					drawButton(boardCanvas, "key_pause", getPauseX(), getPauseY());
			}

			if(intersectsDirty(getUndoX(), getUndoY(), getRoundButtonWidth(), getRoundButtonHeight()))
			{
				undoHovered = touching && isInRoundButton(getUndoX(), getUndoY());
				if(canAct())
					drawButton(boardCanvas, "key_undo", getUndoX(), getUndoY());
			}

			if(canShowShare() && intersectsDirty(getShareX(), getShareY(), getRoundButtonWidth(), getRoundButtonHeight()))
			{
				shareHovered = touching && isInRoundButton(getShareX(), getShareY());
				drawButton(boardCanvas, "key_share", getShareX(), getShareY());
			}

			if(game.onlineMode)
			{
				chatHovered = touching && isInRoundButton(getChatX(), getChatY());
				voiceHovered = touching && isInRoundButton(getVoiceX(), getVoiceY());

				if(intersectsDirty(getChatX(), getChatY(), getRoundButtonWidth(), getRoundButtonHeight()))
					drawButton(boardCanvas, "key_chat", getChatX(), getChatY());

				if(game.isVoiceAvailable())
				if(intersectsDirty(getVoiceX(), getVoiceY(), getRoundButtonWidth(), getRoundButtonHeight()))
					drawButton(boardCanvas, "key_voice", getVoiceX(), getVoiceY());
			}

			// The board score bars are repainted only when the dirty rectangle reaches their area
			// left of the stock.
			int x = getScoreBarsX();
			if(intersectsDirty(x, getPileRowY(0), getStockCardX(0)-x, getCardWidth()))
			{
				drawBoardScoreBars(boardCanvas);
			}

			drawSprites(boardCanvas, false);
			resetDirtyRect();
		}

		canvas.drawBitmapAligned(boardBitmap, 0, 0, 20);
		// Clearing here means the hit area ends up holding the last panel drawn this frame, or
		// nothing.
		clearHitArea();
		drawHint(canvas);
		drawSprites(canvas, true);

		drawPlayerScores(canvas);
		drawStatusBar(canvas);

		if(game.onlineMode)
		{
			drawMelds(canvas);
			drawChatBubbles(canvas);
		}

		if(game.state==6)
			drawStatistics(canvas);

		if(game.state==7 || game.state==18)
		{
			drawScoreBars(canvas);
		}

		if(game.state==19)
		{
			drawScoreTable(canvas);
		}
	}

	public void clearPopup()
	{
		popupShown = false;
	}

	/**
	 * The table hides the navigation bar, and the status bar too unless the settings show it.
	 */
	public void applyFullscreen(MainActivity activity)
	{
		if(activity.surfaceView != null)
			activity.surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
				(GameStorage.statusBarShown ? 0 : View.SYSTEM_UI_FLAG_FULLSCREEN));
	}

	/**
	 * Height of the strip below the table, where the own hand lies.
	 */
	public int getBottomPanelHeight()
	{
		return screenHeight - getTableBottom();
	}

	/**
	 * Returns a GoOutDialogFragment whatever id is asked for.
	 */
	public Fragment createFragment(int id)
	{
		return new GoOutDialogFragment();
	}

	/**
	 * Centres the popup horizontally with its bottom on the pile row's bottom.
	 */
	public int[] getPopupPosition(int w, int h)
	{
		return new int[]{(screenWidth-w)/2, getPileRowY(0)+getCardWidth()-h};
	}

	@Override
	public void onResume()
	{
		super.onResume();

		onActivitySet(activity);
		keepScreenOn();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Offline, releases keep-screen-on if this view had set it.
		if(game != null && !game.onlineMode && !screenMaySleep && activity!=null)
		{
			activity.showScreen(ScreenCommand.REMOVE_FLAG_KEEP_SCREEN_ON);
			screenMaySleep = true;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		game.graceActive = true;
		activity.showScreen(ScreenCommand.HIDE_AD);
	}

	/**
	 * Handles the current touch each tick, in this order: mark round buttons whose pressed look
	 * changed, voice recording, the ignore-next-tap flag, tap actions on release (only when the
	 * touch did not start on a hand card), card selection while touching, then the gesture. Most
	 * tap actions return at once, so one release triggers at most one of them.
	 */
	public void handleTouch()
	{
		if(pauseHovered != (touching && isInRoundButton(getPauseX(), getPauseY())))
			markDirty(getPauseX(), getPauseY(), getRoundButtonWidth(), getRoundButtonHeight());

		if(!game.isPlayerGone() && undoHovered != (touching && isInRoundButton(getUndoX(), getUndoY())))
			markDirty(getUndoX(), getUndoY(), getRoundButtonWidth(), getRoundButtonHeight());

		if(canShowShare() && shareHovered != (touching && isInRoundButton(getShareX(), getShareY())))
			markDirty(getShareX(), getShareY(), getRoundButtonWidth(), getRoundButtonHeight());

		if(game.onlineMode)
		{
			if(chatHovered != (touching && isInRoundButton(getChatX(), getChatY())))
				markDirty(getChatX(), getChatY(), getRoundButtonWidth(), getRoundButtonHeight());

			if(voiceHovered != (touching && isInRoundButton(getVoiceX(), getVoiceY())))
				markDirty(getVoiceX(), getVoiceY(), getRoundButtonWidth(), getRoundButtonHeight());
		}

		// A new touch starts with no selection action chosen.
		if(pendingTouchDown)
			selectionStage = 0;

		if(!game.onlineMode && pendingTouchUp)
			keepScreenOn();

		// holding the voice button records a voice message
		if(game.onlineMode && (touching || pendingTouchUp) && isInRoundButton(getVoiceX(), getVoiceY()) && game.isVoiceAvailable())
		{
			// Before recording, unless the game is waiting, the rated-chat limit is checked; below
			// the needed round count a text dialog shows the numbers and nothing records.
			if(pendingTouchDown && !game.isWaiting())
			{
				int required = activity.serverConnection.playerLimits.ratedChatUnlockAt;
				if(required > 0 && activity.serverConnection.playerLimits.roundCounter < required)
				{
					activity.showScreenWithText(ScreenCommand.DIALOG_SHOW_TEXT,
						String.format(activity.getString(R.string.CantChatInRated),
						activity.serverConnection.playerLimits.ratedChatUnlockAt, activity.serverConnection.playerLimits.roundCounter));
					return;
				}
			}

			if(pendingTouchDown)
			{
				// 0 is PackageManager.PERMISSION_GRANTED; without the permission it is requested
				// with request code 1 and nothing records on this touch.
				if(ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0)
				{
					ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 1);
					return;
				}

				activity.soundManager.startRecording();
				voiceDeadline = 0;
			}

			// While the voice button is held, no other touch handling runs.
			voiceChatActive = true;
			return;
		}

		// After release, recording goes on for one more second until onTick sees the deadline
		// pass.
		if(voiceChatActive && (pendingTouchUp || !touching) && voiceDeadline == 0)
			voiceDeadline = System.currentTimeMillis() + 1000;

		// game.ignoreNextTap swallows exactly one release.
		if(pendingTouchUp && game.ignoreNextTap)
		{
			game.ignoreNextTap = false;
			return;
		}

		if(pendingTouchUp && selectionStage == 0)
		{
			if(canAct() && isInRoundButton(getUndoX(), getUndoY()))
			{
				activity.soundManager.playSound(R.raw.click);
				// If cards had been melded, a slide sound plays and waitMillis is raised to at
				// least 1, which holds the cards still in onTick while it stays positive.
				boolean slide = game.meldedCardCount > 0;
				game.restorePreviousState(true);
				if(slide)
				{
					activity.soundManager.playSound(R.raw.slide);
					game.waitMillis = Math.max(game.waitMillis, 1);
				}
				return;
			}

			// The pause button does nothing in state 6 in portrait offline.
			if((game.state != 6 || !isPortrait() || game.onlineMode) && isInRoundButton(getPauseX(), getPauseY()))
			{
				activity.soundManager.playSound(R.raw.click);
				activity.showScreen(game.onlineMode ? ScreenCommand.DIALOG_LEAVE_GAME : ScreenCommand.MENU);
				return;
			}

			if(canShowShare() && isInRoundButton(getShareX(), getShareY()))
			{
				activity.soundManager.playSound(R.raw.click);
				Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
				// The share image is a whole frame drawn into a new screen-sized bitmap.
				drawContent(new CanvasPainter(new Canvas(bitmap), activity.cardBitmapCache.paint));
				activity.screenManager.sendCommand(ScreenCommand.SHARE, bitmap);
				return;
			}

			if(game.onlineMode && isInRoundButton(getChatX(), getChatY()))
			{
				activity.soundManager.playSound(R.raw.click);
				activity.showScreen(ScreenCommand.CHAT);
				return;
			}

			if(game.currentPlayer == 0 && !game.isPlayerGone() && game.state == 1)
			{
				// tap on the stock
				if(touchX >= getStockCardX(0) && touchX < getStockCardX(game.stock.length-1) + getCardHeight() && touchY >= getPileRowY(0) &&
					touchY < getPileRowY(game.stock.length-1) + getCardWidth() && selectedCards.length < 1)
				{
					// A stock tap takes a card only while game.tookDiscard is false; otherwise a
					// toast explains.
					if(!game.tookDiscard)
					{
						selectedCards = new int[0];
						deckHintCount++;
						game.takeFromStock(true);
					}
					else
						showToast(R.string.HintAlreadyStartedDeck);
					return;
				}

				// tap on the discard pile
				if(game.tookDiscard)
				{
					// With game.tookDiscard set and the pile not selected, a pile tap with exactly
					// one selected card discards it; with none or several a toast explains.
					if((selectedCards.length < 1 || selectedCards[0] != -1) && touchX >= getDiscardX(0) &&
						touchX < getDiscardX(game.discardPile.length-1) + getCardHeight() && touchY >= getDiscardY() && touchY < getDiscardY() + getCardWidth())
					{
						int message;
						if(selectedCards.length == 0)
							message = R.string.HintAlreadyStartedPile;
						else
						{
							if(selectedCards.length <= 1)
							{
								discardCount++;
								game.discardCard(selectedCards[0], true);
								return;
							}
							message = R.string.HintDiscardOneCard;
						}
						showToast(message);
						return;
					}
				}

				// tap on the own meld row
				if(selectedCards.length > 0 && touchX >= getRowX(0) && touchX < getRowX(0) + getRowWidth(0) && touchY >= getRowY(0) &&
					touchY < getRowY(0) + getMeldRowHeight())
				{
					// The selection goes to game.applyMeld with the meld under it; on success the
					// tutorial counters advance, and the selection is cleared either way.
					if(game.applyMeld(selectedCards, findDropIndex()))
					{
						meldCount++;
						if(selectedCards[0] < 0)
							wildCount++;
						if(selectedCards.length >= 3)
							threeCardHintCount++;
					}
					selectedCards = new int[0];
					return;
				}
			}
			else if(game.state == 6)
			{
				// In state 6 a tap outside the buttons scores the round end.
				activity.soundManager.playSound(R.raw.click);
				game.scoreRoundEnd();
				return;
			}

			// Online, a tap on a seat slot outside any panel is handled here; the own seat (unless
			// gone), empty seats (unless the player is gone and waiting) and, in state 19, taps
			// inside the score table are skipped.
			if(game.onlineMode && !isTouchOnTable())
			{
				for(int p = 0;p<game.seatCount;p++)
				{
					if((p <= 0 && !game.isPlayerGone()) || (game.isSeatEmpty(p) && (!game.isWaiting() || !game.isPlayerGone())) ||
						touchX < getHandX(p) || touchX >= getHandX(p) + getSlotWidth(p) || touchY < getHandY(p) || touchY >= getHandY(p) + getSlotHeight(p) ||
						(game.state == 19 && touchY >= getCenteredTop() - panelPaddingBottom && touchX >= getCenteredLeft() - panelPaddingBottom &&
						touchX <= getCenteredLeft() + getHandWidth() + panelPaddingBottom && touchY <= getCenteredTop() + getHandHeight() + panelPaddingBottom))
						continue;

					// A first tap on a faint slot fades it in; a tap on a shown slot opens the
					// user menu or, for an empty seat while waiting, the take-seat dialog.
					if(!isPlayerSlotShown(p))
						markHintTime(p);
					else
					{
						activity.soundManager.playSound(R.raw.click);
						if(game.isWaiting() && game.isPlayerGone() && game.isSeatEmpty(p))
							activity.showScreenWithId(ScreenCommand.DIALOG_TAKE_SEAT, p);
						else
							activity.showScreenWithId(ScreenCommand.USER_MENU, activity.serverConnection.seats[p]);
					}
					return;
				}
			}

			// In state 19 a tap on a seat in the score table opens its user menu; any other tap
			// either continues in the room, when it is full and no seat was left, or leaves it.
			if(game.state == 19)
			{
				activity.soundManager.playSound(R.raw.click);
				for(int p = 0;p<game.seatCount;p++)
				{
					if((p != 0 || game.isPlayerGone()) && !game.isSeatEmpty(p) && touchX >= getPlayerStartX(p) && touchX < getPlayerStartX(p) + getSlotWidth(p) &&
						touchY >= getSlotRowY() && touchY < getSlotRowY() + getSlotHeight(p))
					{
						activity.showScreenWithId(ScreenCommand.USER_MENU, activity.serverConnection.seats[p]);
						return;
					}
				}

				if(game.inRoomGame && game.leftSeat < 0)
				{
					if(activity.serverConnection.currentRoom.getUserCount() == game.seatCount)
					{
						if(game.isPlayerGone())
							game.state = 18;
						else
						{
							game.state = 10;
							activity.showScreen(ScreenCommand.DIALOG_GAME_OVER);
						}
					}
					else
					{
						activity.serverConnection.leaveCurrentRoom();
						activity.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
					}
				}
				else
				{
					activity.serverConnection.leaveCurrentRoom();
					activity.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
				}
			}

			if(game.state == 7)
			{
				activity.soundManager.playSound(R.raw.click);
				game.resolveTimeout();
				return;
			}
		}

		// select or deselect cards in the own hand, take the discard pile
		if(touching || pendingTouchUp)
		{
			// Rows are tested from the last, which is drawn on top, down to the first, with an
			// unturned box of half a card each way.
			if(game.currentPlayer == 0 && !game.isPlayerGone() && game.state == 1 && cardSprites != null)
			{
				int i = cardSprites.length - 1;
				while(i >= 0 && (Math.abs(touchX - cardSprites[i][1]) > getCardHeight()/2 || Math.abs(touchY - cardSprites[i][2]) > getCardWidth()/2))
					i--;

				if(i >= 0)
				{
					int[] pile = game.discardPile;
					// A touch on anything but the top pile card is looked up in the own hand;
					// cards of the stock, melds or other hands are ignored.
					if(pile.length <= 0 || pile[pile.length-1] != cardSprites[i][0])
					{
						int card = 0;
						while(card < game.hands[0].length && game.hands[0][card] != cardSprites[i][0])
							card++;

						if(card < game.hands[0].length)
						{
							// Before the turn's draw with nothing selected, touching a hand card
							// only shows a toast, once on touch down.
							if(!game.tookDiscard && selectedCards.length <= 0)
							{
								if(pendingTouchDown)
									showToast(R.string.HintTakeFromDeckOrPile);
							}
							else
							{
								// a natural card can only join selected cards of the same rank
								if(!CanastaGame.isWildCard(game.hands[0][card]))
								{
									// A natural card is refused if its rank differs from the
									// selected pile card or from any selected natural card, so a
									// selection holds one natural rank at most; wild cards always
									// pass.
									for(int sel = 0;sel<selectedCards.length;sel++)
									{
										if(selectedCards[sel] == -1 &&
											CanastaGame.rankOf(game.hands[0][card]) != CanastaGame.rankOf(game.discardPile[game.discardPile.length-1]))
											return;

										if(selectedCards[sel] >= 0 && !CanastaGame.isWildCard(game.hands[0][selectedCards[sel]]) &&
											CanastaGame.rankOf(game.hands[0][card]) != CanastaGame.rankOf(game.hands[0][selectedCards[sel]]))
											return;
									}
								}

								// The touch-down sets the stage from this card, and during a drag
								// only cards matching that stage change. Touching an unselected
								// card sets stage 1 and adds it; dragging over selected cards then
								// leaves them alone, and a card already added is not added twice.
								int sel = selectedCards.length - 1;
								while(sel >= 0 && selectedCards[sel] != card)
									sel--;

								if(sel >= 0)
								{
									if(pendingTouchDown)
										selectionStage = 2;
									if(selectionStage == 2)
										selectedCards = removeInt(selectedCards, sel);
								}
								else
								{
									if(pendingTouchDown)
										selectionStage = 1;
									if(selectionStage == 1)
										selectedCards = appendInt(selectedCards, card);
								}
							}
						}
					}
					else if(!game.tookDiscard && pendingTouchUp)
					{
						// A release on the top pile card before the draw clears any selection, or
						// selects the pile and starts the turn timer when game.canTakeDiscard()
						// allows, or explains with a toast why not.
						if(selectedCards.length > 0)
							selectedCards = new int[0];
						else if(game.canTakeDiscard())
						{
							selectedCards = new int[]{-1};
							game.startTurnTimer(true);
						}
						else
						{
							int message;
							if(!CanastaGame.isBlackThree(game.discardPile[game.discardPile.length-1]))
							{
								if(!CanastaGame.isWildCard(game.discardPile[game.discardPile.length-1]))
									message = R.string.HintCantAddToCanasta;
								else
									message = R.string.HintCantTakePile;
							}
							else
								message = R.string.HintCantTakePile;
							showToast(message);
						}
					}
				}
			}
		}

		// When gestureActive is set, state 7 resolves the timeout, state 19 takes the same
		// continue-or-leave path as a tap, and any other state but 10 opens the leave dialog
		// online or the menu offline.
		if(gestureActive)
		{
			int state = game.state;
			if(state == 7)
				game.resolveTimeout();
			else if(state != 10)
			{
				if(state != 19)
					activity.showScreen(game.onlineMode ? ScreenCommand.DIALOG_LEAVE_GAME : ScreenCommand.MENU);
				else
				{
					if(game.inRoomGame && game.leftSeat < 0)
					{
						if(activity.serverConnection.currentRoom.getUserCount() == game.seatCount)
						{
							if(game.isPlayerGone())
							{
								game.state = 18;
								return;
							}
							game.state = 10;
							activity.showScreen(ScreenCommand.DIALOG_GAME_OVER);
						}
						else
						{
							activity.serverConnection.leaveCurrentRoom();
							activity.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
						}
					}
					else
					{
						activity.serverConnection.leaveCurrentRoom();
						activity.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
					}
				}
			}
		}
	}
}
