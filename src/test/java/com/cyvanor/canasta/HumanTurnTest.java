/*
 * Plays human turns on the table through simulated taps with TableDriver and reads the results
 * from the CanastaGame fields and from the toasts. Each test seeds the driver, starts a new game
 * and forces a position with setPosition, so the cards named by the constants lie where the taps
 * expect them. The first test walks through a refused pile take, an opening meld, adding to a
 * meld, undo, drawing and discarding. The second covers a blocked pile and the partner's question
 * before going out.
 */
package com.cyvanor.canasta;

import static com.cyvanor.canasta.TableDriver.card;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.common.ScreenCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the human turn on the table, by touch. */
@RunWith(RobolectricTestRunner.class)
public class HumanTurnTest {
	static final int DEUCE = card(0, 0), DEUCE2 = card(0, 1), BLACK_THREE = card(1, 0), SIX = card(4, 0);
	static final int KING = card(11, 0), KING2 = card(11, 2), ACE = card(12, 0), ACE2 = card(12, 2), ACE3 = card(12, 3), TEN = card(8, 0);

	@Test
	public void pileMeldAddUndoDrawDiscardAndHintsByTouch() throws Exception {
		TableDriver d = new TableDriver();
		d.seed(5);
		GameStorage.rules.cardsDrawn = 2;
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		CanastaGame g = d.game();
		// The pile's top is card(11,1), a king, with card(7,1) under it, and seat 0 holds the
		// eleven cards listed.
		d.setPosition(new int[]{card(7, 1), card(11, 1)}, new int[0][], new int[0][],
				new int[]{DEUCE, DEUCE2, BLACK_THREE, SIX, TEN, KING, KING2, ACE, ACE2, ACE3, card(9, 1)});

		// the pile is frozen for a team with no meld: the top card needs two naturals
		d.tapPile();
		d.tapCard(DEUCE);
		d.tapCard(KING);
		// The -1 stands for the pile's top card; the other entries are positions in the hand as
		// the game stores it.
		assertArrayEquals(new int[]{-1, 0, 6}, d.table().selectedCards);
		d.tapMeldRow();
		assertEquals(d.activity.getString(R.string.HintPileFrozenForYourTeam), TableDriver.toast());
		// The refused meld leaves the table unchanged.
		assertEquals(0, g.melds[0].length);

		// melding the top card with two kings: 30 points, below the first meld's 50
		d.tapPile();
		d.tapCard(KING);
		d.tapCard(KING2);
		d.tapMeldRow();
		d.playUntilHumanTurn();
		assertArrayEquals(new int[]{card(11, 1), KING, KING2}, g.melds[0][0]);
		// The kings were melded, but the pile stays frozen and untaken: only its top king left it.
		assertTrue(g.pileFrozen);
		assertArrayEquals(new int[]{card(7, 1)}, g.discardPile);
		assertTrue(d.drawnText().contains(String.format(d.activity.getString(R.string.HintNeedMorePoints), 50)));
		d.tapCard(SIX);
		d.tapPile();
		// Discarding is refused while the opening meld is short. The state stays 1, and SIX is
		// tapped again to unselect it.
		assertEquals(String.format(d.activity.getString(R.string.HintInitialMeld), 50), TableDriver.toast());
		assertEquals(1, g.state);
		d.tapCard(SIX);

		// three aces reach 90 points: the rest of the pile comes into the hand
		d.tapCard(ACE);
		d.tapCard(ACE2);
		d.tapCard(ACE3);
		d.tapMeldRow();
		d.playUntilHumanTurn();
		// The pile's king with two kings makes 30 and the three aces make 60, so together they
		// reach 90, above the minimum of 50, and the pile is taken.
		assertEquals(2, g.melds[0].length);
		assertEquals(0, g.discardPile.length);
		// The hand had 11 cards; less two kings and three aces that leaves 6, and card(7,1) from
		// the pile makes 7.
		assertEquals(7, g.hands[0].length);
		assertTrue(contains(g.hands[0], card(7, 1)));

		// one natural with two wilds is too many wilds; one wild joins the kings
		d.tapCard(TEN);
		d.tapCard(DEUCE);
		d.tapCard(DEUCE2);
		d.tapMeldRow();
		assertEquals(d.activity.getString(R.string.HintTooManyWilds), TableDriver.toast());
		d.tapCard(DEUCE);
		// Tapping meld 0 adds the selected deuce to the king meld.
		d.tapMeld(0);
		d.playUntilHumanTurn();
		assertArrayEquals(new int[]{DEUCE, card(11, 1), KING, KING2}, g.melds[0][0]);

		// undo takes the whole turn back
		d.tapRoundButton(d.table().getUndoX(), d.table().getUndoY());
		d.playUntilHumanTurn();
		assertEquals(0, g.melds[0].length);
		assertArrayEquals(new int[]{card(7, 1), card(11, 1)}, g.discardPile);
		// Undo restores the forced position: the pile holds both cards again and the hand all 11.
		assertEquals(11, g.hands[0].length);

		// two cards from the stock, then one discard ends the turn
		d.tapCard(SIX);
		// Before the draw, tapping a card only prompts the player to draw.
		assertEquals(d.activity.getString(R.string.HintTakeFromDeckOrPile), TableDriver.toast());
		int stock = g.stock.length;
		d.tapStock();
		d.playUntilHumanTurn();
		// With cardsDrawn at 2, the hand grows from 11 to 13 and the stock loses two cards.
		assertEquals(13, g.hands[0].length);
		assertEquals(stock - 2, g.stock.length);
		d.tapStock();
		assertEquals(d.activity.getString(R.string.HintAlreadyStartedDeck), TableDriver.toast());
		d.tapCard(SIX);
		d.tapCard(DEUCE);
		d.tapPile();
		// Two selected cards cannot be discarded together.
		assertEquals(d.activity.getString(R.string.HintDiscardOneCard), TableDriver.toast());
		d.tapCard(DEUCE);
		d.tapPile();
		assertEquals(SIX, g.discardPile[g.discardPile.length - 1]);
		// Discarding SIX takes the 13 cards down to 12, and the turn passes to seat 1.
		assertEquals(12, g.hands[0].length);
		d.playUntilState(1);
		assertEquals(1, g.currentPlayer);
	}

