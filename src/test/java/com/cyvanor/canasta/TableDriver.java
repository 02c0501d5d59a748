/*
 * Moves the game forward by calling the loop's update directly with a chosen elapsed time, and
 * turns coordinates read from GameTableView into touches on the surface view. The play-until
 * helpers step 100 ms frames until their condition holds or 2000 frames pass, and return quietly
 * either way, so callers must check the state themselves. seed and setPosition write into the game
 * object directly.
 */
package com.cyvanor.canasta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.common.FragmentHelper;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.utils.CanvasPainter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Starts MainActivity as its host does (no surface callback fires under Robolectric, so the loop
 * thread never runs) and plays what that thread would: frames through GameLoop.update and sound
 * events through SoundManager.drainEvents; touches go to the surface view.
 */
class TableDriver {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;

	TableDriver() {
		// setup() takes the activity through create, start and resume, and idling the main looper
		// then runs what those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	CanastaGame game() {
		return activity.game;
	}

	GameTableView table() {
		return (GameTableView) activity.gameLoop.screen;
	}

	/** Seeds the game's random numbers (shuffle and dealer). */
	void seed(long seed) throws Exception {
		// The field is declared on FragmentHelper and set on the game object, so every later
		// shuffle draws from Random(seed) and one seed always replays the same deal.
		Field random = FragmentHelper.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(game(), new Random(seed));
	}

	/** One pass of the game loop, ms after the last one (offline, a paused loop skips update). */
	void frame(int ms) {
		// Idling before and after runs the UI work posted by the earlier pass and by this one, so
		// views and fragments are current when the caller looks.
		ShadowLooper.idleMainLooper();
		// Backdating lastFrameTime by ms makes update() see about that much elapsed time;
		// frame(100) moves the game on by roughly 100 ms, whatever the wall clock did.
		activity.gameLoop.lastFrameTime = System.currentTimeMillis() - ms;
		if (!activity.gameLoop.paused)
			activity.gameLoop.update();
		ShadowLooper.idleMainLooper();
	}

	/** Frames until the human (seat 0) may act: state 1, own turn, cards at rest. */
	void playUntilHumanTurn() {
		// Runs at most 2000 frames of 100 ms, which is 200 simulated seconds, and returns without
		// failing if the turn never comes.
		for (int i = 0; i < 2000 && !(game().currentPlayer == 0 && game().state == 1 && !table().hasAnimations()); i++)
			frame(100);
	}

	void playUntilState(int state) {
		for (int i = 0; i < 2000 && game().state != state; i++)
			frame(100);
	}

	/** What the loop thread does each pass: plays the sound events the main thread queued. */
	void playQueuedSounds() throws InterruptedException {
		// drainEvents runs on a new thread, as it would on the loop thread, and join waits for it,
		// so every queued event is handled before this returns.
		Thread loop = new Thread(activity.soundManager::drainEvents);
		loop.start();
		loop.join();
	}

	/**
	 * Card ids count 13 ranks per suit, so card(2, 3) is 3 * 13 + 2 = 41. The 108-card loops below
	 * use ids 0 to 107.
	 */
	static int card(int rank, int suit) {
		return suit * 13 + rank;
	}

