/*
 * Exercises the social screens from a single registered app, Alice, against scripted Player
 * connections that send raw server commands: finding a player, adding a friend, the stop list and
 * its effect on private messages, and invitations in both directions. Each test registers Alice,
 * creates Bob as a Player, and then drives Alice's screens through tapMenu, command, click and
 * type. The asserts check Alice's connection c, her screens, and the last event Bob's connection
 * received. No game is started.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.FindFriendsFragment;
import com.cyvanor.canasta.chat.FoundPlayersFragment;
import com.cyvanor.canasta.chat.FriendsFragment;
import com.cyvanor.canasta.chat.InvitationDialog;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.UserMenuFragment;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;

/** Jobs 15, 20-22: friends and stop list, finding players, the player menu, invitations. */
public class SocialTest extends OnlineTestCase {
	/** Friends (empty) -> find by nickname -> Bob's player menu -> add friend -> Bob in the friends list. */
	@Test
	public void findAPlayerAndAddAFriend() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// Menu entry 5 opens the friends screen, which shows the find form while the list is
		// empty.
		tapMenu(5);
		View find = screen(FindFriendsFragment.class);
		type(find, R.id.edit_nickname, "nobody");
		click(find, R.id.button_find_name);
		// A nickname that matches no one gives the NobodyFound message and no list.
		assertEquals(a.getString(R.string.NobodyFound), message());
		// The partial nickname "bo" is enough to find Bob, who is the first row of the result.
		type(find, R.id.edit_nickname, "bo");
		click(find, R.id.button_find_name);
		clickInRow(screen(FoundPlayersFragment.class), R.id.players, 0, 0);
		View menu = screen(UserMenuFragment.class);
		assertEquals("Bob", text(menu, R.id.name));
		click(menu, R.id.button_add_friend);
		// Adding Bob as a friend shows up at once in Alice's buddy list, with status 1 for him.
		assertTrue(c.isBuddyAvailable(bob.id));
		assertEquals(1, c.getBuddyOnlineStatus(bob.id));

		tapMenu(5);
		GridView friends = screen(FriendsFragment.class).findViewById(R.id.friends_list);
		// The list holds exactly one entry, and its item is Bob's id, not his name.
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals(bob.id, friends.getAdapter().getItem(0));
	}

	/** A player on the stop list can't send private messages until taken off it. */
	@Test
	public void stopListBlocksMessages() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.USER_MENU, bob.id);
		click(screen(UserMenuFragment.class), R.id.button_add_to_stop_list);
		// Blocking goes through the same player menu used for friends.
		assertTrue(c.isBuddyBlocked(bob.id));
		// Menu entry 6 shows the stop list in the same FriendsFragment grid, with Bob as its first
		// item.
		tapMenu(6);
		assertEquals(bob.id, ((GridView) screen(FriendsFragment.class).findViewById(R.id.friends_list)).getAdapter().getItem(0));
		command(ScreenCommand.USER_MENU, bob.id);
		// The player menu hides its send button for a blocked player.
		assertFalse(shown(screen(UserMenuFragment.class), R.id.button_send));

		bob.send("privmsg", "to", c.getMyId(), "text", "hi");
		// The server refuses the message and tells Bob why, in Alice's name.
		assertEquals("error:Alice does not take private messages from you.", bob.lastEvent());
		// No private chat is opened on Alice's side for the refused message.
		assertNull(c.privateChats.get(bob.id));

		click(screen(UserMenuFragment.class), R.id.button_remove_from_stop_list);
		assertFalse(c.isBuddyBlocked(bob.id));
		bob.send("privmsg", "to", c.getMyId(), "text", "hi");
		// Once Bob is off the list, the same message arrives and becomes the first item of a new
		// chat.
		assertEquals("hi", c.privateChats.get(bob.id).items.get(0).text);
	}

	/** Bob invites Alice to his table; she accepts and joins with the invitation's password. */
	@Test
	public void acceptAnInvitation() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// Bob's table has a password, and the invitation below has to supply it for Alice.
		bob.send("createRoom", "name", "Bob's table", "pw", "sesame", "minRating", 0, "observers", true, "rules", GameStorage.rules.toBytes());
		bob.send("invite", "id", c.getMyId());
		idle();
		View invitation = screen(InvitationDialog.class);
		assertEquals(a.getString(R.string.InvitationText, "Bob"), text(invitation, R.id.text));
		click(invitation, R.id.button_yes);
		View room = screen(RoomFragment.class);
		// The password field is hidden because the accepted invitation already carries the
		// password.
		assertFalse(shown(room, R.id.password_item));
		click(room, R.id.button_join);
		assertEquals("Bob's table", c.currentRoom.getName());
		// Bob and Alice are the table's two users.
		assertEquals(2, bob.sfs.getRoomByName("Bob's table").getUserCount());
	}

	/** Alice, at her table, invites Bob from his player menu. */
	@Test
	public void inviteAPlayer() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// Alice's table is created without a password, straight through the connection rather than
		// the create screen.
		c.sendCreateRoom("Alice's table", "", 0, true, GameStorage.rules);
		idle();
		command(ScreenCommand.USER_MENU, bob.id);
		click(screen(UserMenuFragment.class), R.id.button_invite);
		assertNotNull(bob.last("invite"));
		// The invite Bob receives carries Alice's room id under the key "i".
		assertEquals(c.currentRoom.getId(), bob.last("invite").getInt("i").intValue());
	}
}
