// Part of the stand-in game server (StandInServer): its own copy of the cards at one table. It deals from
// its own shuffled deck, applies the turn rows that the seats send (a draw, a discard, an undo, a meld),
// and scores a round the way the game's engine scores it. It checks nothing that the clients check.
// Seats here are the table's own; the server turns them into each user's frame (own seat 0).
package sfs2x.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Keeps one table's round as plain lists of card ids 0 to 107: deal fills the hands, records each
 * card taken for a red three or as an upcard in dealTaken, and starts the dealer's turn. apply
 * then reads each row by its first value: -1 a draw, -2 a discard, -3 a return to the undo point,
 * and any other value the card ids of a meld followed by the meld's index. startTurn and every
 * draw call save, so an undo restores the pile, the current hand and that seat's team melds as
 * they stood at that point. endRound sets state 6 when a discard empties a hand or the stock, when
 * a draw finds no card left to add to the hand, or when a meld empties a hand while the pile is
 * not frozen; score then adds roundScore for both teams and moves to state 7, and the next deal
 * clears the totals only once gameOver holds. fullState writes the table through local, in the
 * viewer's own seat frame, and hides the other hands except at a round's end.
 */
class TableGame {
	/** state: 0 before the first deal, 1 a turn, 8 a go-out question to the partner, 6 a round over, 7 scored (waiting for the players' ready). */
	int state, current, dealer, lastOut = -1, message, step;
	final int seats, finalScore, canastasNeeded, cardsDealt, cardsDrawn;
	final boolean jokersCanasta;
	final int[] scores = new int[2];
	boolean dealt, fresh, tookDiscard, pileFrozen; // fresh: nothing played since the deal
	boolean ended; // a rated game is over: nothing more is played at the table
	List<Integer>[] hands;
	List<Integer> stock = new ArrayList<>(), pile = new ArrayList<>();
	final List<List<Integer>>[] melds = newMelds();
	// The undo point: taken when a turn starts and after its draw.
	private boolean savedTook;
	private List<Integer> savedPile = new ArrayList<>(), savedHand = new ArrayList<>();
	private List<List<Integer>> savedMelds = new ArrayList<>();
	// The deal as the players get it: the hands before their red threes, and where each card taken
	// from the stock for a red three (its seat) or as an upcard (-1) went.
	private List<Integer>[] dealtHands;
	private final List<int[]> dealTaken = new ArrayList<>();

	/** rules: the table rules in their 11-byte form (GameRules.toBytes). */
	TableGame(byte[] rules) {
		finalScore = (rules[0] << 8) | (rules[1] & 0xff);
		seats = rules[2];
		canastasNeeded = rules[3];
		cardsDealt = rules[4];
		cardsDrawn = rules[5];
		jokersCanasta = rules[9] == 0;
	}

	@SuppressWarnings("unchecked")
	private static List<List<Integer>>[] newMelds() {
		return new List[]{new ArrayList<>(), new ArrayList<>()};
	}

	static int rank(int card) {
		return card < 104 ? card % 13 : 13;
	}

	static boolean wild(int card) {
		return card >= 104 || rank(card) == 0;
	}

	static boolean redThree(int card) {
		return rank(card) == 1 && (card / 13 % 4 == 1 || card / 13 % 4 == 3);
	}

	private static int last(List<Integer> cards) {
		return cards.get(cards.size() - 1);
	}

	static int points(int card) {
		if (redThree(card))
			return 100;
		if (card >= 104)
			return 50;
		int rank = rank(card);
		return rank == 0 || rank == 12 ? 20 : rank >= 6 ? 10 : 5;
	}

	/** Jokers first, then ranks upwards, as the engine sorts a hand. */
	private static void sort(List<Integer> hand) {
		hand.sort(Comparator.comparingInt(c -> rank(c) == 13 ? -1 : rank(c)));
	}

	// ---- the deal ----

