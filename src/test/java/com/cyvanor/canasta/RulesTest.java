/*
 * Calls CanastaGame's rule methods directly on positions written into its fields, after a seeded
 * new game has created the game. position() makes it the human's turn on an empty table. meld()
 * validates a selection given by hand index, with -1 for the pile's top card, and checks the hint
 * toast. The tests cover the shape of a meld, taking the pile, the opening minimum, going out,
 * scoring and a save-and-load round trip through the activity's storage.
 */
package com.cyvanor.canasta;

import static com.cyvanor.canasta.TableDriver.card;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** The rules the table rests on, checked on the running game's own methods. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static final int JOKER = 104, RED_THREE = card(1, 1), RED_THREE2 = card(1, 3), BLACK_THREE = card(1, 0), BLACK_THREE2 = card(1, 2);
	TableDriver d;
	CanastaGame g;

	@Before
	public void start() throws Exception {
		d = new TableDriver();
		d.seed(7);
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		g = d.game();
	}

	/** The human's turn on an empty table: the pile holds a nine, the draw is done. */
	void position() {
		// Seat 0 acts in state 1, and tookDiscard set to true means the draw is already done, so
		// melds and discards are allowed.
		g.currentPlayer = 0;
		g.state = 1;
		g.teamScores = new int[2];
		g.melds = new int[][][]{new int[0][], new int[0][]};
		g.discardPile = new int[]{card(7, 0)};
		g.pileFrozen = false;
		g.tookDiscard = true;
	}

	/** validateMeld on hand indices, and the hint it shows. */
	boolean meld(String hint, int... cards) {
		// Idling before and after the call makes the toast read afterwards the one posted by this
		// validation.
		ShadowLooper.idleMainLooper();
		boolean valid = g.validateMeld(cards, -1);
		ShadowLooper.idleMainLooper();
		if (hint != null)
			assertEquals(hint, TableDriver.toast());
		return valid;
	}

	String text(int id) {
		return d.activity.getString(id);
	}

	@Test
	public void meldsNeedThreeCardsOneRankAndFewWilds() {
		position();
		// 0-2 fives, 3-5 deuces, 6 joker, 7-8 black threes, 9-10 nines, 11-13 kings
		g.hands[0] = new int[]{card(3, 0), card(3, 1), card(3, 2), card(0, 0), card(0, 1), card(0, 2), JOKER, BLACK_THREE, BLACK_THREE2,
				card(7, 1), card(7, 2), card(11, 0), card(11, 1), card(11, 2)};
		// Three fives pass, and so do two fives with a deuce.
		assertTrue(meld(null, 0, 1, 2));
		assertTrue(meld(null, 0, 1, 3));
		// These fail: two cards; one five with two deuces; three fives with four wilds; a five
		// with two nines; two black threes.
		assertFalse(meld(text(R.string.HintNeed3cardsToMeld), 0, 1));
		assertFalse(meld(text(R.string.HintTooManyWilds), 0, 3, 4));
		assertFalse(meld(text(R.string.Hint4Wilds), 0, 1, 2, 3, 4, 5, 6));
		assertFalse(meld(null, 0, 9, 10));
		assertFalse(meld(text(R.string.HintCantMeld3s), 7, 8));
		// one card joins a meld of its rank; wild cards alone make a meld only with the jokers-canasta rule
		g.melds[0] = new int[][]{{card(7, 3), card(7, 4), card(7, 5)}};
		// A single nine joins the meld of nines.
		assertTrue(meld(null, 9));
		g.wildsAllowed = false;
		// Two deuces and a joker, all wild, pass only while wildsAllowed is set.
		assertFalse(meld(null, 3, 4, 6));
		g.wildsAllowed = true;
		assertTrue(meld(null, 3, 4, 6));
		// threes go out with no wild card
		g.hands[0] = new int[]{BLACK_THREE, BLACK_THREE2, card(1, 4), card(0, 0)};
		g.melds[0] = new int[][]{{card(11, 0), card(11, 1), card(11, 2), card(11, 3), card(11, 4), card(11, 5), card(11, 6)}};
		// With a canasta on the table, three threes that empty the hand down to a discard pass;
		// two threes with a deuce do not.
		assertTrue(meld(null, 0, 1, 2));
		assertFalse(meld(null, 0, 1, 3));
	}

	@Test
	public void frozenPileFirstMeldAndBlackThrees() {
		position();
		// The player has not drawn yet, so taking the pile is still possible.
		g.tookDiscard = false;
		g.hands[0] = new int[]{card(7, 1), card(7, 2), card(0, 0), card(9, 0)};
		// the top card: a black three or a wild card stops the pile, one turn takes it once
		for (int top : new int[]{BLACK_THREE, card(0, 3), JOKER}) {
			g.discardPile = new int[]{card(5, 0), top};
			// Each of these top cards blocks the pile.
			assertFalse(g.canTakeDiscard());
		}
		g.discardPile = new int[]{card(5, 0), card(7, 0)};
		assertTrue(g.canTakeDiscard());
		// frozen for a team with no meld (red threes do not count): two naturals needed
		assertTrue(g.canTakePile(0));
		// The pile's nine with a nine and a deuce fails, while the pile's nine with two nines
		// passes.
		assertFalse(meld(text(R.string.HintPileFrozenForYourTeam), -1, 0, 2));
		assertTrue(meld(null, -1, 0, 1));
		g.melds[0] = new int[][]{{RED_THREE}};
		assertTrue(g.canTakePile(0));
		g.melds[0] = new int[][]{{RED_THREE}, {card(9, 1), card(9, 2), card(9, 3)}};
		// A meld of card(9,…) unfreezes the pile for team 0, and a nine with a deuce may then take
		// it.
		assertFalse(g.canTakePile(0));
		assertTrue(meld(null, -1, 0, 2));
		// a wild card in the pile freezes it for everybody, and so does the rule
		g.discardPile = new int[]{card(0, 4), card(7, 0)};
		// A deuce under the top freezes the pile despite the team's meld, and the same mixed take
		// is refused.
		assertTrue(g.canTakePile(0));
		assertFalse(meld(text(R.string.HintPileFrozen), -1, 0, 2));
		g.discardPile = new int[]{card(5, 0), card(7, 0)};
		g.config.pileAlwaysFrozen = true;
		assertTrue(g.canTakePile(0));
		// the first meld's minimum follows the team's score and the final score
		int[][] minimum = {{-10, 15}, {0, 50}, {1495, 50}, {1500, 90}, {2995, 90}, {3000, 120}};
		for (int[] m : minimum) {
			g.teamScores[1] = m[0];
			assertEquals(m[1], g.minMeldPoints(1));
		}
		// With scoreGoal at 2000 the steps move to 3000 and 6000.
		g.scoreGoal = 2000;
		int[][] otherGoal = {{2995, 50}, {3000, 90}, {5995, 90}, {6000, 120}};
		for (int[] m : otherGoal) {
			g.teamScores[1] = m[0];
			assertEquals(m[1], g.minMeldPoints(1));
		}
	}

	@Test
	public void goingOutNeedsTheCanastas() {
		position();
		int[] kings = {card(11, 0), card(11, 1), card(11, 2), card(11, 3), card(11, 4), card(11, 5), card(11, 6)};
		g.melds[0] = new int[][]{{card(9, 0), card(9, 1), card(9, 2), card(9, 3), card(9, 4), card(9, 5)}, kings.clone()};
		// Team 0 has six cards of one rank and a canasta of kings, and going out requires two
		// canastas.
		g.goOutCanastas = 2;
		// the last cards: onto the canasta, or making the second one
		g.hands[0] = new int[]{card(11, 7), card(0, 0)};
		// A king and a deuce would empty the hand with only one canasta, so they are refused. Two
		// more cards on the six-card meld make the second canasta and are allowed.
		assertFalse(meld(text(R.string.HintCantGoOut2canastas), 0, 1));
		g.hands[0] = new int[]{card(9, 6), card(9, 7)};
		assertTrue(meld(null, 0, 1));
		// taking a one-card pile onto the canasta with the last card is going out too
		g.tookDiscard = false;
		g.discardPile = new int[]{card(11, 7)};
		g.hands[0] = new int[]{card(0, 0)};
		// Taking the single king from the pile with the deuce would also empty the hand.
		assertFalse(meld(text(R.string.HintCantGoOut2canastas), -1, 0));
		// the last card is not discarded without the canastas
		g.tookDiscard = true;
		g.melds[0] = new int[][]{kings};
		g.hands[0] = new int[]{card(5, 0)};
		// With only the kings' canasta, discarding the last card is refused and the hand keeps its
		// one card. With one canasta required, the hand empties and the state becomes 2.
		g.discardCard(0, true);
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.HintCantGoOut2canastas), TableDriver.toast());
		assertEquals(1, g.hands[0].length);
		g.goOutCanastas = 1;
		g.discardCard(0, true);
		assertEquals(0, g.hands[0].length);
		assertEquals(2, g.state);
	}

	@Test
	public void canastaBonusesRedThreesAndHandPenalties() {
		position();
		g.wildsAllowed = true;
		int[] natural = {card(11, 0), card(11, 1), card(11, 2), card(11, 3), card(11, 4), card(11, 5), card(11, 6)};
		int[] mixed = {card(0, 0), card(10, 0), card(10, 1), card(10, 2), card(10, 3), card(10, 4), card(10, 5)};
		int[] wild = {card(0, 1), card(0, 2), card(0, 3), card(0, 4), JOKER, JOKER + 1, JOKER + 2};
		g.melds[0] = new int[][]{{RED_THREE, RED_THREE2, card(1, 5), card(1, 7)}, mixed, natural, wild};
		// One natural canasta counts 500 and one mixed canasta 300; the wild canasta counts 1000.
		assertEquals(500, g.canastaBonus(0, false));
		assertEquals(300, g.canastaBonus(0, true));
		assertEquals(1000, g.wildCanastaBonus(0));
		// Mixed: deuce 20 + six queens 60 + 300 = 380. Kings: 70 + 500 = 570. Wild: four deuces 80
		// + three jokers 150 + 1000 = 1230.
		assertEquals(380 + 570 + 1230, g.meldPointsFor(0));
		// Four red threes count 800, twice their plain 400.
		assertEquals(800, g.pileBonusFor(0));
		// hands: joker 50, ace and deuce 20, eight to king 10, black three and four to seven 5
		g.hands[0] = new int[]{JOKER + 3, card(12, 0), card(0, 5), card(6, 0), card(11, 7), BLACK_THREE, card(2, 0), card(5, 0)};
		// 50 + 20 + 20 + 10 + 10 + 5 + 5 + 5 = 125.
		assertEquals(-125, g.handPenalty(0));
		g.hands[2] = new int[]{card(12, 1)};
		g.lastDiscarder = 2;
		// Seat 2 discarded last, so team 0 gets 100 and team 1 nothing; with doubleBonus set it
		// becomes 200.
		assertEquals(100, g.dealerBonus(0));
		assertEquals(0, g.dealerBonus(1));
		// Pile bonus, meld points and the 100, less both of the team's hands: 800 + 2180 + 100 -
		// 125 - 20 = 2735.
		assertEquals(800 + 2180 + 100 - 125 - 20, g.scoreOfPlayer(0));
		g.doubleBonus = true;
		assertEquals(200, g.dealerBonus(0));
		// red threes count against a team with no other meld
		g.melds[1] = new int[][]{{RED_THREE, RED_THREE2}};
		// Two red threes with no other meld count -200.
		assertEquals(-200, g.pileBonusFor(1));

		// a canasta is counted when a play completes it, not when cards join it afterwards
		g.jokerCanastas = g.naturalCanastas = 0;
		// The wild meld already had seven cards, so one more deuce adds no canasta.
		g.addCardsToMeld(new int[]{card(0, 6)}, 3);
		assertEquals(0, g.jokerCanastas);
		g.melds[0][2] = new int[]{card(11, 0), card(11, 1), card(11, 2), card(11, 3), card(11, 4), card(11, 5)};
		g.addCardsToMeld(new int[]{card(11, 6)}, 2);
		g.addCardsToMeld(new int[]{card(11, 7)}, 2);
		// The seventh king completes a canasta and is counted; the eighth adds nothing.
		assertEquals(1, g.naturalCanastas);
	}

	@Test
	public void savedGameReadsBackTheSame() {
		d.playUntilHumanTurn();
		d.tapStock();
		d.playUntilHumanTurn();
		g.wildsAllowed = true;
		g.jokerCanastas = 1;
		g.scoreGoal = 3000;
		g.teamScores = new int[]{120, -40};
		int state = g.state, player = g.currentPlayer, dealer = g.dealer, meldPoints = g.turnStartMeldPoints;
		// The outer clones keep the references from before the reload, and assertArrayEquals
		// compares the contents.
		int[][] hands = g.hands.clone();
		int[][][] melds = g.melds.clone();
		int[] stock = g.stock, pile = g.discardPile;
		byte[] undo = g.savedState;
		d.activity.storage.save();
		// Starting a new game overwrites the fields, so load must restore every one of them.
		g.startOfflineGame();
		d.activity.storage.load();
		assertEquals(state, g.state);
		assertEquals(player, g.currentPlayer);
		assertEquals(dealer, g.dealer);
		assertEquals(meldPoints, g.turnStartMeldPoints);
		assertEquals(3000, g.scoreGoal);
		assertEquals(1, g.jokerCanastas);
		assertTrue(g.tookDiscard && g.wildsAllowed);
		assertArrayEquals(hands, g.hands);
		assertArrayEquals(melds, g.melds);
		assertArrayEquals(stock, g.stock);
		assertArrayEquals(pile, g.discardPile);
		assertArrayEquals(new int[]{120, -40}, g.teamScores);
		// The undo bytes survive the round trip as well.
		assertArrayEquals(undo, g.savedState);
	}
}
