/*
 * Plays one whole offline game from seed 11 through TableDriver with a fixed human strategy,
 * counting draws, round ends and go-outs as it goes. It then compares those counts and the final
 * team scores with the statistics the activity keeps.
 */
package com.cyvanor.canasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a whole game's statistics land in the offline group; the game-over "no" leads to the menu. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	@Test
	public void wholeGameUpdatesOfflineStatistics() throws Exception {
		TableDriver d = new TableDriver();
		d.seed(11);
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		CanastaGame g = d.game();

		// the human draws and discards the highest card, says yes when asked, taps through round ends
		int draws = 0, rounds = 0, goneOut = 0;
		// The loop is capped at 20000 passes, so a stuck game fails at the state assertion below
		// instead of looping forever. State 10 ends the loop.
		for (int i = 0; i < 20000 && g.state != 10; i++) {
			// The human acts only on its own state-1 turn with cards at rest. After drawing, it
			// plays on to its turn and, if still in state 1, discards the last card of its hand
			// onto the pile.
			if (g.currentPlayer == 0 && g.state == 1 && !d.table().hasAnimations()) {
				d.tapStock();
				draws++;
				d.playUntilHumanTurn();
				if (g.state == 1) {
					d.tapCard(g.hands[0][g.hands[0].length - 1]);
					d.tapPile();
				}
			} else if (g.state == 8 && g.currentPlayer == 0 && d.fragment(GoOutDialogFragment.class) != null)
				d.click(GoOutDialogFragment.class, R.id.button_yes);
			else if (g.state == 6) {
				rounds++;
				// A lastDiscarder of 0 or more counts this round end as a go-out; a negative value
				// does not.
				goneOut += g.lastDiscarder >= 0 ? 1 : 0;
				d.tap(10, 10);
			} else if (g.state == 7)
				d.tap(10, 10);
			else
				d.frame(100);
		}
		assertEquals(10, g.state);

		HandStats s = d.activity.handStats[1];
		assertEquals(1, s.gamesStarted);
		assertEquals(1, s.gamesFinished);
		assertEquals(g.teamScores[0] >= g.teamScores[1] ? 1 : 0, s.gamesWon);
		assertEquals(g.teamScores[0] - g.teamScores[1], s.pointDifference);
		assertEquals(rounds, s.handsPlayed);
		assertEquals(goneOut, s.goneOut[0] + s.goneOut[1] + s.goneOut[2] + s.goneOut[3]);
		assertEquals(draws, s.cardsFromDeck[0]);
		// The human never takes the pile or melds, so those counts stay 0, while seat 1 must have
		// drawn from somewhere.
		assertEquals(0, s.pilesTaken[0] + s.cardsFromPile[0] + s.cardsMelded[0]);
		assertTrue(s.cardsFromDeck[1] + s.cardsFromPile[1] > 0);
		// These two assertions require seats 0 and 2 to add up to the first team's score, and
		// seats 1 and 3 to the second's.
		assertEquals(g.teamScores[0], s.totalPoints[0] + s.totalPoints[2]);
		assertEquals(g.teamScores[1], s.totalPoints[1] + s.totalPoints[3]);
		for (HandStats other : new HandStats[]{d.activity.handStats[0], d.activity.friendlyHandStats[1], d.activity.ratedHandStats[1]})
			assertEquals(0, other.gamesStarted + other.handsPlayed);

		// no more games: the menu, with nothing to continue
		d.click(GameOverDialog.class, R.id.button_no);
		assertTrue(d.activity.gameLoop.screen instanceof MenuLayout);
		assertFalse(d.activity.savedGame.isGameRunning());
	}
}
