/*
 * Plays whole online games between Alice's and Bob's apps and checks that both clients keep the
 * same table. It covers the deal from each seat, turns, asking to go out, stray or repeated
 * packets, undo, rounds scored to the end of a friendly game, and the rating change at the end of
 * a rated one. Each test starts the table through TableTestCase, lets inTurn and other pick the
 * mover and the watcher, and calls the game's own move methods, as a tap would. until() then runs
 * both loops until the watcher has caught up. With computer set, until() plays every turn, so long
 * games run without scripting single moves.
 */
package com.cyvanor.canasta.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.CanastaGame;
import com.cyvanor.canasta.GameOverDialog;
import com.cyvanor.canasta.GoOutDialogFragment;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.MainMenuScreen;
import com.cyvanor.canasta.session.PacketWriter;

import org.junit.Test;

import java.util.Arrays;

/** A table started from the online menu plays: the deal, turns, going out, rounds and the game's end, and the error paths they rest on. */
public class TableTest extends TableTestCase {
	/**
	 * Each client keeps itself at seat 0, so the seat arrays and the hands are mirrored between
	 * Alice and Bob.
	 */
	@Test
	public void eachUserSeesTheDealFromItsOwnSeat() {
		startTable(2, 5000);
		assertArrayEquals(new int[]{alice.serverConnection.getMyId(), bob.serverConnection.getMyId()}, alice.serverConnection.seats);
		assertArrayEquals(new int[]{bob.serverConnection.getMyId(), alice.serverConnection.getMyId()}, bob.serverConnection.seats);
		for (MainActivity app : new MainActivity[]{alice, bob}) {
			CanastaGame own = app.game, others = other(app).game;
			assertTrue(known(own.hands[0]));
			assertFalse(known(own.hands[1]));
			// With two players, the other side's hand 0 is this side's hand 1: the same length,
			// hidden here.
			assertEquals(others.hands[0].length, own.hands[1].length);
			assertEquals(Arrays.deepToString(others.melds[0]), Arrays.deepToString(own.melds[1])); // red threes laid out alike
			assertEquals(Arrays.toString(others.discardPile), Arrays.toString(own.discardPile));
			assertEquals(others.stock.length, own.stock.length);
		}
		// One side sees itself in turn at 0 and the other sees it at 1, so the two values differ.
		assertNotEquals(alice.game.currentPlayer, bob.game.currentPlayer);
		// Alice's 15 dealt cards fill slots 0 to 14 and Bob's fill 15 to 29. Thirty distinct
		// values means no card was dealt to both.
		int[] both = Arrays.copyOf(alice.game.hands[0], 30);
		System.arraycopy(bob.game.hands[0], 0, both, 15, 15);
		assertEquals(30, Arrays.stream(both).distinct().count());
	}

	@Test
	public void aTurnIsSeenByTheOther() {
		startTable(2, 5000);
		MainActivity mover = inTurn(), watcher = other(mover);
		mover.game.takeFromStock(true); // a tap on the stock
		assertTrue(known(mover.game.hands[0]));
		// The first card of the mover's hand is the one discarded, so the watcher's top pile card
		// must match it.
		int card = mover.game.hands[0][0];
		mover.game.discardCard(0, true); // a tap on the pile with the card selected
		until(() -> atRest(watcher) && watcher.game.currentPlayer == 0);
		assertEquals(card, watcher.game.discardPile[watcher.game.discardPile.length - 1]);
		// After drawing and discarding, the mover's hand size is what the watcher shows for seat
		// 1.
		assertEquals(mover.game.hands[0].length, watcher.game.hands[1].length);
		assertEquals(mover.game.stock.length, watcher.game.stock.length);
		assertTrue(known(new int[]{watcher.game.stock[watcher.game.stock.length - 1]})); // the watcher's own draw is shown
	}

