/*
 * Provides the shared setup and helpers for online table tests: Alice's app from the base class
 * plus Bob's, each registered and logged in, with the server's shuffle seeded. use() redirects the
 * base helpers, through its fields a and c, to one app. frame() hand-drives one pass of an app's
 * game loop, and until() runs passes over all apps, optionally playing the computer's moves, until
 * a condition holds. atRest, inTurn, other, known and field read client state, reaching private
 * fields by reflection where needed. Tests rely on Alice's app being active between helper calls,
 * so the helpers switch back after acting in another app.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.RoomListFragment;
import com.cyvanor.canasta.common.GameScreenFragment;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Alice and Bob, each in an app of their own, at a started online table. */
public abstract class TableTestCase extends OnlineTestCase {
	/**
	 * Alice is the app the base class builds. Bob's app is built in twoUsers.
	 */
	MainActivity alice, bob;
	/**
	 * Every app built so far, in creation order. until() runs a pass of each one.
	 */
	final List<MainActivity> apps = new ArrayList<>();

	/**
	 * Before each test, Alice registers in the base class's app, Bob registers in an app of his
	 * own, and the deal seed is fixed at 7.
	 */
	@Before
	public void twoUsers() throws Exception {
		alice = a;
		apps.add(alice);
		register("alice@example.org", "Alice", "pw1234");
		bob = user("bob@example.org", "Bob");
		deck(7);
	}

	/** Another user, registered in an app of its own; the helpers act in Alice's app again. */
	MainActivity user(String email, String nick) {
		// Each extra user gets a full MainActivity of its own, so more than two clients can be at
		// one table.
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		apps.add(app);
		idle();
		app.serverConnection.logout(); // the saved login is the last user's
		use(app);
		register(email, nick, "pw1234");
		use(alice);
		return app;
	}

	/** Seeds the server's shuffle, so that a test plays the same deals each time. */
	static void deck(long seed) throws Exception {
		// Replaces the server's private random field by reflection. A later call, as in
		// anUndoTakesTheMeldsBack, overrides the seed from @Before.
		Field random = server().getClass().getDeclaredField("random");
		random.setAccessible(true);
		random.set(server(), new Random(seed));
	}

	/** The helpers of OnlineTestCase act in this user's app. */
	void use(MainActivity app) {
		a = app;
		// a and c are the base class's fields that its helpers act on.
		c = app.serverConnection;
	}

	/** Alice opens a table from the friendly games, Bob joins it from the list, and Alice starts it with Bob opposite. */
	void startTable(int players, int finalScore) {
		openTable(players, finalScore);
		start();
	}

	/**
	 * Builds the table up to the point where Bob is seated and the game has not started yet.
	 * Callers can add players before calling start().
	 */
	void openTable(int players, int finalScore) {
		// The rules are copied, so the stored default rules are left as they were.
		GameRules rules = new GameRules(GameStorage.rules);
		rules.playerCount = players;
		// Fifteen cards are dealt at two seats and eleven at any other count.
		rules.cardsDealt = players == 2 ? 15 : 11;
		rules.finalScore = finalScore;
		tapMenu(1);
		c.sendCreateRoom("Alice's table", "", 0, true, rules);
		idle();
		use(bob);
		tapMenu(1);
		// Row 0 is taken to be Alice's new table.
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		click(screen(RoomFragment.class), R.id.button_join);
		use(alice);
	}

	void start() {
		click(screen(RoomFragment.class), R.id.button_start);
		// A four-seat table first asks for a partner. Bob's entry is found by his user id as the
		// view tag, which puts him opposite Alice.
		if (c.currentRoom.getMaxUsers() == 4) {
			screen(RoomFragment.class).findViewById(R.id.partners_container).findViewWithTag(bob.serverConnection.getMyId()).performClick();
			idle();
		}
		until(() -> atRest(alice) && atRest(bob));
	}

	/** One pass of an app's game loop, 100 ms after the last (no loop thread runs under Robolectric). */
	static void frame(MainActivity app) {
		idle();
		// Setting the last frame time 100 ms back makes update() advance by one such step, with no
		// loop thread running.
		app.gameLoop.lastFrameTime = System.currentTimeMillis() - 100;
		app.gameLoop.update();
		idle();
	}

	/** Passes of the apps' loops until the condition holds; with computer set, the users play the computer's moves. */
	void until(BooleanSupplier done) {
		// The loop gives up after 5000 rounds of passes over all apps, and the assert after it
		// then fails the test.
		for (int i = 0; i < 5000 && !done.getAsBoolean(); i++)
			for (MainActivity app : apps) {
				frame(app);
				// A client at rest in its own turn plays that turn as the computer. A client asked
				// whether its partner may go out answers yes.
				if (computer && atRest(app) && app.game.currentPlayer == 0)
					app.game.runComputerTurn();
				else if (computer && app.game.state == 8 && app.game.currentPlayer == 0)
					app.game.answerGoOut(true, true); // the partner's yes
			}
		// The condition is checked once more, so hitting the pass limit fails the test instead of
		// going on silently.
		assertTrue(done.getAsBoolean());
	}

	boolean computer;

	/** A tap in the middle of the table. */
	static void tap(MainActivity app) {
		// Screen coordinates come from GameScreenFragment's static size, so the tap lands in the
		// middle of the table view.
		touch(app, MotionEvent.ACTION_DOWN, GameScreenFragment.screenWidth / 2, GameScreenFragment.screenHeight / 2);
		touch(app, MotionEvent.ACTION_UP, GameScreenFragment.screenWidth / 2, GameScreenFragment.screenHeight / 2);
	}

	static void touch(MainActivity app, int action, int x, int y) {
		// Down time and event time are 0 and there is no meta state. The view only uses the action
		// and position.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		app.surfaceView.dispatchTouchEvent(e);
		e.recycle();
		// A loop pass after every touch, so the game handles it before the next event.
		frame(app);
	}

	/** In a turn, with nothing left to read or replay. */
	static boolean atRest(MainActivity app) {
		try {
			// At rest means: in state 1, no server messages left to read, no queued actions to
			// replay, and no animation running on the table. A failed reflective read fails the
			// test as an assertion.
			return app.game.state == 1 && app.serverConnection.pendingGameMessages.isEmpty() && ((int[][]) field(app.game, "queuedActions")).length == 0
					&& !((GameTableView) app.gameLoop.screen).hasAnimations();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	MainActivity inTurn() {
		// Only Alice's side is consulted: any turn other than Alice's own gives Bob.
		return alice.game.currentPlayer == 0 ? alice : bob;
	}

	MainActivity other(MainActivity app) {
		return app == alice ? bob : alice;
	}

	/**
	 * False as soon as one value is 108 or higher, the values a hidden card has here. An empty
	 * array counts as known.
	 */
	static boolean known(int[] cards) {
		for (int card : cards)
			if (card >= 108)
				return false;
		return true;
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up from the object's class until a class declares the field. If even the top class
		// does not, the last NoSuchFieldException is thrown.
		for (Class<?> type = o.getClass(); ; type = type.getSuperclass())
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null)
					throw e;
			}
	}
}