	/**
	 * Puts a known position on the table and plays to the human's turn: the pile, both teams'
	 * melds and the given hands (seat 0 first). Hands not given get cardsDealt cards, and the
	 * stock the rest, from the unused cards in a fixed shuffle; unused red threes lie at the
	 * stock's bottom. During the deal (state 4) it is dealt with seat 0 to start, so the turn
	 * starts (undo snapshot, save) from it; otherwise it replaces the position of a human turn.
	 */
	void setPosition(int[] pile, int[][] melds0, int[][] melds1, int[]... hands) {
		ShadowLooper.idleMainLooper();
		CanastaGame g = game();
		List<Integer> rest = new ArrayList<>();
		Set<Integer> used = new HashSet<>();
		for (int c : pile) used.add(c);
		for (int[][] melds : new int[][][]{melds0, melds1})
			for (int[] m : melds) for (int c : m) used.add(c);
		for (int[] h : hands) if (h != null) for (int c : h) used.add(c);
		// Free cards other than red threes fill rest. Random(1) gives them the same order on every
		// run, so the same call deals the same hands.
		for (int c = 0; c < 108; c++)
			if (!used.contains(c) && !CanastaGame.isRedThree(c))
				rest.add(c);
		Collections.shuffle(rest, new Random(1));
		for (int p = 0; p < g.seatCount; p++) {
			if (p < hands.length && hands[p] != null)
				g.hands[p] = hands[p];
			else {
				// A missing hand takes cardsDealt cards from the end of rest.
				g.hands[p] = new int[g.config.cardsDealt];
				for (int i = 0; i < g.hands[p].length; i++)
					g.hands[p][i] = rest.remove(rest.size() - 1);
			}
			g.rankCounts[p] = new int[14];
		}
		// Inserting each free red three at index 0 puts it ahead of every other card in the stock
		// array.
		for (int c = 0; c < 108; c++)
			if (!used.contains(c) && CanastaGame.isRedThree(c))
				rest.add(0, c);
		g.stock = new int[rest.size()];
		for (int i = 0; i < g.stock.length; i++)
			g.stock[i] = rest.get(i);
		// The caller's pile and meld arrays are stored as they are, not copied.
		g.discardPile = pile;
		g.melds = new int[][][]{melds0, melds1};
		if (g.state == 4)
			g.dealer = 0;
		g.sortHands();
		table().needsRebuild = true;
		playUntilHumanTurn();
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		activity.surfaceView.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(int x, int y) {
		// A 20 ms frame runs after the press and again after the release, so the loop passes
		// between the two halves of the tap.
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame(20);
		touch(MotionEvent.ACTION_UP, x, y);
		frame(20);
	}

	/** Upright card: width and height on screen. */
	int cardWidth() {
		return activity.cardBitmapCache.getCardWidth();
	}

	int cardHeight() {
		return activity.cardBitmapCache.getCardHeight();
	}

	/** Taps the visible top edge of a card (later cards of a hand column cover its middle). */
	void tapCard(int cardId) {
		for (float[] s : table().cardSprites)
			if ((int) s[0] == cardId) {
				// s[0] is the card id, and s[1], s[2] give the tap point. The y moves up half a
				// card height, then down 2: with a height of 100 and s[2] of 500, the tap lands at
				// y 452.
				tap((int) s[1], (int) s[2] - cardHeight() / 2 + 2);
				return;
			}
		throw new AssertionError("no sprite for card " + cardId);
	}

	void tapStock() {
		// Taps two pixels inside the first stock card's left edge, halfway down pile row 0.
		tap(table().getStockCardX(0) + 2, table().getPileRowY(0) + cardHeight() / 2);
	}

	void tapPile() {
		// Math.max keeps the index at 0 on an empty pile, so the tap hits the first pile slot;
		// otherwise it hits the middle of the top card.
		tap(table().getDiscardX(Math.max(0, game().discardPile.length - 1)) + cardWidth() / 2, table().getDiscardY() + cardHeight() / 2);
	}

	/** Taps the own meld row right of the melds. */
	void tapMeldRow() {
		GameTableView t = table();
		tap(t.getRowX(0) + t.getRowWidth(0) - 2, t.getRowY(0) + t.getMeldRowHeight() / 2);
	}

	/** Taps the top of an own meld's column. */
	void tapMeld(int meld) {
		tap(table().getGroupX(0, meld) + cardWidth() / 2, table().getRowY(0) + 2);
	}

	void tapRoundButton(int x, int y) {
		// x and y are the button's top-left corner, so adding half its width lands on its centre.
		int r = table().getRoundButtonWidth() / 2;
		tap(x + r, y + r);
	}

	/** Taps a main-menu button (0 Continue, 1 New Game ...). */
	void tapMenu(int button) {
		MenuLayout menu = (MenuLayout) activity.gameLoop.screen;
		tap(menu.getButtonX(button) + menu.getButtonWidth(button) / 2, menu.getButtonY(button) + menu.getButtonHeight(button) / 2);
	}

	<T> T fragment(Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		// Returns the first fragment of the type, or null if there is none; click() turns that
		// null into an assertion error.
		return null;
	}

	/** Clicks a button of a shown dialog or popup fragment. */
	void click(Class<? extends Fragment> type, int buttonId) {
		Fragment f = fragment(type);
		if (f == null)
			throw new AssertionError(type.getSimpleName() + " is not shown");
		f.getView().findViewById(buttonId).performClick();
		frame(20);
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Draws the screen as the surface would and returns the texts drawn, joined by spaces. */
	String drawnText() {
		StringBuilder texts = new StringBuilder();
		// Only the drawText(String, float, float, Paint) overload is overridden. It records the
		// text without drawing, so text drawn through other overloads is not collected.
		Canvas canvas = new Canvas(Bitmap.createBitmap(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(text).append(' ');
			}
		};
		activity.gameLoop.screen.drawContent(new CanvasPainter(canvas, activity.cardBitmapCache.paint));
		return texts.toString();
	}
}
