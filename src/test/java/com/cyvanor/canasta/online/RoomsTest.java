/*
 * Covers friendly tables: creating one from the room list, joining with a password, watching a
 * running game and taking its free seat, and the minimum-rating gate. Bob's tables are made
 * directly from his client with createRoom and the current rules, while Alice always goes through
 * the screens. Each step is checked both in the ServerConnection state and in what the lobby view
 * shows.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.RoomCreatorFragment;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.RoomListFragment;
import com.cyvanor.canasta.chat.TakeSeatDialog;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;

/** Jobs 11-14: friendly room list, creating a table, joining, observing, starting, taking a seat. */
public class RoomsTest extends OnlineTestCase {
	/** Bob opens a table for four; observers allowed. */
	static void openTable(Player owner, String name, String password, int minRating) {
		// The rules are sent as bytes from GameStorage.rules, the same form that loadFromBytes
		// reads back.
		owner.send("createRoom", "name", name, "pw", password, "minRating", minRating, "observers", true, "rules", GameStorage.rules.toBytes());
	}

	int tableId(String name) {
		// Reads the id from Alice's own SmartFox client, so that client must already know about
		// the room.
		return c.smartFox.getRoomByName(name).getId();
	}

	/** Alice opens a table (a bots level of 0, as an older save leaves it, counts as 1) and starts it with Bob. */
	@Test
	public void createTableAndStartWithAPartner() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		c.loginData.botsLevel = 0;
		tapMenu(1);
		click(screen(RoomListFragment.class), R.id.button_new_table);
		View creator = screen(RoomCreatorFragment.class);
		assertEquals(1, ((RatingBar) creator.findViewById(R.id.bots_level)).getRating(), 0);
		type(creator, R.id.edit_roomname, "Alice's table");
		click(creator, R.id.button_ok);
		View room = screen(RoomFragment.class);
		assertEquals("Alice's table", c.currentRoom.getName());
		GameRules rules = new GameRules();
		// The room variable u holds an object whose u field carries the rules bytes; decoding them
		// shows the level that was actually sent for the table.
		rules.loadFromBytes(c.currentRoom.getVariable("u").getSFSObjectValue().getByteArray("u"));
		assertEquals(1, rules.opponentsLevel);
		assertTrue(c.tableReady);
		// Start stays hidden while Alice is alone at the table.
		assertFalse(shown(room, R.id.button_start));

		bob.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		assertEquals(2, c.currentRoom.getUserCount());
		click(room, R.id.button_start);
		assertTrue(shown(room, R.id.choose_partner_layer));
		ViewGroup partners = room.findViewById(R.id.partners_container);
		// Each partner button is tagged with that player's id; tapping Bob's button starts the
		// game.
		assertEquals(bob.id, partners.getChildAt(0).getTag());
		partners.getChildAt(0).performClick();
		idle();
		assertNotNull(find(GameTableView.class));
		assertTrue(a.game.onlineMode);
		// Alice sits at seat 0 and her partner Bob opposite at seat 2; -1 marks the empty seats.
		assertArrayEquals(new int[]{c.getMyId(), -1, bob.id, -1}, c.seats);
		assertNotNull(bob.last("start"));
	}

	/** The list shows Bob's table; its lobby refuses a wrong password and takes the right one. */
	@Test
	public void joinTableFromTheList() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		openTable(bob, "Bob's table", "sesame", 0);
		tapMenu(1);
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		View room = screen(RoomFragment.class);
		assertEquals("Bob's table", text(room, R.id.room_name));
		assertTrue(shown(room, R.id.password_item));
		type(room, R.id.edit_password, "open");
		click(room, R.id.button_join);
		assertEquals("Wrong password.", message());
		// A wrong password leaves Alice outside any room.
		assertEquals(null, c.currentRoom);
		type(room, R.id.edit_password, "sesame");
		click(room, R.id.button_join);
		assertEquals(tableId("Bob's table"), c.currentRoom.getId());
		assertTrue(shown(screen(RoomFragment.class), R.id.joined_room_controls));
		// Two users: Bob, the owner, and Alice.
		assertEquals(2, c.smartFox.getRoomByName("Bob's table").getUserCount());
	}

	/** Alice watches a running game, then takes its free seat. */
	@Test
	public void observeAndTakeSeat() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob"), carol = new Player("carol@example.org", "Carol");
		openTable(bob, "Bob's table", "", 0);
		// Carol joins using the id from Bob's join event, and then Bob's seatChoice starts the
		// game, so it is already running when Alice arrives.
		carol.send("join", "id", bob.last("join").getInt("id"), "pw", "", "spectator", false);
		bob.send("seatChoice", "partner", 0);
		tapMenu(1);
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		click(screen(RoomFragment.class), R.id.button_observe);
		assertNotNull(find(GameTableView.class));
		assertTrue(c.gameStarted);
		// An observer has no seat, so her index is -1.
		assertEquals(-1, c.getSeatIndex(c.getMyId()));

		// Opens the take-seat dialog for seat 2.
		command(ScreenCommand.DIALOG_TAKE_SEAT, 2);
		click(screen(TakeSeatDialog.class), R.id.button_yes);
		assertArrayEquals(new int[]{c.getMyId(), -1, bob.id, carol.id}, c.seats); // seen from her own seat
		// Bob's seats event includes Alice, so the seat change reached the other players.
		assertTrue(bob.last("seats").getIntArray("seats").contains(c.getMyId()));
	}

	/** Below the table's minimum rating the lobby warns and offers no join; the server refuses one too. */
	@Test
	public void ratingBelowTheTableMinimum() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		server().setRating(bob.id, 3000);
		// The table requires 20, which Alice's fresh account, starting at 0, does not reach.
		openTable(bob, "Bob's table", "", 20);
		tapMenu(1);
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		View room = screen(RoomFragment.class);
		assertTrue(text(room, R.id.rules).startsWith(a.getString(R.string.Error40, "Bob's table")));
		assertFalse(shown(room, R.id.button_join));
		assertFalse(shown(room, R.id.button_observe));
		// Forces a join past the hidden button; the server refuses it as well.
		c.joinRoom(tableId("Bob's table"), "");
		idle();
		assertEquals("Your rating is below the minimum of Bob's table.", message());
	}
}
