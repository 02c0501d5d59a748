package com.cyvanor.canasta.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.OkDialogFragment;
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
}