	/** Shuffles and deals a round; the dealer moves on by one seat. The red threes and the upcard are laid out as the engine lays them. */
	@SuppressWarnings("unchecked")
	void deal(Random random) {
		if (gameOver()) {
			scores[0] = 0;
			scores[1] = 0;
			dealt = false;
		}
		dealer = dealt ? (dealer + 1) % seats : random.nextInt(seats);
		dealt = true;
		stock = new ArrayList<>();
		for (int i = 0; i < 108; i++)
			stock.add(i);
		Collections.shuffle(stock, random);
		hands = new List[seats];
		dealtHands = new List[seats];
		for (int p = 0; p < seats; p++) {
			hands[p] = new ArrayList<>();
			for (int i = 0; i < cardsDealt; i++)
				hands[p].add(stock.remove(stock.size() - 1));
			sort(hands[p]);
			dealtHands[p] = new ArrayList<>(hands[p]);
		}
		pile = new ArrayList<>();
		melds[0].clear();
		melds[1].clear();
		lastOut = -1;
		dealTaken.clear();
		for (int i = 0; i < seats; i++) {
			int p = (dealer + i) % seats;
			for (int j = 0; j < hands[p].size(); j++)
				if (redThree(hands[p].get(j))) {
					addToMeld(p, List.of(hands[p].get(j)), -1);
					int card = stock.remove(stock.size() - 1);
					dealTaken.add(new int[]{card, p});
					hands[p].set(j--, card);
				}
			sort(hands[p]);
		}
		while (pile.isEmpty() || wild(last(pile)) || rank(last(pile)) == 1) {
			pile.add(stock.remove(stock.size() - 1));
			dealTaken.add(new int[]{last(pile), -1});
		}
		current = dealer;
		startTurn();
		fresh = true;
	}

	private void startTurn() {
		state = 1;
		tookDiscard = false;
		pileFrozen = false;
		message++;
		step = 0;
		save();
	}

	/** The cards the next draw takes from the top of the stock: red threes do not use up a draw. */
	List<Integer> nextDraw() {
		List<Integer> cards = new ArrayList<>();
		for (int i = stock.size() - 1, draw = cardsDrawn; i >= 0 && draw > 0; i--) {
			cards.add(stock.get(i));
			if (!redThree(stock.get(i)))
				draw--;
		}
		return cards;
	}

	// ---- turn rows ----

	/** Applies one turn row of the current seat; a draw answers with the cards it took, in order. */
	List<Integer> apply(int[] row) {
		int p = current;
		List<Integer> taken = new ArrayList<>();
		fresh = false;
		if (row[0] == -1) {
			boolean drawn = false;
			for (int draw = cardsDrawn; draw > 0 && !stock.isEmpty(); ) {
				int card = stock.remove(stock.size() - 1);
				taken.add(card);
				if (redThree(card))
					addToMeld(p, List.of(card), -1);
				else {
					hands[p].add(card);
					draw--;
					drawn = true;
				}
			}
			if (!drawn && stock.isEmpty()) {
				endRound();
				return taken;
			}
			tookDiscard = true;
			sort(hands[p]);
			save();
		} else if (row[0] == -2) {
			hands[p].remove((Integer) row[1]);
			pile.add(row[1]);
			if (hands[p].isEmpty()) {
				lastOut = p;
				endRound();
			} else if (stock.isEmpty())
				endRound();
			else {
				current = (p + 1) % seats;
				startTurn();
			}
		} else if (row[0] == -3) {
			tookDiscard = savedTook;
			pile = new ArrayList<>(savedPile);
			hands[p] = new ArrayList<>(savedHand);
			melds[p % 2].clear();
			for (List<Integer> m : savedMelds)
				melds[p % 2].add(new ArrayList<>(m));
			pileFrozen = false;
		} else {
			// Card ids, then the meld's index; the top of the pile comes from the pile.
			List<Integer> cards = new ArrayList<>();
			boolean fromPile = !pile.isEmpty() && row[0] == last(pile);
			for (int i = 0; i < row.length - 1; i++) {
				if (!pile.isEmpty() && row[i] == last(pile))
					pile.remove(pile.size() - 1);
				else
					hands[p].remove((Integer) row[i]);
				cards.add(row[i]);
			}
			pileFrozen |= fromPile;
			addToMeld(p, cards, row[row.length - 1]);
			tookDiscard = true;
			if (hands[p].isEmpty() && !pileFrozen) {
				lastOut = p;
				endRound();
			}
		}
		return taken;
	}

