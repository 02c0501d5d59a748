package com.cyvanor.canasta.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.chat.OkDialogFragment;
import com.cyvanor.canasta.chat.PauseDialogFragment;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.RoomListFragment;
import com.cyvanor.canasta.chat.TakeSeatDialog;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;

import java.util.Arrays;

/** Issue 9's jobs at a started table: free seats, spectators, leaving, idle and sit-out, chat, voice and pause. */
public class SeatsTest extends TableTestCase {
	/** Carol leaves at the start: the table plays her seat, and the one nobody took, and the game goes on. */
	@Test
	public void freeSeatsArePlayedByTheTable() {
		openTable(4, 5000);
		Player carol = new Player("carol@example.org", "Carol");
		carol.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		start();
		carol.send("leave", "id", c.currentRoom.getId());
		until(() -> atRest(alice) && atRest(bob));
		assertEquals(-1, alice.serverConnection.seats[1]);
		assertEquals(-1, bob.serverConnection.seats[3]);
		assertNull(find(OkDialogFragment.class)); // Bob is still there
		MainActivity mover = inTurn(), watcher = other(mover);
		int pile = mover.game.discardPile.length;
		mover.game.takeFromStock(true);
		mover.game.discardCard(0, true);
		until(() -> atRest(watcher) && watcher.game.currentPlayer == 0);
		assertEquals(pile + 2, watcher.game.discardPile.length); // the free seat between them drew and discarded
		assertEquals(11, watcher.game.hands[3].length);
	}

	/** Carol watches the running table as it stands, then takes the free seat and plays from there. */
	@Test
	public void aSpectatorWatchesAndTakesAFreeSeat() {
		startTable(4, 5000);
		MainActivity carol = user("carol@example.org", "Carol");
		use(carol);
		tapMenu(1);
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		click(screen(RoomFragment.class), R.id.button_observe);
		until(() -> atRest(carol));
		assertTrue(carol.game.isPlayerGone());
		for (int p = 0; p < 4; p++) // the table from seat 0, as Alice sees it
			assertEquals(alice.game.hands[p].length, carol.game.hands[p].length);
		assertEquals(Arrays.deepToString(alice.game.melds), Arrays.deepToString(carol.game.melds));
		assertEquals(Arrays.toString(alice.game.discardPile), Arrays.toString(carol.game.discardPile));

		command(ScreenCommand.DIALOG_TAKE_SEAT, 3); // a tap on the free seat's slot
		click(screen(TakeSeatDialog.class), R.id.button_yes);
		until(() -> atRest(carol));
		assertFalse(carol.game.isPlayerGone());
		assertArrayEquals(new int[]{carol.serverConnection.getMyId(), alice.serverConnection.getMyId(), -1, bob.serverConnection.getMyId()}, carol.serverConnection.seats);
		assertTrue(known(carol.game.hands[0]));
		until(() -> atRest(carol) && carol.game.currentPlayer == 0);
		carol.game.takeFromStock(true);
		int card = carol.game.hands[0][0];
		carol.game.discardCard(0, true);
		until(() -> atRest(alice) && alice.game.currentPlayer == 0); // Alice sits next
		assertEquals(card, alice.game.discardPile[alice.game.discardPile.length - 1]);
	}

	/** A moderator removes Bob from the running table: Bob is back at the online menu, Alice, alone now, is told the others left. */
	@Test
	public void aKickedPlayerLeavesAndTheOtherIsTold() {
		startTable(2, 5000);
		Player carol = new Player("carol@example.org", "Carol");
		server().setRole(carol.id, 1);
		carol.send("kick", "id", bob.serverConnection.getMyId());
		use(bob);
		assertEquals("You were removed from Alice's table.", message());
		assertNotNull(find(MainMenuScreen.class));
		use(alice);
		until(() -> find(OkDialogFragment.class) != null);
		assertEquals(-1, c.seats[1]);
		click(screen(OkDialogFragment.class), R.id.button_ok);
		assertNotNull(find(MainMenuScreen.class));
		assertNull(c.currentRoom);
	}

	/** Leaving a rated game early: a loss and a penalty for the leaver, the game over for the other. */
	@Test
	public void leavingARatedGame() {
		server().setRating(alice.serverConnection.getMyId(), 2000);
		server().setRating(bob.serverConnection.getMyId(), 2000);
		for (MainActivity app : apps) {
			use(app);
			c.joinRoom(c.smartFox.getRoomByName("Canasta 2"));
			idle();
		}
		until(() -> atRest(alice) && atRest(bob));
		use(bob);
		command(ScreenCommand.DIALOG_LEAVE_GAME);
		click(screen(PauseDialogFragment.class), R.id.button_quit);
		assertNotNull(find(MainMenuScreen.class));
		use(alice);
		until(() -> alice.game.state == 19 && alice.serverConnection.pendingGameMessages.isEmpty());
		assertEquals(a.getString(R.string.PenaltyForLosingOnPurpose, "Bob"), message());
		assertTrue(alice.game.isWinningTeam());
		assertEquals("+1", alice.game.formatScore(0));
		assertEquals(19.0, c.getPlayerRating(bob.serverConnection.getMyId()), 0.001);
	}
}
