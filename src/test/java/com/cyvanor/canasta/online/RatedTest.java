/*
 * Walks through rated play from the online menu's first button: the rated room list with its
 * remember-choice box, the rules dialog, the lobby that pairs players by rating, and the game that
 * starts once a pair fits. The lobby widens its range on timers, so the test moves the main
 * looper's clock forward instead of only idling it.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.ChatFragment;
import com.cyvanor.canasta.chat.PauseDialogFragment;
import com.cyvanor.canasta.chat.RatedLobbyFragment;
import com.cyvanor.canasta.chat.RatedRoomListFragment;
import com.cyvanor.canasta.chat.RatedRulesDialogFragment;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import sfs2x.client.entities.Room;

/** Jobs 9-10: choosing a rated room and waiting in its lobby until a table starts. */
public class RatedTest extends OnlineTestCase {
	/**
	 * Rated -> room list -> "Canasta 2" -> rules -> join; the lobby widens Alice's range until Bob
	 * fits and the game opens. "Remember my choice", ticked on this visit, takes the rated button straight
	 * back to that lobby after it.
	 */
	@Test
	public void ratedLobbyStartsAGame() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// 3500 and 1500 are ratings of 35 and 15, which fall in different groups at first.
		server().setRating(c.getMyId(), 3500);
		server().setRating(bob.id, 1500);
		idle();
		tapMenu(0); // an earlier visit unticks "Remember my choice"
		click(screen(RatedRoomListFragment.class), R.id.remember_choice);
		find(RatedRoomListFragment.class).handleBack();
		idle();
		tapMenu(0);
		click(screen(RatedRoomListFragment.class), R.id.remember_choice); // ticked again on this visit
		ListView rooms = screen(RatedRoomListFragment.class).findViewById(R.id.room_list);
		// The room is found by its name, not by a fixed position in the list.
		int row = 0;
		while (!((Room) rooms.getAdapter().getItem(row)).getName().equals("Canasta 2"))
			row++;
		clickInRow(screen(RatedRoomListFragment.class), R.id.room_list, row, 0);
		click(screen(RatedRulesDialogFragment.class), R.id.button_join);
		assertNotNull(find(RatedLobbyFragment.class));
		assertEquals("Canasta 2", c.currentRoom.getName());
		bob.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		assertTrue(c.ratedPlayers.contains(bob.id)); // Bob takes Alice, but his 15 is below her group of 30+
		assertNotNull(find(RatedLobbyFragment.class));

		// Moving the clock 120 s ahead runs the lobby's delayed steps; the 45 + 50 = 95 s the
		// comment counts fits within it.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS); // 45 s in group 30, 50 s in group 20
		assertNotNull(find(GameTableView.class));
		assertTrue(c.currentRoom.isGame());
		assertEquals(2, c.seats.length);
		// Bob's start event carries the same room id, so both clients entered the same game.
		assertEquals(c.currentRoom.getId(), bob.last("start").getInt("id").intValue());

		command(ScreenCommand.DIALOG_LEAVE_GAME);
		click(screen(PauseDialogFragment.class), R.id.button_quit);
		tapMenu(0); // the remembered room, at once
		assertNotNull(find(RatedLobbyFragment.class));
		assertEquals("Canasta 2", c.currentRoom.getName());

		find(RatedLobbyFragment.class).handleBack(); // leaves the lobby: the chat no longer opens there
		idle();
		tapMenu(4);
		// Once Alice has left the lobby, the chat opens some other room, not the lobby's.
		assertNotEquals("Canasta 2", find(ChatFragment.class).roomName);
	}
}
