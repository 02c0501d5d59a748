/*
 * Runs Alice's and Bob's apps, together with scripted Player connections that only send commands,
 * through a running online table, and checks what each client's game state and screens show. Each
 * test builds the table with the TableTestCase helpers, picks the acting app with use(), and
 * advances every app's game loop with until() until a condition over their state holds. Seats are
 * read from serverConnection.seats, where -1 marks a seat nobody holds. Each client numbers seats
 * from its own seat 0, so one seat has a different index on each side. The speak helper at the end
 * plays a whole voice clip from Bob's button to Alice's sound manager.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.ChatFragment;
import com.cyvanor.canasta.chat.ChatTemplatesFragment;
import com.cyvanor.canasta.chat.ConnectionErrorDialog;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.chat.OkDialogFragment;
import com.cyvanor.canasta.chat.PauseDialogFragment;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.RoomListFragment;
import com.cyvanor.canasta.chat.SitOutDialog;
import com.cyvanor.canasta.chat.TakeSeatDialog;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** At a started table: free seats, spectators, leaving, idle time and sitting out, chat, voice and the pause dialog. */
public class SeatsTest extends TableTestCase {
	/** Carol leaves at the start: the table plays her seat, and the one nobody took, and the game goes on. */
	@Test
	public void freeSeatsArePlayedByTheTable() {
		openTable(4, 5000);
		Player carol = new Player("carol@example.org", "Carol");
		// Carol joins as a player rather than a spectator, so she holds a seat when the game
		// starts and frees it when she leaves.
		carol.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		start();
		carol.send("leave", "id", c.currentRoom.getId());
		until(() -> atRest(alice) && atRest(bob));
		// Both asserts name the same seat: Bob sits opposite Alice, so the seat Alice calls 1 is
		// the one Bob calls 3.
		assertEquals(-1, alice.serverConnection.seats[1]);
		assertEquals(-1, bob.serverConnection.seats[3]);
		assertNull(find(OkDialogFragment.class)); // Bob is still there
		MainActivity mover = inTurn(), watcher = other(mover);
		int pile = mover.game.discardPile.length;
		// The mover draws from the stock, not the pile, so only discards change the pile's length
		// below.
		mover.game.takeFromStock(true);
		mover.game.discardCard(0, true);
		// The watcher only gets back to its own seat 0 once the table has played the free seat
		// between them.
		until(() -> atRest(watcher) && watcher.game.currentPlayer == 0);
		assertEquals(pile + 2, watcher.game.discardPile.length); // the free seat between them drew and discarded
		// From the watcher's side, seat 3 is the free seat just before it. After drawing and
		// discarding, that seat is still at the 11 cards openTable deals for four players.
		assertEquals(11, watcher.game.hands[3].length);
	}

	/** Carol watches the running table as it stands, then takes the free seat and plays from there. */
	@Test
	public void aSpectatorWatchesAndTakesAFreeSeat() {
		// Only Alice and Bob sit down, so two of the four seats stay free for Carol to choose
		// from.
		startTable(4, 5000);
		MainActivity carol = user("carol@example.org", "Carol");
		use(carol);
		tapMenu(1);
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		click(screen(RoomFragment.class), R.id.button_observe);
		until(() -> atRest(carol));
		// As a spectator, Carol has no seat of her own in the game.
		assertTrue(carol.game.isPlayerGone());
		for (int p = 0; p < 4; p++) // the table from seat 0, as Alice sees it
			assertEquals(alice.game.hands[p].length, carol.game.hands[p].length);
		assertEquals(Arrays.deepToString(alice.game.melds), Arrays.deepToString(carol.game.melds));
		assertEquals(Arrays.toString(alice.game.discardPile), Arrays.toString(carol.game.discardPile));

		command(ScreenCommand.DIALOG_TAKE_SEAT, 3); // a tap on the free seat's slot
		// Carol picks the slot Alice calls 3. Once seated, Carol is at her own seat 0, Alice
		// follows at 1, the seat Alice calls 1 stays free at 2, and Bob is at 3.
		click(screen(TakeSeatDialog.class), R.id.button_yes);
		until(() -> atRest(carol));
		assertFalse(carol.game.isPlayerGone());
		assertArrayEquals(new int[]{carol.serverConnection.getMyId(), alice.serverConnection.getMyId(), -1, bob.serverConnection.getMyId()}, carol.serverConnection.seats);
		// Now that Carol holds a seat, her own hand is dealt to her face up.
		assertTrue(known(carol.game.hands[0]));
		until(() -> atRest(carol) && carol.game.currentPlayer == 0);
		carol.game.takeFromStock(true);
		int card = carol.game.hands[0][0];
		carol.game.discardCard(0, true);
		until(() -> atRest(alice) && alice.game.currentPlayer == 0); // Alice sits next
		// Carol's discard is on top of the pile Alice sees.
		assertEquals(card, alice.game.discardPile[alice.game.discardPile.length - 1]);
	}

