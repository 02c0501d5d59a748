/*
 * Starts new games from the menu by taps and checks the seats and the deal. The first test picks
 * the double-card type on a first launch, then starts a two-player game over the running one after
 * a confirmation. checkDeal plays each deal to its first turn and checks that all 108 cards are
 * present once and laid out by the rules.
 */
package com.cyvanor.canasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.utils.OkDialogFragment;
import com.cyvanor.canasta.utils.YesNoDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Job 1: New Game from the main menu, the seats and the deal. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
	@Test
	public void newGameFromTheMenuSeatsAndDeals() throws Exception {
		SettingsFragment.isSettingsVisible = false; // a first launch: a new process
		TableDriver d = new TableDriver();
		d.seed(1);
		d.click(OkDialogFragment.class, R.id.button_ok);

		// first launch: the game type is asked first
		d.tapMenu(1);
		// Double sets two cards drawn per turn, and the default rules seat four players.
		d.click(GameTypeDialogFragment.class, R.id.button_double);
		assertEquals(2, GameStorage.rules.cardsDrawn);
		assertTrue(d.activity.gameLoop.screen instanceof GameTableView);
		assertEquals(4, d.game().seatCount);
		checkDeal(d);

		// with a game in play the menu asks before starting another, here with two players
		d.activity.onBackPressed();
		// The frames let the back press take effect before the menu is tapped.
		d.frame(20);
		// The player count is set in the stored rules before the new game reads it.
		GameStorage.rules.playerCount = 2;
		d.tapMenu(1);
		assertNotNull(d.fragment(YesNoDialogFragment.class));
		d.click(YesNoDialogFragment.class, R.id.button_yes);
		assertTrue(d.activity.gameLoop.screen instanceof GameTableView);
		assertEquals(2, d.game().seatCount);
		// The two-player game is counted in handStats[0].
		assertEquals(1, d.activity.handStats[0].gamesStarted);
		checkDeal(d);
	}

	@Test
	public void singleCardButtonDrawsOneCard() throws Exception {
		SettingsFragment.isSettingsVisible = false;
		TableDriver d = new TableDriver();
		d.click(OkDialogFragment.class, R.id.button_ok);
		GameStorage.rules.cardsDrawn = 2; // a double-card game chosen before
		d.tapMenu(1);
		// Single replaces the earlier value of 2.
		d.click(GameTypeDialogFragment.class, R.id.button_single);
		assertEquals(1, GameStorage.rules.cardsDrawn);
		assertEquals(1, d.game().cardsDrawnPerTurn());
	}

	/** Plays the deal to the first turn and checks what lies on the table. */
	static void checkDeal(TableDriver d) {
		CanastaGame g = d.game();
		// Playing to state 1 finishes the deal, including laying down red threes and turning up
		// further cards.
		d.playUntilState(1);
		assertTrue(g.dealer >= 0 && g.dealer < g.seatCount);
		// The dealer's seat plays first.
		assertEquals(g.dealer, g.currentPlayer);
		Set<Integer> cards = new HashSet<>();
		for (int p = 0; p < g.seatCount; p++) {
			assertEquals(g.config.cardsDealt, g.hands[p].length);
			for (int c : g.hands[p]) {
				assertFalse(CanastaGame.isRedThree(c));
				cards.add(c);
			}
		}
		for (int team = 0; team < 2; team++)
			for (int m = 0; m < g.melds[team].length; m++)
				for (int c : g.melds[team][m]) {
					// Red threes lie only in each team's first meld, and that meld holds nothing
					// else.
					assertTrue(m == 0 && CanastaGame.isRedThree(c));
					cards.add(c);
				}
		// the upcard is turned again while it is wild or a three
		int top = g.discardPile[g.discardPile.length - 1];
		assertFalse(CanastaGame.isWildCard(top) || CanastaGame.rankOf(top) == 1);
		for (int i = 0; i < g.discardPile.length - 1; i++)
			assertTrue(CanastaGame.isWildCard(g.discardPile[i]) || CanastaGame.rankOf(g.discardPile[i]) == 1);
		for (int c : g.discardPile)
			cards.add(c);
		for (int c : g.stock)
			cards.add(c);
		// Totals the cards in the stock, the pile, the hands and the two red-three melds. Since
		// the set of distinct cards also has 108 entries, every card is present exactly once.
		int count = g.stock.length + g.discardPile.length + g.seatCount * g.config.cardsDealt + (g.melds[0].length > 0 ? g.melds[0][0].length : 0) + (g.melds[1].length > 0 ? g.melds[1][0].length : 0);
		assertEquals(108, count);
		assertEquals(108, cards.size());
	}
}
