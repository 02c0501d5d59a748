/*
 * Checks the way in to online play: registering, logging in with e-mail and password, password
 * recovery, the saved-account list, automatic login after a restart, signing out, and the server's
 * version notices. Every test starts on a fresh server and app from OnlineTestCase. Each one
 * checks both the connection state, through isLoggedIn and getMyId, and which screen or message
 * dialog is showing. message() reads the dialog and also dismisses it, so each call uses up one
 * message.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.DeleteAccountDialog;
import com.cyvanor.canasta.chat.LoginFragment;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.chat.UpdateDialog;
import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;

/** Jobs 1-8: entering online, login, register, recover, saved accounts, auto-login, sign out. */
public class LoginTest extends OnlineTestCase {
	@Test
	public void registerOpensTheOnlineMenu() {
		register("alice@example.org", "Alice", "pw1234");
		assertTrue(c.isLoggedIn());
		assertNotNull(find(MainMenuScreen.class));
		assertEquals("Alice", c.getDisplayName(c.getMyId()));
		// A fresh account starts at rating 0; the delta of 0 makes the double comparison exact.
		assertEquals(0, c.getPlayerRating(c.getMyId()), 0);
	}

	@Test
	public void registerWithATakenAddressIsRefused() {
		// A separate client creates Bob's account first, so Alice's form uses an address that is
		// already taken.
		new Player("bob@example.org", "Bob");
		register("bob@example.org", "Robert", "pw1234");
		assertFalse(c.isLoggedIn());
		assertEquals("The e-mail address bob@example.org is already registered.", message());
		assertNotNull(find(LoginFragment.class));
	}

	/** Login (second tap opens the e-mail form), with a wrong and then the right password. */
	@Test
	public void loginWithPassword() {
		Player bob = new Player("bob@example.org", "Bob");
		command(ScreenCommand.ONLINE);
		View login = screen(LoginFragment.class);
		// The first tap only opens the e-mail form; the second tap, after the fields are filled,
		// submits it.
		click(login, R.id.button_login);
		// The mixed-case address must still find Bob's account, which was registered in lower
		// case.
		type(login, R.id.edit_email, "Bob@Example.org");
		type(login, R.id.edit_password, "wrong");
		click(login, R.id.button_login);
		assertFalse(c.isLoggedIn());
		assertEquals("Wrong password.", message());
		// Player registers every account with the password secret1.
		type(login, R.id.edit_password, "secret1");
		click(login, R.id.button_login);
		assertTrue(c.isLoggedIn());
		assertEquals(bob.id, c.getMyId());
		assertNotNull(find(MainMenuScreen.class));
	}

	@Test
	public void recoverPassword() {
		new Player("bob@example.org", "Bob");
		command(ScreenCommand.ONLINE);
		View login = screen(LoginFragment.class);
		click(login, R.id.button_login);
		type(login, R.id.edit_email, "bob@example.org");
		click(login, R.id.button_recover);
		assertEquals("Password recovery for bob@example.org was requested.", message());
		assertFalse(c.isLoggedIn());
	}

	/** The saved account survives a restart (GameStorage save/load) and logs in by itself; sign out stops that. */
	@Test
	public void autoLoginAfterRestartUntilSignOut() {
		register("alice@example.org", "Alice", "pw1234");
		int id = c.getMyId();
		// restart destroys the app, which saves, and then loads the file again, so an account
		// count of 1 proves the account was written.
		restart();
		assertEquals(1, c.sessionStore.getAccountCount());
		command(ScreenCommand.ONLINE);
		assertTrue(c.isLoggedIn());
		assertEquals(id, c.getMyId());
		assertNotNull(find(MainMenuScreen.class));
		assertNull(find(LoginFragment.class));

		// Button 7 signs out; this also ends automatic login, so after the next restart the login
		// screen appears instead of the online menu.
		tapMenu(7);
		assertFalse(c.isLoggedIn());
		assertNotNull(find(MenuLayout.class));
		restart();
		command(ScreenCommand.ONLINE);
		assertFalse(c.isLoggedIn());
		assertNotNull(find(LoginFragment.class));
	}

	/** Against the manifest's versionCode 49: a newer version offers the update, a lowest above it refuses the login. */
	@Test
	public void updateNotices() {
		// The newest version is 50, above the app, and the lowest is 0, which the app meets: the
		// login goes through and only an offer to update appears.
		server().setVersions(50, 0);
		register("alice@example.org", "Alice", "pw1234");
		assertNotNull(find(MainMenuScreen.class));
		assertEquals(a.getString(R.string.CanUpdate), text(screen(UpdateDialog.class), R.id.text));
		click(screen(UpdateDialog.class), R.id.button_no);
		tapMenu(7);
		// Now the lowest accepted version, 50, is above the app, so the saved-account login is
		// refused and the dialog asks for the update.
		server().setVersions(51, 50);
		command(ScreenCommand.ONLINE);
		clickInRow(screen(LoginFragment.class), R.id.accounts_list, 0, R.id.button_login_with_account);
		assertFalse(c.isLoggedIn());
		assertEquals(a.getString(R.string.NeedUpdate), text(screen(UpdateDialog.class), R.id.text));
	}

	/** The login screen lists the saved account: its row logs in, its delete button forgets it. */
	@Test
	public void savedAccountRow() {
		register("alice@example.org", "Alice", "pw1234");
		int id = c.getMyId();
		tapMenu(7);
		command(ScreenCommand.ONLINE);
		View login = screen(LoginFragment.class);
		assertTrue(shown(login, R.id.accounts_list));
		clickInRow(login, R.id.accounts_list, 0, R.id.button_login_with_account);
		assertTrue(c.isLoggedIn());
		assertEquals(id, c.getMyId());
		assertNotNull(find(MainMenuScreen.class));

		tapMenu(7);
		command(ScreenCommand.ONLINE);
		login = screen(LoginFragment.class);
		// Deleting a saved account needs a yes in DeleteAccountDialog; afterwards the list is
		// hidden and the removal is still there after a restart.
		clickInRow(login, R.id.accounts_list, 0, R.id.button_delete);
		click(screen(DeleteAccountDialog.class), R.id.button_yes);
		assertEquals(0, c.sessionStore.getAccountCount());
		assertFalse(shown(login, R.id.accounts_list));
		restart();
		assertEquals(0, c.sessionStore.getAccountCount());
	}
}