	/** A moderator removes Bob from the running table: Bob is back at the online menu, Alice, alone now, is told the others left. */
	@Test
	public void aKickedPlayerLeavesAndTheOtherIsTold() {
		startTable(2, 5000);
		Player carol = new Player("carol@example.org", "Carol");
		// Carol is given role 1 on the server before her connection sends the kick. No screen is
		// involved on her side.
		server().setRole(carol.id, 1);
		carol.send("kick", "id", bob.serverConnection.getMyId());
		use(bob);
		// Bob's app has already left the table and shows the notice on the online menu, with no
		// loop passes needed.
		assertEquals("You were removed from Alice's table.", message());
		assertNotNull(find(MainMenuScreen.class));
		use(alice);
		until(() -> find(OkDialogFragment.class) != null);
		// c is Alice's connection again here, and Bob's seat 1 is now free on her side.
		assertEquals(-1, c.seats[1]);
		click(screen(OkDialogFragment.class), R.id.button_ok);
		assertNotNull(find(MainMenuScreen.class));
		// Confirming the notice also takes Alice out of the room.
		assertNull(c.currentRoom);
	}

	/** Leaving a rated game early: a loss and a penalty for the leaver, the game over for the other. */
	@Test
	public void leavingARatedGame() {
		// Both players start from the same rating, 2000.
		server().setRating(alice.serverConnection.getMyId(), 2000);
		server().setRating(bob.serverConnection.getMyId(), 2000);
		for (MainActivity app : apps) {
			use(app);
			// Joining the rated room "Canasta 2" from both apps is enough to start the game,
			// without startTable.
			c.joinRoom(c.smartFox.getRoomByName("Canasta 2"));
			idle();
		}
		until(() -> atRest(alice) && atRest(bob));
		use(bob);
		command(ScreenCommand.DIALOG_LEAVE_GAME);
		// The pause dialog's quit leaves the game at once and returns Bob to the online menu.
		click(screen(PauseDialogFragment.class), R.id.button_quit);
		assertNotNull(find(MainMenuScreen.class));
		use(alice);
		// The wait also drains Alice's pending messages, so the notice and the score below are
		// final.
		until(() -> alice.game.state == 19 && alice.serverConnection.pendingGameMessages.isEmpty());
		assertEquals(a.getString(R.string.PenaltyForLosingOnPurpose, "Bob"), message());
		assertTrue(alice.game.isWinningTeam());
		assertEquals("+1", alice.game.formatScore(0));
		// Bob reads 19.0, the same value the loser of a finished rated game gets in TableTest, so
		// leaving early is rated as a loss.
		assertEquals(19.0, c.getPlayerRating(bob.serverConnection.getMyId()), 0.001);
	}

	/** The clock runs out for the player in turn: the sit-out notice, and the table plays for the player until it is cancelled. */
	@Test
	public void sittingOut() {
		startTable(2, 5000);
		MainActivity idler = inTurn(), watcher = other(idler);
		// The pile is measured before the idler's time runs out. Only the table's move for the
		// idler can change it.
		int pile = watcher.game.discardPile.length;
		until(() -> atRest(watcher) && watcher.game.currentPlayer == 0); // 15 s of the idler's turn
		assertTrue(idler.game.sittingOut);
		// Exactly one card is added: the discard the table made for the idler.
		assertEquals(pile + 1, watcher.game.discardPile.length);
		use(idler);
		click(screen(SitOutDialog.class), R.id.button_cancel);
		assertFalse(idler.game.sittingOut);
	}

	/** Bob's line drops during the game and comes back: the could-not-connect notice, then the online menu, logged in again. */
	@Test
	public void theLineDropsAndComesBack() {
		startTable(2, 5000);
		// Only Bob's SmartFox link is cut. The app itself notices the loss on its own.
		bob.serverConnection.smartFox.disconnect();
		use(bob);
		until(() -> find(ConnectionErrorDialog.class) != null);
		// By the time the dialog is up, Bob's connection is logged in again.
		assertTrue(c.isLoggedIn());
		click(screen(ConnectionErrorDialog.class), R.id.button_ok);
		assertNotNull(find(MainMenuScreen.class));
		use(alice);
		until(() -> find(OkDialogFragment.class) != null); // alone at the table
	}