	@Test
	public void blackThreeStopsThePileAndPartnerAsksMayIGoOut() throws Exception {
		TableDriver d = new TableDriver();
		d.seed(6);
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		d.playUntilHumanTurn();
		CanastaGame g = d.game();
		// Seven kings give team 0 a canasta.
		int[] kings = new int[7];
		for (int i = 0; i < 7; i++)
			kings[i] = card(11, i);
		// The pile's top is card(1,2), a black three, and the sixth argument is seat 2's hand.
		d.setPosition(new int[]{card(5, 0), card(1, 2)}, new int[][]{kings, {card(10, 0), card(10, 1), card(10, 2)}}, new int[0][],
				new int[]{card(4, 1), card(5, 2), card(6, 3)}, null, new int[]{card(9, 0), card(9, 1), card(9, 2)});
		// a black three on the pile stops it
		d.tapPile();
		assertEquals(0, d.table().selectedCards.length);
		assertEquals(d.activity.getString(R.string.HintCantTakePile), TableDriver.toast());
		// The loop runs twice. On "no" the partner keeps its cards and play comes back to the
		// human; on "yes" the partner goes out.
		for (String answer : new String[]{"no", "yes"}) {
			d.tapStock();
			d.playUntilHumanTurn();
			d.tapCard(g.hands[0][g.hands[0].length - 1]);
			d.tapPile();
			// The question is shown in state 8 with seat 0 to act, and frame(100) gives the dialog
			// time to appear.
			d.playUntilState(8);
			assertEquals(0, g.currentPlayer);
			d.frame(100);
			assertNotNull(d.fragment(GoOutDialogFragment.class));
			d.click(GoOutDialogFragment.class, answer.equals("yes") ? R.id.button_yes : R.id.button_no);
			if (answer.equals("no")) {
				d.playUntilHumanTurn();
				assertTrue(g.hands[2].length > 0);
			}
		}
		d.playUntilState(6);
		// Seat 2 made the last discard and is left with an empty hand.
		assertEquals(2, g.lastDiscarder);
		assertEquals(0, g.hands[2].length);
	}

	/**
	 * A linear search for one card value; it returns false for an empty array.
	 */
	static boolean contains(int[] cards, int card) {
		for (int c : cards)
			if (c == card)
				return true;
		return false;
	}
}
