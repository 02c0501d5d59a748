/*
 * Checks the leaderboard and achievements screens after setting ratings directly on the server. A
 * rating is set in hundredths and shown with two decimals, so 2550 appears as 25.50. The second
 * test plays a short game and checks that an achievement is unlocked when it ends.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.AchievementsFragment;
import com.cyvanor.canasta.chat.LeaderboardFragment;
import com.cyvanor.canasta.chat.PauseDialogFragment;
import com.cyvanor.canasta.chat.UnlockedAchievementFragment;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;

/** Jobs 23-24: the leaderboard and achievements. */
public class ProgressTest extends OnlineTestCase {
	@Test
	public void leaderboard() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob"), carol = new Player("carol@example.org", "Carol");
		// Bob at 40, Alice at 25.50 and Carol at 10 put Alice second.
		server().setRating(bob.id, 4000);
		server().setRating(c.getMyId(), 2550);
		server().setRating(carol.id, 1000);
		tapMenu(2);
		View board = screen(LeaderboardFragment.class);
		// The title shows Alice's own position, 2.
		assertEquals(a.getString(R.string.LeaderboardTitle, "2"), text(board, R.id.title));
		ListView rows = board.findViewById(R.id.players);
		layout(rows);
		assertEquals(3, rows.getChildCount());
		assertEquals("Bob", text(rows.getChildAt(0), R.id.name));
		assertEquals("2.", text(rows.getChildAt(1), R.id.pos));
		assertEquals("Alice", text(rows.getChildAt(1), R.id.name));
		assertEquals("25.50", text(rows.getChildAt(1), R.id.rating));
	}

	/** Reaching a rating of 50 unlocks "better than average": shown after the game and in the list. */
	@Test
	public void achievementUnlockedByAGame() {
		register("alice@example.org", "Alice", "pw1234");
		Player bob = new Player("bob@example.org", "Bob");
		// 5600 is a rating of 56, so row 3, which needs 50, shows its progress bar at 56 / 50 =
		// 112%.
		server().setRating(c.getMyId(), 5600);
		tapMenu(3);
		ListView list = screen(AchievementsFragment.class).findViewById(R.id.achievements);
		layout(list);
		assertEquals(7, list.getChildCount());
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.progress).getVisibility());
		assertEquals("112%", text(list.getChildAt(3), R.id.seekbar_value));
		find(AchievementsFragment.class).handleBack();

		c.sendCreateRoom("Alice's table", "", 0, true, GameStorage.rules);
		idle();
		bob.send("join", "id", c.currentRoom.getId(), "pw", "", "spectator", false);
		// Alice takes seat 0 and the game starts with Bob; quitting it at once ends the game, and
		// the unlock screen then appears.
		c.sendSeatChoice(0);
		idle();
		command(ScreenCommand.DIALOG_LEAVE_GAME);
		click(screen(PauseDialogFragment.class), R.id.button_quit);
		assertNotNull(find(UnlockedAchievementFragment.class));
		assertEquals(a.getResources().getStringArray(R.array.Achievements)[3], text(screen(UnlockedAchievementFragment.class), R.id.title));
		find(UnlockedAchievementFragment.class).handleBack();
		tapMenu(3);
		list = screen(AchievementsFragment.class).findViewById(R.id.achievements);
		layout(list);
		// Once unlocked, the row hides its progress bar.
		assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.progress).getVisibility());
	}
}
