/*
 * Base for the online tests. Before each test it resets the StandInServer, builds MainActivity
 * under Robolectric and keeps its ServerConnection; its helpers then act as the user. Every action
 * that can start work ends by idling the main looper, so callbacks, screen changes and server
 * replies are finished before a test asserts anything. Screens are reached through find, which
 * scans top-level and child fragments and keeps the last match. Other users are Player clients
 * that connect to the same server in this process and record every event they receive.
 */
package com.cyvanor.canasta.online;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.LoginFragment;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.chat.MessageDialog;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.session.ServerConnection;
import com.smartfoxserver.v2.entities.data.SFSObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import sfs2x.client.SmartFox;
import sfs2x.standin.StandInServer;

/** Starts the app on a fresh stand-in server; the user drives it through its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnlineTestCase {
	/**
	 * start replaces these three, so after restart a test must read them again rather than keep an
	 * older reference.
	 */
	ActivityController<MainActivity> app;
	MainActivity a;
	ServerConnection c;

	@Before
	public void startApp() {
		// The reset comes first so that accounts, ratings and roles from an earlier test are gone.
		StandInServer.reset();
		start();
	}

	private void start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		a = app.get();
		c = a.serverConnection;
		idle();
	}

	/** Closes the app (it saves on destroy) and starts it again from the saved file. */
	void restart() {
		// The full lifecycle down to destroy makes the app save; idling before start lets pending
		// main-looper work run before the new activity reads the file.
		app.pause().stop().destroy();
		idle();
		start();
	}

	static StandInServer server() {
		return StandInServer.at("localhost", StandInServer.PORT);
	}

	static void idle() {
		// Runs every task already due on the main looper, without moving its clock forward;
		// RatedTest moves the clock itself when it needs timers to fire.
		ShadowLooper.idleMainLooper();
	}

	void command(ScreenCommand command) {
		a.showScreen(command);
		idle();
	}

	void command(ScreenCommand command, int id) {
		a.showScreenWithId(command, id);
		idle();
	}

	/** The newest fragment of that class, top level or a child of one. */
	@SuppressWarnings("unchecked")
	<T extends Fragment> T find(Class<T> type) {
		// Keeps overwriting found, so the last match wins: a child of a later top-level fragment
		// beats an earlier top-level fragment.
		T found = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f))
				found = (T) f;
			for (Fragment g : f.B().getFragments())
				if (type.isInstance(g))
					found = (T) g;
		}
		return found;
	}

	View screen(Class<? extends Fragment> type) {
		// When no such fragment exists, find returns null and this throws NullPointerException,
		// which fails the test at that step.
		return find(type).getView();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text directly, with no key events, so no editor action is sent.
	 */
	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lays the list out on a 480 x 800 area, as on a phone screen. */
	static void layout(AbsListView lv) {
		// Exact measure specs give the list a fixed size to fill with rows; until it is laid out,
		// a list has no children for getChildAt to return.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		idle();
	}

	/** Taps a view in a row of a list on screen, or the row itself when id is 0. */
	static void clickInRow(View root, int list, int row, int id) {
		AbsListView lv = root.findViewById(list);
		layout(lv);
		// getChildAt counts from the first visible row, so the row number is shifted by it; on an
		// unscrolled list, row 0 is child 0.
		View v = lv.getChildAt(row - lv.getFirstVisiblePosition());
		// A row with its own click listener is tapped directly; otherwise the list's item-click
		// handler gets the row position and its id.
		if (id == 0 && v.hasOnClickListeners())
			v.performClick();
		else if (id == 0)
			lv.performItemClick(v, row, lv.getItemIdAtPosition(row));
		else
			v.findViewById(id).performClick();
		idle();
	}

	/** Reads the newest message dialog and closes it with OK; null when none is up. */
	String message() {
		MessageDialog d = find(MessageDialog.class);
		if (d == null)
			return null;
		String text = text(d.getView(), R.id.text);
		// Closing the dialog means the next message() call finds a newer dialog or null, not this
		// one again.
		click(d.getView(), R.id.button_ok);
		return text;
	}

	/** Menu -> Online -> Register, with the form filled in. */
	void register(String email, String nick, String password) {
		command(ScreenCommand.ONLINE);
		View login = screen(LoginFragment.class);
		// The first tap opens the registration form; the second tap, after the fields are filled,
		// submits it.
		click(login, R.id.button_register);
		type(login, R.id.edit_email, email);
		type(login, R.id.edit_nickname, nick);
		type(login, R.id.edit_password, password);
		click(login, R.id.button_register);
	}

	/** Taps a button of the online menu (0 rated game, 1 friendly games, 2 leaderboard, 3 achievements, 4 chat, 5 friends, 6 stop list, 7 sign out). */
	void tapMenu(int button) {
		MainMenuScreen menu = find(MainMenuScreen.class);
		// Aims at the button's centre: for example, a button at x 100 with width 200 is tapped at
		// x 200.
		int x = menu.getButtonX(button) + menu.getButtonWidth(button) / 2, y = menu.getButtonY(button) + menu.getButtonHeight(button) / 2;
		menu.onTouchDown(x, y);
		menu.onTouchUp(x, y);
		// The menu gets a tick after the down and up touches, then the looper runs whatever the
		// tap queued.
		menu.onTick(0);
		idle();
	}

	/** A second player: a plain SmartFox client of the same server, in this process. */
	static class Player {
		final SmartFox sfs;
		final List<String> events = new ArrayList<>();
		final List<SFSObject> data = new ArrayList<>();
		final int id;

		Player(String email, String nick) {
			// Runnable::run handles each event on the calling thread; the listener stores the
			// event's label and its data at the same index, so last can pair them up.
			sfs = new SmartFox(Runnable::run, (type, d) -> {
				events.add(type + (d.containsKey("text") ? ":" + d.getUtfString("text") : ""));
				data.add(d);
			});
			sfs.connect("localhost", StandInServer.PORT);
			// Every Player registers with the password secret1, which the login tests use.
			send("register", "email", email, "nick", nick, "pw", "secret1");
			send("subscribe", "on", true);
			// The id is parsed from the player's own user name, so that name must be a number.
			id = Integer.parseInt(sfs.getMySelf().getName());
			idle();
		}

		void send(String request, Object... keysAndValues) {
			SFSObject o = new SFSObject();
			// The arguments alternate between key and value; an odd count throws
			// ArrayIndexOutOfBoundsException at the last key.
			for (int i = 0; i < keysAndValues.length; i += 2)
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			sfs.send(request, o);
			idle();
		}

		/** The newest event: its type, and ":" and its text if it has one. */
		String lastEvent() {
			// Throws when no event has arrived yet.
			return events.get(events.size() - 1);
		}

		/** The data of the newest event of that type, or null. */
		SFSObject last(String type) {
			// Walks back from the newest event and matches either the bare type or the type
			// followed by ":", so a pubmsg that carries text is still found.
			for (int i = events.size() - 1; i >= 0; i--)
				if (events.get(i).equals(type) || events.get(i).startsWith(type + ":"))
					return data.get(i);
			return null;
		}
	}
}
