/*
 * Sets partner level 2 and opponents level 1 in Settings, starts a seeded game and plays it
 * through TableDriver. Each turn a computer seat ends must show the difficulty set for that seat.
 */
package com.cyvanor.canasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: computer players take their turns at the levels set in Settings. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTurnTest {
	@Test
	public void computersPlayAtTheSettingsLevels() throws Exception {
		TableDriver d = new TableDriver();
		d.activity.showScreen(ScreenCommand.SETTINGS);
		d.frame(20);
		SettingsFragment settings = d.fragment(SettingsFragment.class);
		// Rating changes are sent straight to the fragment's listener with fromUser true.
		settings.onRatingChanged((RatingBar) settings.getView().findViewById(R.id.partner_level), 2, true);
		settings.onRatingChanged((RatingBar) settings.getView().findViewById(R.id.opponents_level), 1, true);
		d.activity.showScreen(ScreenCommand.MENU);
		d.seed(3);
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		CanastaGame g = d.game();

		// the human draws and discards; each computer move is made at its seat's level
		int[] moves = new int[4];
		// Stops after 3000 iterations, once every computer seat has moved three times, or when
		// g.state becomes 6.
		for (int i = 0; i < 3000 && Math.min(moves[1], Math.min(moves[2], moves[3])) < 3 && g.state != 6; i++) {
			// The human acts only when no animation is running. The last card in hand is discarded
			// so the turn passes.
			if (g.currentPlayer == 0 && g.state == 1 && !d.table().hasAnimations()) {
				d.tapStock();
				d.playUntilHumanTurn();
				d.tapCard(g.hands[0][g.hands[0].length - 1]);
				d.tapPile();
			}
			// Player and state are read before the frame, so a change during the frame can be
			// credited to that seat.
			int player = g.currentPlayer, state = g.state;
			d.frame(100);
			if (player > 0 && state == 1 && g.state != 1) {
				// Seat 2 plays at the partner's level 2; seats 1 and 3 play at the opponents'
				// level 1.
				assertEquals(player == 2 ? 2 : 1, g.difficulty);
				moves[player]++;
			}
		}
		assertTrue(moves[1] >= 3 && moves[2] >= 3 && moves[3] >= 3);
	}
}
