/*
 * Plays a round to going out by taps on a forced position, then checks the round's score, the
 * panel text, the score bars, the next deal and the end of the game. goOut is used twice. The
 * second round repeats the first round's 1220 and 75 and takes team 0 past the final score of
 * 2000.
 */
package com.cyvanor.canasta;

import static com.cyvanor.canasta.TableDriver.card;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: going out, the round's score, the next deal and the game's end. */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
	static final int SEVEN = card(5, 0);

	/**
	 * Team 0: red threes (200), a natural canasta of kings (500 + 70), a mixed canasta of queens
	 * (300 + 90); the human goes out (100) by taking the pile's jack with two jacks (30) and
	 * discarding the last card; the partner keeps an ace and a joker (-70). Team 1: a red three
	 * (100), three fives (15), and 20 in each hand.
	 */
	static void goOut(TableDriver d) {
		int[] kings = new int[7];
		for (int i = 0; i < 7; i++)
			kings[i] = card(11, i);
		// The pile's top is a jack. The last three arguments are the hands of seats 1, 2 and 3,
		// with 20 points each for seats 1 and 3.
		d.setPosition(new int[]{card(9, 3)},
				new int[][]{{card(1, 1), card(1, 3)}, {card(0, 2), card(0, 3), card(10, 0), card(10, 1), card(10, 2), card(10, 3), card(10, 4)}, kings},
				new int[][]{{card(1, 5)}, {card(3, 0), card(3, 1), card(3, 2)}},
				new int[]{card(9, 0), card(9, 1), SEVEN}, new int[]{card(2, 0), card(2, 1), card(6, 0)}, new int[]{card(12, 1), 104}, new int[]{card(7, 0), card(7, 1)});
		d.tapPile();
		d.tapCard(card(9, 0));
		d.tapCard(card(9, 1));
		d.tapMeldRow();
		// The jacks are melded after the pile is taken, and the turn then waits for the discard.
		d.playUntilHumanTurn();
		d.tapCard(SEVEN);
		d.tapPile();
		// Discarding the seven empties the hand, and state 6 shows the round's panel.
		d.playUntilState(6);
	}

	@Test
	public void roundScoreNextDealAndGameEnd() throws Exception {
		TableDriver d = new TableDriver();
		d.seed(2);
		GameStorage.rules.finalScore = 2000;
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		CanastaGame g = d.game();
		goOut(d);
		assertEquals(0, g.lastDiscarder);
		// Team 0: 200 + 570 + 390 + 30 + 100 - 70 = 1220. Team 1: 100 + 15 - 40 = 75.
		assertEquals(1220, g.scoreOfPlayer(0));
		assertEquals(75, g.scoreOfPlayer(1));
		// the round statistics panel: a row per kind of points, team 0 and team 1
		String panel = d.drawnText();
		assertTrue(panel.contains(" Tap to continue ")); // the hint reads right with the empty offline label
		// Melds 190 is the kings' 70, the queens with two deuces at 90 and the jacks' 30; the -40
		// is two hands of 20.
		int[][] rows = {{R.string.NaturalCanastas, 500, 0}, {R.string.MixedCanastas, 300, 0}, {R.string.Melds, 190, 15}, {R.string.RedThrees, 200, 100},
				{R.string.OnHands, -70, -40}, {R.string.GoingOut, 100, 0}, {R.string.Total, 1220, 75}};
		for (int[] row : rows)
			assertTrue(panel.contains(d.activity.getString(row[0]) + " " + row[1] + " " + row[2] + " "));

		// a tap scores the round and shows the score bars; the next tap deals again
		d.tap(10, 10);
		// State 7 shows the scores after they have been added.
		assertEquals(7, g.state);
		assertArrayEquals(new int[]{1220, 75}, g.teamScores);
		assertTrue(d.drawnText().contains("+1220"));
		d.tap(10, 10);
		// The deal passes to seat 1, and the scores carry over.
		assertEquals(1, g.dealer);
		assertEquals(11, g.hands[0].length);
		assertArrayEquals(new int[]{1220, 75}, g.teamScores);

		// the second round passes the final score of 2000: the game is over
		d.playUntilHumanTurn();
		goOut(d);
		d.tap(10, 10);
		d.tap(10, 10);
		// 2440 passes 2000, so the game reaches state 10 and the game-over dialog.
		assertEquals(10, g.state);
		assertArrayEquals(new int[]{2440, 150}, g.teamScores);
		TextView text = d.fragment(GameOverDialog.class).getView().findViewById(R.id.text);
		assertEquals(d.activity.getString(R.string.YouWin) + "\n" + d.activity.getString(R.string.PlayAgain), text.getText().toString());
		d.click(GameOverDialog.class, R.id.button_yes);
		// Playing again clears the scores and counts a second game started in handStats[1].
		assertTrue(g.state == 4 || g.state == 5);
		assertArrayEquals(new int[]{0, 0}, g.teamScores);
		assertEquals(2, d.activity.handStats[1].gamesStarted);
	}
}
