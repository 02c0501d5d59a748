/*
 * Registers a first account through OnlineTestCase and creates a second one as a Player. The
 * second account's requests, and the replies it gets, show whether a change is visible to others.
 * Each test opens a screen by ScreenCommand, changes values through its views, and reads the
 * result back from the app and from the other account. The photo tests skip the system picker by
 * handing a file Uri straight to onActivityResult with request code 1020.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.AccountSettingsFragment;
import com.cyvanor.canasta.chat.AvatarCropFragment;
import com.cyvanor.canasta.chat.ChatFragment;
import com.cyvanor.canasta.chat.EditPhotoFragment;
import com.cyvanor.canasta.chat.ExifOrientationReader;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.utils.AvatarFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Jobs 25-26: account settings (name, password, status and modes) and the avatar choice. */
public class AccountTest extends OnlineTestCase {
	void choose(View root, int spinner, int position) {
		((Spinner) root.findViewById(spinner)).setSelection(position);
		// Idling after setSelection lets the choice be handled before the next check reads it.
		idle();
	}

	@Test
	public void changeNameAndPassword() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.EDIT_NAME_AND_PASSWORD);
		View settings = screen(AccountSettingsFragment.class);
		assertEquals("Alice", text(settings, R.id.edit_nickname));
		type(settings, R.id.edit_nickname, "Alicia");
		click(settings, R.id.button_change_name);
		// After renaming, the name read for the own id changes, and the other player's search by
		// id returns the new name as field n.
		assertEquals("Alicia", c.getDisplayName(c.getMyId()));
		bob.send("find", "by", "id", "value", "" + c.getMyId());
		assertEquals("Alicia", bob.last("search").getSFSArray("players").getSFSObject(0).getUtfString("n"));

		command(ScreenCommand.EDIT_NAME_AND_PASSWORD);
		settings = screen(AccountSettingsFragment.class);
		// A wrong old password must be refused with its message. The screen is then opened again
		// for a second try with the right one.
		type(settings, R.id.edit_password, "wrong");
		type(settings, R.id.new_password, "newpw1");
		click(settings, R.id.button_change_password);
		assertEquals("The old password is wrong.", message());
		command(ScreenCommand.EDIT_NAME_AND_PASSWORD);
		settings = screen(AccountSettingsFragment.class);
		type(settings, R.id.edit_password, "pw1234");
		type(settings, R.id.new_password, "newpw1");
		click(settings, R.id.button_change_password);
		assertEquals("The password was changed.", message());
		Player again = new Player("carol@example.org", "Carol");
		// A login from another Player with the new password succeeds, so the change reached the
		// account.
		again.send("login", "email", "alice@example.org", "pw", "newpw1");
		assertTrue(again.last("login").getBool("ok"));
	}

	/** Hidden online status, private messages from nobody, invitations from nobody. */
	@Test
	public void statusAndModes() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// Making the two players friends lets the buddy state be compared: it is 1 before the
		// change and 0 after online-status position 1 is chosen.
		bob.send("buddy", "id", c.getMyId(), "op", "friend");
		assertEquals(1, bob.sfs.getBuddyManager().getBuddyByName("" + c.getMyId()).getState());
		command(ScreenCommand.EDIT_NAME_AND_PASSWORD);
		View settings = screen(AccountSettingsFragment.class);
		choose(settings, R.id.online_status_spinner, 1);
		// Position 2 of the message and invitation spinners makes the other player's attempts come
		// back as error events.
		choose(settings, R.id.pm_status_spinner, 2);
		choose(settings, R.id.invitations_status_spinner, 2);
		assertEquals(0, bob.sfs.getBuddyManager().getBuddyByName("" + c.getMyId()).getState());
		bob.send("privmsg", "to", c.getMyId(), "text", "hi");
		assertEquals("error:Alice does not take private messages from you.", bob.lastEvent());
		// The invitation is sent from a room the other player created, with the current
		// GameStorage rules passed as bytes.
		bob.send("createRoom", "name", "Bob's table", "pw", "", "minRating", 0, "observers", true, "rules", com.cyvanor.canasta.GameStorage.rules.toBytes());
		bob.send("invite", "id", c.getMyId());
		assertEquals("error:Alice does not take invitations from you.", bob.lastEvent());
		// After restart, the online status is still off and privacy level 2 is kept, so both
		// choices were stored.
		restart();
		command(ScreenCommand.ONLINE);
		assertFalse(c.isOnlineStatusOn());
		assertEquals(2, c.privacyLevel);
	}

	/** With the chat switched off, the chat offers no room to write in. */
	@Test
	public void chatSwitchedOff() {
		register("alice@example.org", "Alice", "pw1234");
		command(ScreenCommand.EDIT_NAME_AND_PASSWORD);
		choose(screen(AccountSettingsFragment.class), R.id.chats_status_spinner, 2);
		// Chat position 2 gives chatMode 2. The chat that menu button 4 then opens has no room
		// name, no common-room button and no controls.
		assertEquals(2, c.chatMode);
		find(AccountSettingsFragment.class).handleBack();
		tapMenu(4);
		View chat = screen(ChatFragment.class);
		assertNull(find(ChatFragment.class).roomName);
		assertFalse(shown(chat, R.id.button_common));
		assertFalse(shown(chat, R.id.chat_controls));
	}

	@Test
	public void chooseAvatar() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.CHOOSE_AVATARS, 0);
		// Position 8 follows the photo entry at position 0, so it stores avatar7, and the other
		// player's search shows number 7 under key a.
		clickInRow(screen(AvatarFragment.class), R.id.avatars_grid, 8, 0); // after the photo frame
		assertEquals("avatar7", c.getAvatar(c.getMyId()));
		bob.send("find", "by", "id", "value", "" + c.getMyId());
		assertEquals(7, (int) bob.last("search").getSFSArray("players").getSFSObject(0).getInt("a"));
		assertNull(find(AvatarFragment.class));
	}

	/** A picked file that is no picture: the crop screen stays empty and OK saves nothing. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so that the file is refused
	public void pickAFileThatIsNoPicture() throws Exception {
		register("alice@example.org", "Alice", "pw1234");
		command(ScreenCommand.CHOOSE_AVATARS, 0);
		// Position 0 is the photo entry, and the picker's answer is then delivered straight to
		// onActivityResult with request code 1020.
		clickInRow(screen(AvatarFragment.class), R.id.avatars_grid, 0, 0);
		File file = new File(a.getCacheDir(), "notes.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			// Plain text is saved under a .jpg name, so decoding the file must fail.
			out.write("no picture".getBytes());
		}
		a.screenManager.onActivityResult(1020, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		String before = c.getAvatar(c.getMyId());
		click(screen(EditPhotoFragment.class), R.id.button_ok);
		find(AvatarCropFragment.class).onTick(1);
		idle();
		assertEquals(before, c.getAvatar(c.getMyId()));
	}

	/** A photo's Exif orientation (6: a quarter turn) is read from a stream that hands it over a few bytes at a time, as a pipe does. */
	@Test
	public void photoOrientationFromAPipe() {
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
				'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xD9};
		InputStream pipe = new ByteArrayInputStream(jpeg) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most 8 bytes even when more are asked for, so the reader
				// must keep reading until it has the whole header instead of trusting one read.
				return super.read(b, off, Math.min(len, 8));
			}
		};
		assertEquals(90, ExifOrientationReader.getExifOrientation(pipe));
	}

	/** The photo entry: picker -> crop screen -> OK; the photo goes up and becomes the avatar. */
	@Test
	public void choosePhotoAvatar() throws Exception {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.CHOOSE_AVATARS, 0);
		clickInRow(screen(AvatarFragment.class), R.id.avatars_grid, 0, 0);
		// Tapping the photo entry starts an activity for a result with request code 1020, the same
		// code used below to deliver the picture.
		assertEquals(1020, shadowOf(a).getNextStartedActivityForResult().requestCode);
		File photo = new File(a.getCacheDir(), "me.jpg");
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(photo)) {
			// A 400 by 300 JPEG at quality 90, written to the cache dir, is what the picker
			// returns here.
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.screenManager.onActivityResult(1020, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		idle();
		click(screen(EditPhotoFragment.class), R.id.button_ok);
		find(AvatarCropFragment.class).onTick(1); // the next frame saves
		idle();
		// The saved photo becomes the avatar named photo_ plus the own id, and the other player
		// can fetch its data at size 100.
		assertEquals("photo_" + c.getMyId(), c.getAvatar(c.getMyId()));
		bob.send("getPhoto", "id", c.getMyId(), "size", 100);
		assertTrue(bob.last("photo").containsKey("data"));
	}
}