	/** At a rated table of four, a player away from the game past the grace time is removed from the seat when the clock runs out. */
	@Test
	public void theIdleTimeout() throws Exception {
		deck(3); // Alice plays first
		Player carol = new Player("carol@example.org", "Carol"), dave = new Player("dave@example.org", "Dave");
		// Alice and Bob join the rated four-seat room from their apps. Carol and Dave take the
		// other two seats over raw connections.
		for (MainActivity app : apps) {
			use(app);
			c.joinRoom(c.smartFox.getRoomByName("Canasta 4"));
			idle();
		}
		for (Player p : new Player[]{carol, dave})
			p.send("join", "id", c.smartFox.getRoomByName("Canasta 4").getId(), "pw", "", "spectator", false);
		until(() -> atRest(alice) && atRest(bob));
		assertEquals(0, alice.game.currentPlayer);
		alice.game.graceMillis = 0; // seven minutes away from the game
		// Both games must reach state 19 and Bob's queue must be empty, so that the notice and
		// score have arrived on both sides.
		until(() -> alice.game.state == 19 && bob.game.state == 19 && bob.serverConnection.pendingGameMessages.isEmpty());
		use(bob);
		assertEquals(a.getString(R.string.DisconnectedDueToIdle, "Alice"), message());
		assertEquals("+1", bob.game.formatScore(0)); // Alice's side lost
		use(alice);
		assertEquals(a.getString(R.string.DisconnectedDueToIdle, "Alice"), message());
		// Alice loses her seat but stays logged in to the server.
		assertTrue(c.isLoggedIn());
	}

	/** Bob's chat line and a template from the table's chat show at Bob's seat on Alice's table. */
	@Test
	public void chatAtTheTable() {
		startTable(2, 5000);
		use(bob);
		command(ScreenCommand.CHAT); // the table's chat button
		View chat = screen(ChatFragment.class);
		type(chat, R.id.edit_text, "Good luck!");
		click(chat, R.id.button_send);
		click(chat, R.id.button_plus);
		// The template text is read from the adapter before the row is clicked, so it can be
		// compared with what Alice receives.
		Object template = ((ListView) screen(ChatTemplatesFragment.class).findViewById(R.id.chat_templates)).getAdapter().getItem(2);
		clickInRow(screen(ChatTemplatesFragment.class), R.id.chat_templates, 2, 0);
		// Seat 1 is Bob's seat on Alice's side. Slot 2 receives the template, which is sent last,
		// so waiting on it covers the typed line as well.
		until(() -> alice.game.chatLines[1][2] != null);
		assertEquals("Good luck!", alice.game.chatLines[1][1]);
		assertEquals(template, alice.game.chatLines[1][2]);
	}

	/** Bob holds the talk button and speaks (the microphone's recording is put in place); Alice hears him at his seat, until she turns the talk volume down. */
	@Test
	public void voiceMessages() throws Exception {
		// Every clip is reported as 1500 ms long and ready with no delay, so Alice's player can be
		// prepared under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// Without the RECORD_AUDIO permission, holding the talk button would not record.
		Shadows.shadowOf(bob.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
		startTable(2, 5000);
		speak();
		// The talk icon appears at Bob's seat on Alice's table.
		assertEquals("chat_on", alice.game.seatIcons[1]);

		use(alice);
		command(ScreenCommand.DIALOG_LEAVE_GAME); // the pause button
		View pause = screen(PauseDialogFragment.class);
		SeekBar talk = pause.findViewById(R.id.talk_volume).findViewById(R.id.seekbar);
		talk.setProgress(0);
		// setProgress does not report the change as made by the user, so the listener is called
		// directly with fromUser true, as a drag would.
		find(PauseDialogFragment.class).onProgressChanged(talk, 0, true); // dragged to 0
		click(pause, R.id.button_resume);
		assertNull(find(PauseDialogFragment.class));
		// The icon is cleared so the assert after the second clip shows whether anything set it
		// again.
		alice.game.seatIcons[1] = null;
		speak();
		// With the talk volume at 0, Bob's clip puts no icon on his seat.
		assertNull(alice.game.seatIcons[1]);
	}

	void speak() throws Exception {
		GameTableView table = (GameTableView) bob.gameLoop.screen;
		// The touch point is the centre of the round voice button.
		int x = table.getVoiceX() + table.getRoundButtonWidth() / 2, y = table.getVoiceY() + table.getRoundButtonHeight() / 2;
		touch(bob, MotionEvent.ACTION_DOWN, x, y);
		// The four bytes stand in for what the microphone would have recorded, written to the file
		// name the recorder uses.
		try (FileOutputStream mic = bob.openFileOutput("audiorecord.3gp", 0)) {
			mic.write(new byte[]{1, 2, 3, 4});
		}
		touch(bob, MotionEvent.ACTION_UP, x, y);
		// The first pass handles the release. The pass after the sleep finishes the recording and
		// sends it, and Alice's pass receives it.
		frame(bob);
		Thread.sleep(1100); // recording goes on for a second after the button is let go
		frame(bob);
		frame(alice);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the clip is prepared
		Thread loop = new Thread(alice.soundManager::drainEvents); // the loop thread's part
		loop.start();
		loop.join();
	}
}