	/** Puts the cards into the seat's team melds where the engine puts them (CanastaGame.addCardsToMeld). */
	private void addToMeld(int p, List<Integer> cards, int index) {
		List<List<Integer>> team = melds[p % 2];
		int k = 0;
		while (k < cards.size() && wild(cards.get(k)))
			k++;
		int play = k < cards.size() ? rank(cards.get(k))
				: jokersCanasta && (cards.size() >= 4 || index < 0 || index >= team.size() || wild(last(team.get(index)))) ? 13 : -1;
		if (redThree(cards.get(0)))
			index = 0;
		else if (play == 1)
			index = !team.isEmpty() && redThree(team.get(0).get(0)) ? 1 : 0;
		else if (play >= 0)
			for (index = 0; index < team.size() && (play != 13 ? !wild(last(team.get(index))) && rank(last(team.get(index))) < play : !wild(last(team.get(index)))); )
				index++;
		if (play >= 0 && (index >= team.size() || (play != 13 ? play != rank(last(team.get(index))) : !wild(last(team.get(index))))))
			team.add(index, new ArrayList<>());
		List<Integer> meld = team.get(index);
		// Wilds in front of the naturals; in a meld of wilds, deuces in front of the jokers.
		k = 0;
		while (k < meld.size() && (play != 13 ? wild(meld.get(k)) : meld.get(k) < 104))
			k++;
		for (int c : cards)
			if (play != 13 ? wild(c) : c < 104)
				meld.add(k, c);
		for (int c : cards)
			if (play != 13 ? !wild(c) : c >= 104)
				meld.add(c);
		if (meld.size() >= 7 && play != 13) {
			// A natural canasta shows a red card on top, a mixed one a black card.
			boolean natural = !wild(meld.get(0));
			int top = meld.size() - 1;
			while (top >= 0 && (wild(meld.get(top)) || (meld.get(top) / 13 % 4) % 2 != (natural ? 1 : 0)))
				top--;
			if (top >= 0)
				Collections.swap(meld, top, meld.size() - 1);
		}
		// A pile whose top card was melded comes in once the team's first meld reaches its minimum.
		if (pileFrozen && meldPoints(p % 2) >= minMeldPoints(p % 2)) {
			pileFrozen = false;
			List<Integer> rest = pile;
			pile = new ArrayList<>();
			for (int c : rest)
				if (redThree(c))
					addToMeld(p, List.of(c), -1);
				else
					hands[p].add(c);
			sort(hands[p]);
		}
	}

	private void save() {
		savedTook = tookDiscard;
		savedPile = new ArrayList<>(pile);
		savedHand = new ArrayList<>(hands[current]);
		savedMelds = new ArrayList<>();
		for (List<Integer> m : melds[current % 2])
			savedMelds.add(new ArrayList<>(m));
	}

	/** Going out asks the partner (4 seats); the answer gives the turn back. */
	void ask() {
		fresh = false;
		state = 8;
		current = (current + 2) % seats;
	}

	void answer() {
		state = 1;
		current = (current + 2) % seats;
	}

	// ---- scoring, as CanastaGame.scoreOfPlayer ----

	private void endRound() {
		state = 6;
		current = -1;
	}

	/** Adds the round's scores to the totals. */
	void score() {
		int first = roundScore(0), second = roundScore(1);
		scores[0] += first;
		scores[1] += second;
		state = 7;
	}

	int minMeldPoints(int team) {
		if (scores[team] < 0)
			return 15;
		if (scores[team] < (finalScore == 5000 ? 1500 : 3000))
			return 50;
		return scores[team] < (finalScore != 5000 ? 6000 : 3000) ? 90 : 120;
	}

	int meldPoints(int team) {
		int score = 0;
		for (List<Integer> m : melds[team])
			if (!redThree(m.get(0))) {
				for (int c : m)
					score += points(c);
				if (m.size() >= 7)
					score += !wild(m.get(0)) ? 500 : wild(m.get(6)) ? 1000 : 300;
			}
		return score;
	}

