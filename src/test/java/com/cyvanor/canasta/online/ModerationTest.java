/*
 * Runs moderation in both directions. Alice, given a role on the server, acts on other players
 * through the player menu; other clients that hold a role kick, ban or delete Alice, and her app
 * must return to a menu and say why. role 2 is used in the admin cases and role 1 in the others.
 * The other clients' outcomes are checked through lastEvent strings, which hold the event type
 * plus ":" and the text. Alice's side is read from message dialogs and from which views are
 * visible.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.AdminMessageDialog;
import com.cyvanor.canasta.chat.BanDialog;
import com.cyvanor.canasta.chat.ConfirmDialog;
import com.cyvanor.canasta.chat.FriendsFragment;
import com.cyvanor.canasta.chat.LoginFragment;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.chat.OkDialog;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.RoomListFragment;
import com.cyvanor.canasta.chat.UserMenuFragment;
import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;

/** Jobs 27-29: moderator actions from the player menu, and being kicked or banned. */
public class ModerationTest extends OnlineTestCase {
	/**
	 * Sets the role on the server, then idles the main looper so that anything the change triggers
	 * is handled before the test goes on.
	 */
	static void role(int id, int role) {
		server().setRole(id, role);
		idle();
	}

	/**
	 * The id is read from the owner's newest join event, so createRoom must leave the owner joined
	 * to the new table.
	 */
	static int openTable(Player owner) {
		owner.send("createRoom", "name", "Bob's table", "pw", "", "minRating", 0, "observers", true, "rules", GameStorage.rules.toBytes());
		return owner.last("join").getInt("id");
	}

	@Test
	public void kickFromThePlayerMenu() {
		register("alice@example.org", "Alice", "pw1234");
		role(c.getMyId(), 1);
		Player bob = new Player("bob@example.org", "Bob"), carol = new Player("carol@example.org", "Carol");
		int table = openTable(bob);
		carol.send("join", "id", table, "pw", "", "spectator", false);
		tapMenu(1);
		command(ScreenCommand.USER_MENU, carol.id);
		click(screen(UserMenuFragment.class), R.id.button_kick);
		View confirm = screen(ConfirmDialog.class);
		assertEquals("Remove Carol from the table?", text(confirm, R.id.text));
		click(confirm, R.id.button_yes);
		// Carol gets the removal text, and the kick lasts: her next join is refused.
		assertEquals("text:You were removed from Bob's table.", carol.lastEvent());
		carol.send("join", "id", table, "pw", "", "spectator", false);
		assertEquals("error:You may not join this table.", carol.lastEvent());
	}