	/**
	 * Four players: asker and partner sit opposite each other, since start() chooses Bob as
	 * Alice's partner.
	 */
	@Test
	public void goingOutIsAskedOfThePartner() {
		startTable(4, 5000);
		MainActivity asker = inTurn(), partner = other(asker);
		asker.game.askGoOut(); // the "may I go out?" chat template
		use(partner);
		// State 8 with the partner at seat 0 is the same condition until() answers for the
		// computer.
		until(() -> partner.game.state == 8 && partner.game.currentPlayer == 0 && find(GoOutDialogFragment.class) != null);
		click(screen(GoOutDialogFragment.class), R.id.button_yes);
		until(() -> atRest(asker) && asker.game.currentPlayer == 0);
		// The partner's yes comes back to the asker as turnAnswer 1.
		assertEquals(1, asker.game.turnAnswer);
		// The turn is still the asker's, who is seat 2 from the opposite partner's side.
		assertEquals(2, partner.game.currentPlayer);
	}

	/** A turn out of turn is refused; a client that gets a packet for another step is given the table as it stands. */
	@Test
	public void packetsForAnotherStep() {
		startTable(2, 5000);
		MainActivity mover = inTurn(), watcher = other(mover);
		// A hand-built game packet, sent by the watcher while it is not the watcher's turn.
		PacketWriter draw = new PacketWriter();
		draw.writeByte(10);
		draw.writeByte(0);
		draw.writeByte(0);
		draw.writeShort(60);
		draw.writeByte(1);
		draw.writeIntArray(new int[]{-1});
		watcher.serverConnection.sendGameData(draw);
		until(() -> atRest(mover) && atRest(watcher));
		// After the refusal both sides still agree on the watcher's hand size and on the stock.
		assertEquals(watcher.game.hands[0].length, mover.game.hands[1].length);
		assertEquals(watcher.game.stock.length, mover.game.stock.length);

		mover.game.takeFromStock(true);
		idle();
		// The copy is added while holding the list's own lock.
		synchronized (watcher.serverConnection.pendingGameMessages) {
			// The copied message is the draw's message, which reaches the watcher a second time.
			// The checks below show that it is applied only once.
			watcher.serverConnection.pendingGameMessages.add(watcher.serverConnection.pendingGameMessages.get(0)); // delivered twice
		}
		int card = mover.game.hands[0][0];
		mover.game.discardCard(0, true);
		until(() -> atRest(watcher) && watcher.game.currentPlayer == 0);
		assertEquals(card, watcher.game.discardPile[watcher.game.discardPile.length - 1]);
		assertEquals(mover.game.hands[0].length, watcher.game.hands[1].length);
	}

	@Test
	public void anUndoTakesTheMeldsBack() throws Exception {
		// Seed 1 replaces the seed 7 set in @Before.
		deck(1); // the first player melds at once
		startTable(2, 5000);
		MainActivity mover = inTurn(), watcher = other(mover);
		// The watcher's seat 1 holds the mover's melds, recorded before anything is laid down.
		String melds = Arrays.deepToString(watcher.game.melds[1]);
		mover.game.takeFromStock(true);
		until(() -> atRest(mover) && atRest(watcher));
		// The hand size after the draw is what the undo must bring back.
		int cards = mover.game.hands[0].length;
		// runComputerTurn plays the human's turn for it, laying down the computer's melds.
		mover.game.runComputerTurn(); // the computer's melds
		assertNotEquals(melds, Arrays.deepToString(mover.game.melds[0]));
		until(() -> atRest(watcher) && Arrays.deepToString(watcher.game.melds[1]).equals(Arrays.deepToString(mover.game.melds[0])));
		assertEquals(mover.game.hands[0].length, watcher.game.hands[1].length);
		mover.game.restorePreviousState(true); // the undo button
		until(() -> atRest(watcher) && Arrays.deepToString(watcher.game.melds[1]).equals(melds));
		// After the undo, the watcher's view of the mover's hand is back at the size it had after
		// the draw.
		assertEquals(cards, watcher.game.hands[1].length);
		assertEquals(Arrays.toString(mover.game.discardPile), Arrays.toString(watcher.game.discardPile));
	}

