/*
 * Drives the chat screens of a registered user, Alice, against a second client, Bob. Lines Alice
 * sends through the ChatFragment's text field must reach Bob as pubmsg or privmsg events, and
 * Bob's messages must show up in Alice's message list. Each test registers first, because the chat
 * needs a logged-in connection, and then uses lines and say to read the list and to send a line.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.ChatFragment;
import com.cyvanor.canasta.chat.ChatLanguageFragment;
import com.cyvanor.canasta.chat.RoomFragment;
import com.cyvanor.canasta.chat.UserMenuFragment;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.session.NotificationItem;

import org.junit.Test;

/** Jobs 16-17: table, common and language chat rooms with their history, and private chat. */
public class ChatTest extends OnlineTestCase {
	/**
	 * Looks up the newest ChatFragment on every call, so after the chat is closed and reopened it
	 * reads the new screen's list and not an old one.
	 */
	ListView lines() {
		return screen(ChatFragment.class).findViewById(R.id.chat_messages);
	}

	/**
	 * The text is set directly and then send is tapped; click idles the main looper afterwards, so
	 * a test can assert on Bob's events right after this returns.
	 */
	void say(String text) {
		View chat = screen(ChatFragment.class);
		type(chat, R.id.edit_text, text);
		click(chat, R.id.button_send);
	}

	@Test
	public void tableChat() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		c.sendCreateRoom("Alice's table", "", 0, true, GameStorage.rules);
		idle();
		// Bob joins as a player, not a spectator, so the table holds both users and its chat
		// reaches him.
		bob.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		click(screen(RoomFragment.class), R.id.button_chat);
		assertEquals("Alice's table", find(ChatFragment.class).roomName);
		say("Hello Bob");
		assertEquals("Hello Bob", bob.last("pubmsg").getUtfString("text"));
		bob.send("pubmsg", "room", "Alice's table", "text", "Hi Alice");
		// Two lines: Alice's own message and Bob's reply.
		assertEquals(2, lines().getAdapter().getCount());
	}

	/** The common room comes through the language popup; its history loads, and reopening keeps the choice. */
	@Test
	public void commonAndLanguageRooms() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// Bob enters the room named Chat before he sends, so his 35 lines become that room's
		// history.
		bob.send("join", "id", bob.sfs.getRoomByName("Chat").getId(), "pw", "", "spectator", false);
		for (int i = 0; i < 35; i++)
			bob.send("pubmsg", "room", "Chat", "text", "line " + i);
		// Button 4 of the online menu opens the chat; with no room chosen yet, it opens a
		// ChatFragment named English with the language popup over it.
		tapMenu(4);
		assertEquals("English", find(ChatFragment.class).roomName);
		View languages = screen(ChatLanguageFragment.class);
		ListView list = languages.findViewById(R.id.chat_languages);
		assertEquals(a.getString(R.string.Common), list.getAdapter().getItem(1));
		clickInRow(languages, R.id.chat_languages, 1, 0);
		assertEquals("Chat", find(ChatFragment.class).roomName);
		// Of the 35 lines, only the newest 30 load at first.
		assertEquals(30, lines().getAdapter().getCount());

		layout(lines());
		assertEquals(30, lines().getAdapter().getCount());
		assertEquals("Bob", text(lines().getChildAt(0), R.id.name));
		// Scrolling to the top and laying the list out again loads the 5 older lines, so 30 + 5 =
		// 35.
		lines().setSelection(0); // scrolled to the top
		layout(lines());
		assertEquals(35, lines().getAdapter().getCount());
		say("Hello all");
		assertEquals("Hello all", bob.last("pubmsg").getUtfString("text"));

		// Reopening after back must keep the common room: no popup appears, the newest 30 lines
		// load only once, and Alice's own line is last at index 29.
		find(ChatFragment.class).handleBack();
		idle();
		tapMenu(4);
		assertEquals("Chat", find(ChatFragment.class).roomName);
		assertEquals(null, find(ChatLanguageFragment.class));
		assertEquals(30, lines().getAdapter().getCount()); // the latest lines once, not again
		assertEquals("Hello all", ((NotificationItem) lines().getAdapter().getItem(29)).text);
	}

	@Test
	public void privateChat() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		bob.send("privmsg", "to", c.getMyId(), "text", "Are you there?");
		// Bob's private message counts as unread until the chat with him is opened.
		assertEquals(1, c.privateChats.get(bob.id).unreadCount);
		command(ScreenCommand.USER_MENU, bob.id);
		assertEquals("Bob", text(screen(UserMenuFragment.class), R.id.name));
		click(screen(UserMenuFragment.class), R.id.button_send);
		ChatFragment chat = find(ChatFragment.class);
		assertEquals(bob.id, chat.partnerId);
		assertEquals(0, c.privateChats.get(bob.id).unreadCount);
		say("Yes");
		assertEquals("Yes", bob.last("privmsg").getUtfString("text"));
		assertEquals(2, lines().getAdapter().getCount());
		// After back, the fragment clears its partner to 0 and the list shows partners instead,
		// with Bob's id as its first item.
		chat.handleBack();
		idle();
		assertEquals(0, chat.partnerId);
		assertEquals(bob.id, lines().getAdapter().getItem(0));
	}
}