	private int handPenalty(int p) {
		int score = 0;
		for (int c : hands[p])
			score -= points(c);
		return score;
	}

	int roundScore(int team) {
		List<List<Integer>> m = melds[team];
		int threes = m.isEmpty() || !redThree(m.get(0).get(0)) ? 0 : m.get(0).size() == 4 ? 800 : m.get(0).size() * 100;
		return (m.size() < 2 ? -threes : threes) + meldPoints(team) + (lastOut % 2 == team ? 100 : 0) + handPenalty(team)
				+ (seats == 4 ? handPenalty(team + 2) : 0);
	}

	/** A team at or above the final score, and no tie. */
	boolean gameOver() {
		return Math.max(scores[0], scores[1]) >= finalScore && scores[0] != scores[1];
	}

	// ---- the full state (packet 0), as CanastaGame.readFullState reads it ----

	private int local(int seat, int base) {
		return seat < 0 ? seat : (seat - base + seats) % seats;
	}

	private static void bytes(DataOutputStream o, List<Integer> cards) throws IOException {
		o.writeByte(cards.size());
		for (int c : cards)
			o.writeByte(c);
	}

	/**
	 * The deal (state 4) or the table as it stands, seen from own, the viewer's seat (-1 for a
	 * spectator, who sees it from seat 0). Only the viewer's hand is shown, unless all hands are
	 * shown at a round's end. The known stock runs from the top down, -1 for a card not shown.
	 */
	byte[] fullState(int own, boolean deal) {
		int base = Math.max(0, own);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		boolean all = !deal && (state == 6 || state == 7);
		try {
			o.writeByte(0);
			o.writeByte(deal ? 4 : state);
			o.writeByte(local(current, base));
			o.writeByte(local(dealer, base));
			o.writeByte(local(lastOut, base));
			// Flags are sent as 0 for true: game ended, took, frozen, no double bonus.
			o.writeByte(ended ? 0 : 1);
			o.writeByte(tookDiscard && !deal ? 0 : 1);
			o.writeByte(pileFrozen && !deal ? 0 : 1);
			o.writeByte(1);
			o.writeShort(60);
			o.writeShort(deal ? message - 1 : message);
			o.writeByte(deal ? 0 : step);
			for (int i = 0; i < seats; i++) {
				int p = (i + base) % seats;
				List<Integer> hand = deal ? dealtHands[p] : hands[p], shown = new ArrayList<>();
				for (int c : hand)
					if (all || p == own || (deal && redThree(c)))
						shown.add(c);
				o.writeByte(hand.size());
				if (!hand.isEmpty())
					bytes(o, shown);
			}
			for (int i = 0; i < 2; i++) {
				int team = (i + base) % 2;
				o.writeShort(scores[team]);
				o.writeByte(deal ? 0 : melds[team].size());
				for (int j = 0; !deal && j < melds[team].size(); j++)
					bytes(o, melds[team].get(j));
			}
			bytes(o, deal ? new ArrayList<>() : pile);
			List<Integer> known = new ArrayList<>();
			if (deal)
				for (int[] taken : dealTaken)
					known.add(taken[1] < 0 || taken[1] == own || redThree(taken[0]) ? taken[0] : -1);
			if (state == 1 && !tookDiscard && own == current)
				known.addAll(nextDraw());
			o.writeByte(stock.size() + (deal ? dealTaken.size() : 0));
			bytes(o, known);
			// The undo point of the turn; the hand only for its owner.
			o.writeByte(savedTook && !deal ? 0 : 1);
			bytes(o, deal ? new ArrayList<>() : savedPile);
			o.writeByte(deal ? 0 : savedHand.size());
			if (own == current && !deal)
				bytes(o, savedHand);
			else
				o.writeByte(-1);
			o.writeByte(deal ? 0 : savedMelds.size());
			for (int j = 0; !deal && j < savedMelds.size(); j++)
				bytes(o, savedMelds.get(j));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