	@Test
	public void kickedPlayerReturnsToTheMenuAndStaysOut() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		role(bob.id, 1);
		openTable(bob);
		tapMenu(1);
		// Row 0 is Bob's table, the only one open; tapping the row itself opens its lobby.
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		click(screen(RoomFragment.class), R.id.button_join);
		assertNotNull(c.currentRoom);
		bob.send("kick", "id", c.getMyId());
		assertEquals("You were removed from Bob's table.", message());
		assertNotNull(find(MainMenuScreen.class));
		tapMenu(1);
		clickInRow(screen(RoomListFragment.class), R.id.room_list, 0, 0);
		// After the kick, the lobby hides the join button, and a join forced through joinRoom is
		// still refused.
		assertFalse(shown(screen(RoomFragment.class), R.id.button_join));
		c.joinRoom(c.smartFox.getRoomByName("Bob's table").getId(), "");
		idle();
		assertEquals("You may not join this table.", message());
	}

	/** The admin bans Bob from the player menu (Bob is dropped), sees the ban there and in her friends list, then lifts it. */
	@Test
	public void banAndLiftABan() {
		register("alice@example.org", "Alice", "pw1234");
		role(c.getMyId(), 2);
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.USER_MENU, bob.id);
		// Bob is made a friend first so that the ban can also be checked in the friends list.
		click(screen(UserMenuFragment.class), R.id.button_add_friend);
		command(ScreenCommand.USER_MENU, bob.id);
		click(screen(UserMenuFragment.class), R.id.button_ban);
		click(screen(BanDialog.class), R.id.button_yes);
		// The ban drops Bob's connection at once.
		assertEquals("connectionLost", bob.lastEvent());
		tapMenu(5);
		GridView friends = screen(FriendsFragment.class).findViewById(R.id.friends_list);
		command(ScreenCommand.USER_MENU, bob.id);
		assertTrue(text(screen(UserMenuFragment.class), R.id.ban_info).startsWith("Banned until "));
		// layout rebuilds the grid's rows so that their ban_info visibility matches the current
		// state; it is done again after the ban is lifted.
		layout(friends);
		assertTrue(shown(friends.getChildAt(0), R.id.ban_info));
		click(screen(UserMenuFragment.class), R.id.button_lift_ban);
		layout(friends);
		assertFalse(shown(friends.getChildAt(0), R.id.ban_info));
		// A new client logs in with Bob's e-mail and password to prove that the lifted ban lets
		// him back in.
		Player again = new Player("carol@example.org", "Carol");
		again.send("login", "email", "bob@example.org", "pw", "secret1");
		assertTrue(again.last("login").getBool("ok"));
	}

	@Test
	public void bannedPlayerIsDisconnected() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		role(bob.id, 1);
		// Bob bans Alice for one hour: her app signs out to the main menu, names her in the
		// PlayerBanned text, and later refuses the saved-account login.
		bob.send("ban", "id", c.getMyId(), "hours", 1, "all", false);
		assertFalse(c.isLoggedIn());
		assertNotNull(find(MenuLayout.class));
		assertEquals(a.getString(R.string.PlayerBanned, "Alice"), message());
		command(ScreenCommand.ONLINE);
		clickInRow(screen(LoginFragment.class), R.id.accounts_list, 0, R.id.button_login_with_account);
		assertEquals("This account is banned.", message());
		assertFalse(c.isLoggedIn());
	}

	/** Signed out by a login on another device, then by an admin's deletion: the main menu, and a dialog that says why. */
	@Test
	public void droppedForAnotherLoginOrDeletion() {
		register("alice@example.org", "Alice", "pw1234");
		// A login with Alice's e-mail and password from another client ends Alice's session.
		new Player("bob@example.org", "Bob").send("login", "email", "alice@example.org", "pw", "pw1234");
		assertNull(find(MainMenuScreen.class)); // the main menu, not the online menu
		assertEquals(a.getString(R.string.LoggedInElsewhere), text(screen(OkDialog.class), R.id.text));
		click(screen(OkDialog.class), R.id.button_ok);
		// The saved account still logs in by itself after the drop, so Carol can then delete it.
		command(ScreenCommand.ONLINE); // logs in again by itself
		Player carol = new Player("carol@example.org", "Carol");
		role(carol.id, 2);
		carol.send("delete", "id", c.getMyId());
		assertNull(find(MainMenuScreen.class));
		assertEquals(a.getString(R.string.AccountDeleted), text(screen(OkDialog.class), R.id.text));
	}

	/** An admin with an id below 10 is offered find-players, and deletes a player from the player menu. */
	@Test
	public void staffIdDeletesAPlayer() {
		register("alice@example.org", "Alice", "pw1234");
		int id = c.getMyId();
		tapMenu(7);
		// Alice signs out, gets role 2, and logs back in through the saved-account row before she
		// opens Bob's player menu.
		role(id, 2);
		command(ScreenCommand.ONLINE);
		clickInRow(screen(LoginFragment.class), R.id.accounts_list, 0, R.id.button_login_with_account);
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.USER_MENU, bob.id);
		assertTrue(shown(screen(UserMenuFragment.class), R.id.button_find_players));
		click(screen(UserMenuFragment.class), R.id.button_delete);
		click(screen(ConfirmDialog.class), R.id.button_yes);
		assertEquals("Bob was deleted.", message());
		assertEquals("connectionLost", bob.lastEvent());
	}

	/** Messages to a player and to a room, the player's own lines, and removing a nickname. */
	@Test
	public void messagesAndNames() {
		register("alice@example.org", "Alice", "pw1234");
		role(c.getMyId(), 1);
		Player bob = new Player("bob@example.org", "Bob");
		bob.send("privmsg", "to", c.getMyId(), "text", "spam");
		command(ScreenCommand.USER_MENU, bob.id);
		click(screen(UserMenuFragment.class), R.id.button_admin_msg);
		View dialog = screen(AdminMessageDialog.class);
		((EditText) dialog.findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE); // no key event; not a send
		// The editor action just before this sends nothing, so Bob receives only this typed text.
		type(dialog, R.id.edit_text, "Please stop.");
		click(dialog, R.id.button_send);
		assertEquals("text:Please stop.", bob.lastEvent());

		command(ScreenCommand.USER_MENU, bob.id);
		click(screen(UserMenuFragment.class), R.id.button_find_messages);
		// The search result lists Bob's earlier private message, its source in parentheses, and a
		// trailing line break.
		assertEquals("(private): spam\n", message());

		command(ScreenCommand.USER_MENU, bob.id);
		click(screen(UserMenuFragment.class), R.id.button_remove_nickname);
		// Bob looks himself up by id: after the removal, his name reads Player followed by his id,
		// and Alice's player menu has closed.
		bob.send("find", "by", "id", "value", "" + bob.id);
		assertEquals("Player" + bob.id, bob.last("search").getSFSArray("players").getSFSObject(0).getUtfString("n"));
		assertNull(find(UserMenuFragment.class));
	}
}