	/** Friendly: each round's scores agree on both sides and the next deal carries them; the end offers a rematch. */
	@Test
	public void roundsAreScoredAlikeToTheGameEnd() {
		// A final score of 2000 at four seats, so the game ends after a few rounds played by
		// until().
		startTable(4, 2000);
		// From here on until() plays every turn and answers every go-out question.
		computer = true;
		until(() -> alice.game.state == 6 && bob.game.state == 6);
		tap(alice); // the round's results
		tap(bob);
		int[] seen = alice.game.teamScores.clone();
		assertArrayEquals(seen, bob.game.teamScores);
		// The first round scores something for team 0 but does not end the game.
		assertTrue(seen[0] > 0 && seen[0] < 2000);
		tap(alice);
		tap(bob);
		until(() -> alice.game.state == 1 && bob.game.state == 1);
		// The new deal keeps the totals the server sent, not fresh zeros.
		assertArrayEquals(seen, alice.game.teamScores); // the server's totals
		until(() -> alice.game.state == 6 && bob.game.state == 6);
		// Two taps each move past the last round's results to the game-over state 10.
		for (int i = 0; i < 2; i++) {
			tap(alice);
			tap(bob);
		}
		assertEquals(10, alice.game.state);
		assertArrayEquals(alice.game.teamScores, bob.game.teamScores);
		assertTrue(alice.game.teamScores[0] >= 2000);
		assertEquals("0", alice.game.formatScore(0)); // the result: friendly games change no rating
		assertEquals(1, alice.friendlyHandStats[1].gamesFinished); // the friendly games' statistics
		assertEquals(0, alice.ratedHandStats[1].gamesFinished);

		for (MainActivity app : new MainActivity[]{alice, bob}) {
			use(app);
			click(screen(GameOverDialog.class), R.id.button_yes);
		}
		until(() -> alice.game.state == 1 && bob.game.state == 1);
		// The rematch starts with both team totals at zero.
		assertArrayEquals(new int[2], alice.game.teamScores);
		// The rematch counts as a second game started in the same statistics entry.
		assertEquals(2, alice.friendlyHandStats[1].gamesStarted);
	}

	/** Rated: the winners' ratings go up and the losers' down, on the server and in the result; then the online menu. */
	@Test
	public void aRatedGameEndChangesTheRatings() throws Exception {
		server().setRating(alice.serverConnection.getMyId(), 2000);
		server().setRating(bob.serverConnection.getMyId(), 2000);
		for (MainActivity app : new MainActivity[]{alice, bob}) {
			use(app);
			// Joining "Canasta 2" from both apps starts a rated game between the two.
			c.joinRoom(c.smartFox.getRoomByName("Canasta 2")); // the rated rules dialog's Join
			idle();
		}
		use(alice);
		until(() -> atRest(alice) && atRest(bob));
		computer = true;
		until(() -> alice.game.state == 6 && bob.game.state == 6);
		// Reads the server's table for this room from its private "tables" map, keyed by room id,
		// and then that table's cards.scores totals.
		Object table = ((java.util.Map<?, ?>) field(server(), "tables")).get(c.currentRoom.getId());
		int[] totals = (int[]) field(field(table, "cards"), "scores");
		// The team ahead after this round, or team 0 on a tie.
		int winners = alice.game.teamScores[0] >= alice.game.teamScores[1] ? 0 : 1;
		totals[winners] += 9000; // the next round ends the game
		for (int i = 0; i < 2; i++) {
			tap(alice);
			tap(bob);
		}
		until(() -> alice.game.state == 19 && bob.game.state == 19);
		// After the final round the team ahead on Alice's side has won, which decides which app is
		// the winner.
		MainActivity won = alice.game.teamScores[0] > alice.game.teamScores[1] ? alice : bob, lost = other(won);
		assertEquals("+1", won.game.formatScore(0));
		assertEquals("-1", lost.game.formatScore(0));
		// Both started at 2000. The winner reads 21.0 and the loser 19.0, on the server and on
		// Alice's side.
		assertEquals(21.0, alice.serverConnection.getPlayerRating(won.serverConnection.getMyId()), 0.001);
		assertEquals(19.0, alice.serverConnection.getPlayerRating(lost.serverConnection.getMyId()), 0.001);
		assertEquals(1, alice.ratedHandStats[0].gamesFinished); // the rated games' statistics
		// One tap on the final result leaves the room and returns to the online menu.
		tap(alice);
		assertNotNull(find(MainMenuScreen.class));
		assertEquals(null, c.currentRoom);
	}
}
