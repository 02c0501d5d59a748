/*
 * Runs a Canasta game for two or four seats, either offline against computer players or online
 * through a server, as a state machine that tick and onTick advance through the values of state.
 * Human moves, computer moves and server replays all change the shared hands, stock, discardPile
 * and melds through takeFromStock, applyMeld and addCardsToMeld, and discardCard. Online, local
 * actions are recorded by applyPendingMeld and sent as packets. Server packets arrive through
 * readMessage, are queued in queuedActions and are replayed one per tick. Computer turns run
 * chooseBestMeld, a depth-first search scored by evaluatePosition and several probability
 * estimates. writeState and readGameState serialize the game, and savedState or the saved* fields
 * hold the undo snapshot.
 */
package com.cyvanor.canasta;

import com.cyvanor.canasta.common.FragmentHelper;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.session.OnlineGame;
import com.cyvanor.canasta.session.PacketWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentSkipListSet;

/*
 * Card ids: 0..103 are two decks, rank = id % 13 (0 = deuce, 1 = three, ..., 12 = ace),
 * 104..107 are jokers (rank 13), ids from 108 on stand for cards not known yet.
 */
public class CanastaGame extends OnlineGame {

	/**
	 * Card ids for each seat. For hidden cards in online play the ids are placeholders from 108
	 * on, and replaceCardAt overwrites them once the server reveals the real card.
	 */
	public int[][] hands;
	/**
	 * Per seat, a count of cards of each of the 14 ranks known to sit in that hand. addCardsToMeld
	 * adds to it for every pile card that joins the hand, and melding or discarding takes one off
	 * while the count is above zero. Only difficulty 5 reads other seats' counts.
	 */
	public int[][] rankCounts;
	/**
	 * For each seat, the rank that was on top of the pile just before that seat's last discard, or
	 * -1 if the pile was empty.
	 */
	public int[] lastDiscardRank;
	/**
	 * The draw pile. Its top is the last element, which popStockCard removes.
	 */
	public int[] stock;
	/**
	 * The discard pile, with the top card as the last element.
	 */
	public int[] discardPile;
	/**
	 * Indexed by team (seat % 2), then meld, then card. addCardsToMeld keeps the red-three meld
	 * first, black threes next, natural melds in rising rank and wild-only melds after them. The
	 * last card of a meld gives its rank.
	 */
	public int[][][] melds;
	/**
	 * Running totals for the two teams. scoreRoundEnd adds each round's score.
	 */
	public int[] teamScores;
	/**
	 * Target score. minMeldPoints picks its thresholds by whether this equals 5000.
	 */
	public int scoreGoal = 5000;
	/**
	 * Seat whose turn it is. The value is -1 once the round has ended, either because a seat went
	 * out or because the stock ran out.
	 */
	public int currentPlayer;
	public int dealer;
	/**
	 * Seat that emptied its hand, and so earns the going-out bonus in dealerBonus. The value -1
	 * means no seat went out.
	 */
	public int lastDiscarder;
	/**
	 * 0 no game, 1 turn, 2 after a discard, 3 after a draw or meld, 4 deal red threes, 5 turn up
	 * the upcard, 6 round over, 7 round scored, 8 go-out question, 9 delay, 10 game-over dialog,
	 * 18 waiting for other players, 19 online game finished.
	 */
	public int state;
	/**
	 * Set when the local seat lets its turn timer run out. notifyTurnStart then gives it no time,
	 * and onTimeExpired plays its turns.
	 */
	public boolean sittingOut;
	public boolean gameEnded;
	/**
	 * ignoreNextTap.
	 */
	public boolean ignoreNextTap;
	/**
	 * Answer to the go-out question for the current turn: 0 means not asked, 1 means yes and 2
	 * means no. askGoOut only asks while this is 0.
	 */
	public int turnAnswer;
	/**
	 * Strength used by the computer evaluation. Seat 0 always plays at 3. Levels 4 and 5 add hand
	 * detail, and level 5 also reads other seats' rankCounts.
	 */
	public int difficulty;
	public int goOutCanastas;
	/**
	 * When set, the going-out bonus in dealerBonus is 200 instead of 100.
	 */
	public boolean doubleBonus;
	/**
	 * True once the seat has drawn from the stock or melded the pile top this turn. Melding and
	 * discarding need it, and taking the pile is only allowed while it is false.
	 */
	public boolean tookDiscard;
	/**
	 * True after the pile top was melded but before the team reached its initial minimum. The rest
	 * of the pile waits until addCardsToMeld sees the minimum met.
	 */
	public boolean pileFrozen;
	/**
	 * Allows melds made only of wild cards, the jokers canasta. Set from config.jokersCanasta in
	 * onGameStart.
	 */
	public boolean wildsAllowed = true;
	/**
	 * Offline undo snapshot: the bytes of writeState with full false. restorePreviousState reads
	 * it back.
	 */
	public byte[] savedState;
	/**
	 * Once set, the turn's reserve in turnTimeLeft starts counting down in tick, after the regular
	 * 15 seconds are used up.
	 */
	public boolean timerWarned;
	/**
	 * Turn reserve in milliseconds. It starts at 60000 each round and readFullState can only lower
	 * it.
	 */
	public int turnTimeLeft;
	/**
	 * Counted up by startTurn. It is sent with every action packet and compared, by its low byte
	 * only, in readStateMessage.
	 */
	private int turnNumber;
	/**
	 * Number of action packets sent or replayed within the current turn. It has to match the
	 * server's count for a packet to be accepted.
	 */
	private int turnStep;
	/**
	 * Number of timeouts this turn before a draw. At 4, onTimeExpired hands the turn to
	 * runComputerTurn.
	 */
	private int idleTime;
	/**
	 * While true, each local action is sent on its own. The ChatTemplateSendCompleteTurns template
	 * clears it, after which a turn's actions are collected in pendingMeld.
	 */
	public boolean autoTakeAllowed = true;
	/**
	 * Local actions collected this turn while actions are batched.
	 */
	private int[][] pendingMeld;
	/**
	 * Action rows received from the server that still wait to be replayed by onTick.
	 */
	private int[][] queuedActions;
	/**
	 * Online undo snapshot, made at turn start and again after a draw. Only the current seat's
	 * hand and team melds are kept, because a turn changes nothing else.
	 */
	private boolean savedTookDiscard;
	private int[] savedDiscardPile;
	private int[] savedHand;
	private int[] savedRankCounts;
	/**
	 * Copy of the team's melds when the snapshot was taken. recomputeTurnState compares against
	 * it, and restorePreviousState brings the melds back from it.
	 */
	private int[][] tableMelds;
	/**
	 * Negative codes in the first element of an action row. A meld row holds card ids instead,
	 * followed by the meld index.
	 */
	private int takeCode = -1, discardCode = -2, pickupCode = -3;
	/**
	 * Red threes each seat drew during the round. scoreRoundEnd turns them into statistics points.
	 */
	public int[] pickupCounts;
	/**
	 * Counters for the current turn, added to the statistics by updateRoundScore.
	 * turnStartMeldPoints is the team's meld score when the turn began.
	 */
	public int redThreesMelded, meldedCardCount, jokerCanastas, naturalCanastas, mixedCanastas, turnStartMeldPoints, pileCardsTaken;
	public boolean wonFlag = false;
	/**
	 * Caches filled by chooseBestMeld and computeOpponentOdds, then read by every evaluatePosition
	 * call of the same search. cachedEvalBase is computed lazily by teamPotential.
	 */
	private int discardValue;
	private int cachedEvalBase;
	private double[] rankProbability;
	private double[][] probabilities;
	private double endGameProb;
	/**
	 * Ids of cards that moved during the current phase. afterMeld and afterDiscard clear it, and
	 * isCardUsed looks ids up in it.
	 */
	public ConcurrentSkipListSet<Integer> takenCardIds = new ConcurrentSkipListSet<>();
	/**
	 * Next placeholder id for an unknown card. startNewRound resets it to 108.
	 */
	private int nextCardId;

	public CanastaGame(MainActivity activity) {
		super(activity);
	}

	/**
	 * Ids come out as 108, 109, 110 and so on, so within a round every unknown card gets its own
	 * id and replaceCardAt can find it again.
	 */
	private int nextUnknownCard() {
		return nextCardId++;
	}

	/**
	 * Clears the counters and stores the team's meld points, so that updateRoundScore can work out
	 * what this turn added. Statistics are not kept for a seat whose player is gone.
	 */
	private void resetTurnState() {
		if (isPlayerGone())
			return;
		redThreesMelded = 0;
		meldedCardCount = 0;
		jokerCanastas = 0;
		naturalCanastas = 0;
		mixedCanastas = 0;
		turnStartMeldPoints = meldPointsFor(currentPlayer % 2);
		pileCardsTaken = 0;
	}

	public static boolean isBlackThree(int card) {
		// Suits 0 and 2 are black. Card 1 (rank 1, suit 0) is a black three, and card 14 (rank 1,
		// suit 1) is red.
		return rankOf(card) == 1 && suitOf(card) != 1 && suitOf(card) != 3;
	}

	/**
	 * Resets per-turn flags and advances turnNumber, which later packets must match. The undo
	 * snapshot is taken for every seat online, but offline only for the local seat, which is also
	 * saved to storage.
	 */
	private void startTurn() {
		tookDiscard = false;
		pileFrozen = false;
		timerWarned = false;
		turnAnswer = 0;
		turnNumber++;
		turnStep = 0;
		pendingMeld = new int[0][];
		queuedActions = new int[0][];
		resetTurnState();
		if (onlineMode || currentPlayer == 0) {
			saveUndoSnapshot();
			if (!onlineMode)
				activity.storage.save();
		}
		if (currentPlayer == 0)
			notifyTurnStart();
	}

	public static boolean isJoker(int card) {
		// Ids 104 to 107 are jokers. The test is a plain comparison, so placeholder ids from 108
		// on pass it as well.
		return card >= 104;
	}

	public static boolean isRedThree(int card) {
		return rankOf(card) == 1 && (suitOf(card) == 1 || suitOf(card) == 3);
	}

	public static int suitOf(int card) {
		// The second deck repeats the suits. Card 66 gives 66 / 13 = 5, and 5 % 4 = 1.
		return card / 13 % 4;
	}

	private boolean isUnknownCard(int card) {
		return card >= 108;
	}

	public static boolean isWildCard(int card) {
		// Both jokers and deuces (rank 0) are wild.
		return isJoker(card) || rankOf(card) == 0;
	}

	private void recordTakenCard(int card) {
		takenCardIds.add(card);
	}

	public static int rankOf(int card) {
		// Jokers, and every id from 104 on, get rank 13, which the search also uses for wild-only
		// melds.
		return card < 104 ? card % 13 : 13;
	}

	/**
	 * Array format of readSavedGame: a short count followed by ints. A negative count reads as
	 * null.
	 */
	public static int[] readShortIntArray(DataInputStream dis) throws Exception {
		short count = dis.readShort();
		if (count < 0)
			return null;
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = dis.readInt();
		return values;
	}

	// Records an action of the local player for the server: sent at once or collected until the turn is complete.
	private void applyPendingMeld(int[] action, boolean send) {
		// Only the local seat's own moves in an online game are recorded. Actions replayed from
		// the server arrive with send false and are ignored.
		if (onlineMode && currentPlayer == 0 && !isPlayerGone()) {
			if (!send)
				return;
			// With immediate sending, each action becomes one packet. turnStep is counted up, so
			// the server's echo of the same step can be matched.
			if (canAutoTake()) {
				sendMeldToServer(new int[][]{action});
				turnStep++;
			} else {
				// An undo keeps only a leading take from the collected actions, because the draw
				// cannot be taken back. When nothing has been sent yet (turnStep 0), the undo
				// itself is not recorded either.
				if (action[0] == pickupCode) {
					int[][] pending = pendingMeld;
					if (pending.length > 0) {
						if (pending[0][0] == takeCode) {
							if (pending.length > 1)
								pendingMeld = new int[][]{pending[0]};
						} else
							pendingMeld = new int[0][];
					}
					if (turnStep == 0)
						return;
				}
				pendingMeld = FragmentHelper.appendIntRow(pendingMeld, action);
				if (send) {
					// The batch goes out with the discard. It also goes out when the hand is empty
					// and no pile is pending, or the pending pile holds only red threes, because
					// then the turn ends by going out.
					boolean sendNow = action[0] == discardCode;
					if (hands[currentPlayer].length == 0) {
						if (pileFrozen) {
							int k = 0;
							while (k < discardPile.length && isRedThree(discardPile[k]))
								k++;
							sendNow = k >= discardPile.length;
						} else
							sendNow = true;
					}
					// Otherwise packet 13 is sent once, with the first collected action.
					if (sendNow)
						sendMeldToServer(pendingMeld);
					else if (pendingMeld.length == 1)
						sendEndRequest();
				}
			}
		}
	}

	/**
	 * Adds the turn's counters to the current seat's statistics. For example, if the team had 120
	 * meld points at turn start and has 245 now, 125 is added to pointsMelded and totalPoints.
	 */
	private void updateRoundScore() {
		if (isPlayerGone())
			return;
		pickupCounts[currentPlayer] += redThreesMelded;
		stats.redThrees[currentPlayer] += redThreesMelded;
		stats.cardsMelded[currentPlayer] += meldedCardCount;
		stats.jokersCanasta[currentPlayer] += jokerCanastas;
		stats.redCanastasMade[currentPlayer] += naturalCanastas;
		stats.blackCanastasMade[currentPlayer] += mixedCanastas;
		// turnStartMeldPoints holds the team's meld points at turn start, so this is what the turn added.
		int score = meldPointsFor(currentPlayer % 2) - turnStartMeldPoints;
		stats.pointsMelded[currentPlayer] += score;
		stats.totalPoints[currentPlayer] += score;
		if (pileCardsTaken > 0) {
			stats.pilesTaken[currentPlayer]++;
			stats.cardsFromPile[currentPlayer] += pileCardsTaken;
		} else
			stats.cardsFromDeck[currentPlayer] += cardsDrawnPerTurn();
	}

	private int findOrPlaceCard(int card) {
		return -1;
	}

	// Replays an action received from the server for the current player.
	private boolean replayAction(int[] action) {
		// waitMillis counts down milliseconds in tick, and onTick waits for it to reach 0.
		// Setting 1 lets at least one tick pass before the next action.
		waitMillis = 1;
		// A second take in the same turn is refused.
		if (action[0] == takeCode) {
			if (tookDiscard)
				return false;
			takeFromStock(false);
		} else if (action[0] == discardCode) {
			// Applies the same conditions as discardCard, so a discard that discardCard would
			// refuse comes back as false instead of leaving a queued action unapplied.
			if (tookDiscard && (hands[currentPlayer].length != 1 || hasEnoughCanastas(currentPlayer))
					&& (meldPointsFor(currentPlayer % 2) <= 0 || meldPointsFor(currentPlayer % 2) >= minMeldPoints(currentPlayer % 2))) {
				int card = action[1];
				int index = 0;
				while (index < hands[currentPlayer].length && hands[currentPlayer][index] != card)
					index++;
				// When the discarded id is not in the hand, it was a hidden card. The first
				// placeholder is replaced with it before discarding.
				if (index >= hands[currentPlayer].length) {
					index = 0;
					while (index < hands[currentPlayer].length && !isUnknownCard(hands[currentPlayer][index]))
						index++;
					if (index >= hands[currentPlayer].length)
						return false;
					replaceCardAt(hands[currentPlayer], index, card);
				}
				discardCard(index, false);
				return true;
			}
			return false;
		} else if (action[0] == pickupCode) {
			restorePreviousState(false);
		} else {
			// Meld rows hold the card ids followed by the target meld index. A card equal to the
			// pile top becomes index -1, meaning the pile, and other ids are resolved to hand
			// positions the way discards are.
			int count = action.length - 1;
			int[] indices = new int[count];
			for (int i = 0; i < count; i++) {
				int card = action[i];
				if (discardPile == null || discardPile.length <= 0 || card != discardPile[discardPile.length - 1]) {
					int index = 0;
					while (index < hands[currentPlayer].length && hands[currentPlayer][index] != card)
						index++;
					if (index >= hands[currentPlayer].length) {
						index = 0;
						while (index < hands[currentPlayer].length && !isUnknownCard(hands[currentPlayer][index]))
							index++;
						if (index >= hands[currentPlayer].length)
							return false;
						replaceCardAt(hands[currentPlayer], index, card);
					}
					indices[i] = index;
				} else
					indices[i] = -1;
			}
			// The move is checked again against local state before applyMeld runs.
			if (!validateMeld(indices, action[action.length - 1]))
				return false;
			applyMeld(indices, action[action.length - 1]);
		}
		return true;
	}

	private boolean readStateMessage(DataInputStream dis) throws Exception {
		byte seat = dis.readByte();
		byte turnId = dis.readByte();
		byte step = dis.readByte();
		// Only the packet for the current seat, turn and step is taken. The bytes are compared
		// unsigned because turnNumber and turnStep are sent truncated.
		if (state == 1 && seat == currentPlayer && (turnId & 0xff) == (turnNumber & 0xff) && (step & 0xff) == (turnStep & 0xff)) {
			if (seat == 0 && !isPlayerGone()) {
				sendSort();
				GameTableView view = getGameFragment();
				if (view != null)
					view.selectedCards = new int[0];
			}
			// Each row read here is one action of the turn, appended for onTick to replay.
			byte actionCount = dis.readByte();
			for (int i = 0; i < actionCount; i++)
				queuedActions = FragmentHelper.appendIntRow(queuedActions, FragmentHelper.readByteIntArray(dis));
			int revealed;
			// A take row lists the drawn ids after the code. Each is written into the stock from
			// the top down, so popStockCard will return it. A red three does not use up a draw,
			// because takeFromStock draws again for it. For example, with two draws the row {take,
			// 14, 30, 5} gives 14 (red three, draw stays 2), then 30 (1), then 5 (0), so 3 stock
			// cards are revealed. Negative ids leave the placeholder in place.
			if (queuedActions[0][0] == takeCode) {
				int draw = cardsDrawnPerTurn();
				revealed = 0;
				while (draw > 0 && revealed < stock.length) {
					int card = queuedActions[0][revealed + 1];
					if (card >= 0)
						replaceCardAt(stock, stock.length - 1 - revealed, card);
					if (card < 0 || !isRedThree(card))
						draw--;
					revealed++;
				}
			} else
				revealed = 0;
			// Further known stock cards follow, placed beneath those already revealed.
			byte extraCount = dis.readByte();
			for (int i = 0; i < extraCount; i++) {
				replaceCardAt(stock, stock.length - 1 - revealed, dis.readByte());
				revealed++;
			}
			turnStep++;
			waitMillis = 1;
			return true;
		}
		return flushPendingMessages();
	}

	private void clearTakenCards() {
		takenCardIds.clear();
	}

	// Rebuilds the turn counters from the melds saved at the start of the turn.
	private void recomputeTurnState() {
		redThreesMelded = 0;
		// A pile smaller than at turn start means it was taken. The count is the saved pile
		// length, which includes the top card.
		if (savedDiscardPile != null && discardPile.length < savedDiscardPile.length)
			pileCardsTaken = savedDiscardPile.length;
		else
			pileCardsTaken = 0;
		meldedCardCount = 0;
		jokerCanastas = 0;
		naturalCanastas = 0;
		mixedCanastas = 0;
		turnStartMeldPoints = 0;
		if (tableMelds != null && currentPlayer >= 0) {
			int[][] current = melds[currentPlayer % 2];
			for (int i = 0; i < current.length; i++)
				if (!isRedThree(current[i][0])) {
					meldedCardCount += current[i].length;
					// A wild first card marks a meld with wilds, because wilds are kept at the
					// front of natural melds. A wild seventh card as well marks a wild-only
					// canasta.
					if (current[i].length >= 7) {
						if (isWildCard(current[i][0])) {
							if (isWildCard(current[i][6]))
								jokerCanastas++;
							else
								mixedCanastas++;
						} else
							naturalCanastas++;
					}
				}
			for (int i = 0; i < tableMelds.length; i++)
				if (!isRedThree(tableMelds[i][0])) {
					// The canastas that existed at turn start are taken off the counts, and their
					// points and bonuses make up turnStartMeldPoints, matching meldPointsFor.
					meldedCardCount -= tableMelds[i].length;
					for (int j = 0; j < tableMelds[i].length; j++)
						turnStartMeldPoints += cardPoints(tableMelds[i][j]);
					if (tableMelds[i].length >= 7) {
						if (isWildCard(tableMelds[i][0])) {
							if (isWildCard(tableMelds[i][6])) {
								jokerCanastas--;
								turnStartMeldPoints += 1000;
							} else {
								mixedCanastas--;
								turnStartMeldPoints += 300;
							}
						} else {
							naturalCanastas--;
							turnStartMeldPoints += 500;
						}
					}
				}
			// Adding a wild to a natural canasta turns it mixed: naturalCanastas ends at -1 and
			// mixedCanastas at +1. Both are folded to 0 here, so that change is not counted as a
			// new canasta.
			if (naturalCanastas < 0) {
				mixedCanastas = Math.max(0, mixedCanastas + naturalCanastas);
				naturalCanastas = 0;
			}
		}
	}

	public static int cardIdOf(int rank, int suit) {
		// Only ids of the first deck come out. Rank 4 of suit 2 gives 30.
		return suit * 13 + rank;
	}

	/**
	 * Online, the turn's arrays are copied element by element so later changes cannot reach the
	 * snapshot. Offline, the whole non-full state is serialized. If that fails, the previous
	 * savedState stays in place.
	 */
	private void saveUndoSnapshot() {
		if (onlineMode) {
			savedTookDiscard = tookDiscard;
			savedDiscardPile = new int[discardPile.length];
			System.arraycopy(discardPile, 0, savedDiscardPile, 0, discardPile.length);
			savedHand = new int[hands[currentPlayer].length];
			System.arraycopy(hands[currentPlayer], 0, savedHand, 0, savedHand.length);
			savedRankCounts = new int[rankCounts[currentPlayer].length];
			System.arraycopy(rankCounts[currentPlayer], 0, savedRankCounts, 0, savedRankCounts.length);
			tableMelds = new int[melds[currentPlayer % 2].length][];
			for (int i = 0; i < tableMelds.length; i++) {
				tableMelds[i] = new int[melds[currentPlayer % 2][i].length];
				System.arraycopy(melds[currentPlayer % 2][i], 0, tableMelds[i], 0, tableMelds[i].length);
			}
		} else {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				writeState(new DataOutputStream(bos), false);
				savedState = bos.toByteArray();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Packet type 10, the type readMessage passes to readStateMessage: turn id, step, seconds
	 * left, row count, rows.
	 */
	private void sendMeldToServer(int[][] meld) {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(10);
		pw.writeByte(turnNumber);
		pw.writeByte(turnStep);
		// Seconds are truncated, so 14500 ms is sent as 14.
		pw.writeShort(turnTimeLeft / 1000);
		pw.writeByte(meld.length);
		for (int i = 0; i < meld.length; i++) {
			pw.writeIntArray(meld[i]);
		}
		activity.serverConnection.sendGameData(pw);
	}

	private boolean canAutoTake() {
		return autoTakeAllowed;
	}

	/**
	 * Puts a revealed id where a placeholder was. savedHand and the table view are updated too, so
	 * an undo or a redraw does not bring the placeholder back.
	 */
	private void replaceCardAt(int[] cards, int index, int card) {
		int prevCard = cards[index];
		cards[index] = card;
		if (savedHand != null)
			for (int i = 0; i < savedHand.length; i++)
				if (savedHand[i] == prevCard)
					savedHand[i] = card;
		GameTableView fragment = getGameFragment();
		if (fragment != null)
			fragment.replaceCardId(prevCard, card);
	}

	public String buildResultText() {
		return activity.getString(isWinningTeam() ? R.string.YouWin : R.string.YouLose) + "\n" + activity.getString(R.string.PlayAgain);
	}

	public void showHintToast(int textId) {
		activity.showScreenWithId(ScreenCommand.SHOW_TOAST, textId);
	}

	@Override
	public boolean isTurnOwner() {
		if (!isOnlineTurn())
			return false;
		if (currentPlayer == 0 && (state == 1 || state == 8))
			return true;
		return false;
	}

	// Drops melds from a computer plan while the hand is still large, so that cards are kept for later.
	public int[] reduceMelds(int[] plan, int[] meldSizes) {
		// Only applies with more than 15 cards in hand, at least one (rank, naturals, wilds)
		// triple in the plan, and team meld points already above 0.
		if (hands[currentPlayer].length > 15 && plan.length >= 3 && meldPointsFor(currentPlayer % 2) != 0) {
			boolean changed = true;
			while (changed) {
				int worst = -1;
				int used = 0;
				// Picks one triple per pass. Black threes and the first triple are always taken. A
				// later triple replaces the one picked before it unless it has no wilds to return
				// (or too few naturals to stand without them) and the earlier triple either has
				// wilds to return or is no larger.
				for (int i = 0; i < plan.length - 2; i += 3) {
					used += plan[i + 1] + plan[i + 2];
					if (plan[i] != 1 && worst >= 0 && (plan[i + 2] <= 0 || plan[i + 1] < 3 && (meldSizes[plan[i]] <= 0 || plan[i] == 13))) {
						if (plan[worst + 2] > 0 && (plan[worst + 1] >= 3 || meldSizes[plan[worst]] > 0 && plan[worst] != 13)
								|| plan[worst + 1] + plan[worst + 2] <= plan[i + 1] + plan[i + 2])
							continue;
					}
					worst = i;
				}
				// Takes the wilds back when the naturals still make a meld without them and the
				// cards left after the plan, plus those wilds, stay below 15.
				if (worst >= 0 && plan[worst + 2] > 0
						&& (plan[worst + 1] >= 3 || meldSizes[plan[worst]] > 0 && plan[worst] != 13 && plan[worst + 1] > 0)
						&& hands[currentPlayer].length - used + plan[worst + 2] < 15) {
					plan[worst + 2] = 0;
					continue;
				}
				// Otherwise drops the whole triple if the plan keeps at least one other triple and
				// the hand would still stay below 15. For example, with 18 cards and two triples
				// using 4 and 3 cards, 11 are left, and dropping the 3-card triple leaves 14.
				if (plan.length >= 6 && hands[currentPlayer].length - used + plan[worst + 1] + plan[worst + 2] < 15) {
					plan = FragmentHelper.removeInt(FragmentHelper.removeInt(FragmentHelper.removeInt(plan, worst), worst), worst);
					continue;
				}
				changed = false;
			}
		}
		return plan;
	}

	public void showToast(String text) {
		activity.showScreenWithText(ScreenCommand.SHOW_TOAST, text);
	}

	public void startNewRound() {
		goOutCanastas = config.canastasNeeded;
		// The goal is reset to config.finalScore only while both teams are below it.
		if (Math.max(teamScores[0], teamScores[1]) < config.finalScore)
			scoreGoal = config.finalScore;
		int[] cards = null;
		if (!onlineMode) {
			cards = new int[108];
			for (int i = 0; i < 108; i++)
				cards[i] = i;
			// Shuffles by swapping position i - 1 with nextRandom(i), walking down from 108.
			for (int i = 108; i > 0; i--) {
				int j = nextRandom(i);
				int t = cards[i - 1];
				cards[i - 1] = cards[j];
				cards[j] = t;
			}
		}

		hands = new int[seatCount][];
		rankCounts = new int[seatCount][];
		pickupCounts = new int[seatCount];
		for (int i = 0; i < seatCount; i++) {
			if (!onlineMode) {
				hands[i] = new int[config.cardsDealt];
				for (int j = 0; j < hands[i].length; j++)
					hands[i][j] = cards[seatCount * j + i];
			} else
				hands[i] = new int[0]; // online the server's full state brings the cards
			rankCounts[i] = new int[14];
		}
		lastDiscardRank = new int[seatCount];
		if (!onlineMode) {
			stock = new int[108 - hands[0].length * seatCount];
			System.arraycopy(cards, seatCount * hands[0].length, stock, 0, stock.length);
		} else
			stock = new int[0];
		discardPile = new int[0];

		sortHands();
		// The deal moves one seat on, and the new dealer also gets the first turn.
		currentPlayer = dealer = (dealer + 1) % seatCount;
		lastDiscarder = -1;
		GameTableView view = getGameFragment();
		if (view != null)
			view.selectedCards = new int[0];
		// Red threes are dealt out first in state 4, then the pile is turned up in state 5.
		state = 4;
		melds = new int[][][]{new int[0][], new int[0][]};
		turnTimeLeft = 60000;
		if (!isPlayerGone())
			stats.handsPlayed++;
		nextCardId = 108;

		requestGameUpdate();
	}

	@Override
	public boolean isTicking() {
		if (!isOnlineTurn())
			return false;
		if (currentPlayer == 0 && (state == 1 || state == 8))
			return true;
		return state == 6 || state == 7;
	}

	public int scoreOfPlayer(int team) {
		// Takes a team index. It adds the red-three bonus, meld points, going-out bonus and the
		// hand penalty of both team seats when there are 4. handPenalty is negative.
		return pileBonusFor(team) + meldPointsFor(team) + dealerBonus(team) + handPenalty(team) + (seatCount == 4 ? handPenalty(team + 2) : 0);
	}

	/**
	 * Runs from onTick in state 3. An animation still playing keeps state 3, so this is tried
	 * again on the next tick.
	 */
	public void afterMeld() {
		if (isAnimating())
			return;
		clearTakenCards();
		int player = currentPlayer;
		// An empty hand with no pile pending means the seat went out. The round then ends through
		// state 9, which leads to state 6. With a frozen pile, the hand is empty only until the
		// pile comes in.
		if (hands[player].length == 0) {
			if (!pileFrozen) {
				updateRoundScore();
				int outPlayer = lastDiscarder = currentPlayer;
				currentPlayer = -1;
				if (outPlayer != 0)
					waitMillis = Math.max(1000, (100 - GameStorage.meldingSpeed) * 30);
				state = 9;
				return;
			}
			showToast(String.format(getText(R.string.HintInitialMeld), Integer.valueOf(minMeldPoints(currentPlayer % 2))));
		} else if (player != 0 && !onlineMode) {
			waitMillis = (100 - GameStorage.meldingSpeed) * 30;
			state = 9;
			return;
		}
		state = 1;
	}

	public boolean isGameRunning() {
		return state != 0 && state != 10;
	}

	/**
	 * Runs from onTick in state 2, after discardCard. It decides between going out, passing the
	 * turn and ending the round because the stock is empty.
	 */
	public void afterDiscard() {
		if (isAnimating())
			return;
		updateRoundScore();
		clearTakenCards();
		GameTableView view = getGameFragment();
		if (view != null)
			view.markDirty(0, 0, GameScreenFragment.screenWidth, GameScreenFragment.screenHeight);
		int player = currentPlayer;
		if (hands[player].length == 0) {
			lastDiscarder = player;
			currentPlayer = -1;
			if (player != 0)
				waitMillis = Math.max(1000, (100 - GameStorage.meldingSpeed) * 30);
		} else if (stock.length != 0) {
			currentPlayer = (player + 1) % seatCount;
			state = 1;
			startTurn();
			// Seats 0 and 1 start at once in state 1. Other seats pass through state 9 with a
			// delay, which is 0 online.
			if (currentPlayer <= 1) {
				if (view != null)
					view.selectedCards = new int[0];
				notifyTurnStart();
				return;
			}
			waitMillis = !onlineMode ? (100 - GameStorage.meldingSpeed) * 30 : 0;
		} else {
			currentPlayer = -1;
			waitMillis = Math.max(1000, (100 - GameStorage.meldingSpeed) * 30);
		}
		state = 9;
	}

	/**
	 * Insertion sort. Each card moves in front of the first card that sortsBefore rejects, which
	 * gives jokers first, then ranks rising from deuces to aces, then placeholders. Equal ranks
	 * keep their order.
	 */
	public void sortHands() {
		for (int p = 0; p < seatCount; p++)
			if (hands[p] != null)
				for (int i = 1; i < hands[p].length; i++) {
					int card = hands[p][i];
					int j = 0;
					while (j < i && sortsBefore(hands[p][j], card))
						j++;
					for (int k = i; k > j; k--)
						hands[p][k] = hands[p][k - 1];
					hands[p][j] = card;
				}
	}

	@Override
	public boolean readMessage(DataInputStream dis) {
		try {
			byte type = dis.readByte();
			switch (type) {
				case 0:
					return readFullState(dis);
				case 1:
					return readPlayerLeft(dis);
				case 2:
					return readChatMessage(dis);
				case 4:
					return readScores(dis);
				case 10:
					return readStateMessage(dis);
				case 11:
					return readDrawMessage(dis);
				case 12:
					return readAnswerMessage(dis);
				default:
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Gives 15 seconds, or none for a sitting-out player. The turn sound plays only when the app
	 * is paused or the chat is open, where the table cannot be seen.
	 */
	public void notifyTurnStart() {
		if (isTicking()) {
			timeLeft = sittingOut ? 0 : 15000;
			if (!sittingOut && isTurnOwner()) {
				boolean chatOpen = activity.getSupportFragmentManager().findFragmentByTag("CHAT") != null;
				if (activity.isPaused() || chatOpen)
					activity.soundManager.playSound(R.raw.turn);
			}
		}
	}

	public boolean isCardUsed(int card) {
		return takenCardIds.contains(card);
	}

	/**
	 * Called when the timer ends in state 7. If the game is over, a rated online game ends through
	 * onTimeout, while offline and friendly games are counted and show the dialog. Otherwise
	 * offline deals the next round, and online reports ready and waits in state 18.
	 */
	protected synchronized void resolveTimeout() {
		if (isWaiting()) {
			if (onlineMode && !isFriendlyGame()) {
				onTimeout();
			} else {
				markTurnCounted();
				if (onlineMode && !hasOtherPlayers()) {
					pauseTimers();
					activity.showScreen(ScreenCommand.DIALOG_OTHERS_HAS_LEFT);
					return;
				}
				if (!isPlayerGone()) {
					state = 10;
					activity.showScreen(ScreenCommand.DIALOG_GAME_OVER);
				} else
					state = 18;
			}
		} else if (!onlineMode) {
			startNewRound();
		} else {
			state = 18;
			if (!isPlayerGone())
				sendReady();
		}
	}

	public boolean isOnlineTurn() {
		return onlineMode && !isPlayerGone() && (!isFriendlyGame() || config.timedTurns);
	}

	public synchronized void scoreRoundEnd() {
		// Online, hands are scored only when the server has revealed every card. Until then
		// nothing is added and the state stays 6.
		if (!allCardsKnown())
			return;
		teamScores[0] += scoreOfPlayer(0);
		teamScores[1] += scoreOfPlayer(1);

		if (!isPlayerGone()) {
			if (lastDiscarder >= 0) {
				stats.goneOut[lastDiscarder]++;
				stats.totalPoints[lastDiscarder] += 100;
			}
			for (int i = 0; i < seatCount; i++) {
				stats.cardsLeft[i] += hands[i].length;
				stats.pointsLeft[i] += -handPenalty(i);
				stats.totalPoints[i] += handPenalty(i);
				if (pickupCounts[i] > 0)
					stats.totalPoints[i] += pickupCounts[i] * 100 * (melds[i % 2][0].length >= 4 ? 2 : 1) * (melds[i % 2].length > 1 ? 1 : -1);
			}
		}

		state = 7;
		notifyTurnStart();
	}

	/**
	 * Records the take, then draws until cardsDrawnPerTurn cards have joined the hand. Red threes
	 * go straight to the team's red-three meld and do not count as draws, so with 2 draws a red
	 * three followed by 2 cards pops 3.
	 */
	public synchronized void takeFromStock(boolean send) {
		applyPendingMeld(new int[]{takeCode}, send);
		int draw = cardsDrawnPerTurn();
		boolean usedCards = false;
		while (draw > 0 && stock.length > 0) {
			int id = popStockCard();
			if (isRedThree(id)) {
				addCardsToMeld(new int[]{id}, -1);
				continue;
			}
			hands[currentPlayer] = FragmentHelper.appendInt(hands[currentPlayer], id);
			draw--;
			usedCards = true;
		}
		// An empty stock with nothing drawn ends the round in state 6. Any batched actions are
		// sent before that.
		if (stock.length == 0 && !usedCards) {
			if (!canAutoTake() && send && currentPlayer == 0 && !isPlayerGone())
				sendMeldToServer(pendingMeld);
			updateRoundScore();
			state = 6;
			notifyTurnStart();
			return;
		}
		tookDiscard = true;
		startTurnTimer(false);
		sortHands();
		state = 3;
		activity.soundManager.playSound(R.raw.take);
		waitMillis = 1;
		// The snapshot is retaken after the draw, so an undo returns to the drawn hand and not to
		// before the draw.
		if (onlineMode || currentPlayer == 0)
			saveUndoSnapshot();
	}

	/**
	 * The field order must match writeState. jokerCanastas is present only when wildsAllowed is
	 * set. A non-full read keeps the current wildsAllowed, so it must not change between save and
	 * restore.
	 */
	public synchronized void readGameState(DataInputStream dis, boolean full) throws Exception {
		if ((state = dis.readByte()) != 0) {
			tookDiscard = dis.readBoolean();
			pileFrozen = dis.readBoolean();
			doubleBonus = dis.readBoolean();
			if (full) {
				if (GameStorage.saveVersion >= 16) {
					wildsAllowed = dis.readBoolean();
					scoreGoal = dis.readInt();
				} else {
					scoreGoal = config.finalScore;
					wildsAllowed = false;
				}
			}
			currentPlayer = dis.readByte();
			dealer = dis.readByte();
			lastDiscarder = dis.readByte();
			seatCount = dis.readByte();
			goOutCanastas = dis.readByte();
			hands = new int[seatCount][];
			rankCounts = new int[seatCount][];
			for (int i = 0; i < seatCount; i++) {
				// Every hand is followed by its rank counts, in the same order writeState uses.
				hands[i] = FragmentHelper.readIntArray(dis);
				rankCounts[i] = FragmentHelper.readIntArray(dis);
			}
			stock = FragmentHelper.readIntArray(dis);
			discardPile = FragmentHelper.readIntArray(dis);
			lastDiscardRank = FragmentHelper.readIntArray(dis);
			teamScores = FragmentHelper.readIntArray(dis);
			melds = new int[2][][];
			for (int i = 0; i < 2; i++) {
				melds[i] = new int[dis.readByte()][];
				for (int j = 0; j < melds[i].length; j++)
					melds[i][j] = FragmentHelper.readIntArray(dis);
				// version 16 saves could keep wild melds in the wrong place
				if (wildsAllowed && GameStorage.saveVersion == 16)
					for (int j = 1; j < melds[i].length; j++)
						if (!isWildCard(melds[i][j][melds[i][j].length - 1])) {
							int x = 0;
							while (x < j && !isWildCard(melds[i][x][melds[i][x].length - 1]) && rankOf(melds[i][x][melds[i][x].length - 1]) <= rankOf(melds[i][j][melds[i][j].length - 1]))
								x++;
							if (x < j) {
								int[] t = melds[i][j];
								System.arraycopy(melds[i], x, melds[i], x + 1, j - x);
								melds[i][x] = t;
							}
						}
			}
			pickupCounts = FragmentHelper.readIntArray(dis);
			redThreesMelded = dis.readByte();
			meldedCardCount = dis.readByte();
			if (wildsAllowed)
				jokerCanastas = dis.readByte();
			else
				jokerCanastas = 0;
			naturalCanastas = dis.readByte();
			mixedCanastas = dis.readByte();
			turnStartMeldPoints = dis.readInt();
			pileCardsTaken = dis.readByte();
			if (full)
				savedState = readByteArray(dis);
			if (full)
				stats = activity.handStats[seatCount != 2 ? 1 : 0];
		}
	}

	/**
	 * cards holds hand indices, or -1 for the pile top. pileCard is the target meld index.
	 * validateMeld may add a hint toast before refusing.
	 */
	public synchronized boolean applyMeld(int[] cards, int pileCard) {
		if (!validateMeld(cards, pileCard))
			return false;
		int[] meldedCards = null;
		// Ids are collected before any removal, because removing shifts the indices of later
		// cards.
		for (int i = 0; i < cards.length; i++) {
			meldedCards = FragmentHelper.appendInt(meldedCards, cards[i] >= 0 ? hands[currentPlayer][cards[i]] : discardPile[discardPile.length - 1]);
			if (cards[i] >= 0) {
				int rank = rankOf(hands[currentPlayer][cards[i]]);
				if (rankCounts[currentPlayer][rank] > 0)
					rankCounts[currentPlayer][rank]--;
			}
		}
		for (int i = 0; i < cards.length; i++)
			if (cards[i] < 0)
				discardPile = FragmentHelper.removeInt(discardPile, discardPile.length - 1);
			else {
				// After each removal, larger indices still to be processed move down by one. For
				// example, {5, 2, 7}: removing 5 turns 7 into 6, and removing 2 then turns it into
				// 5.
				hands[currentPlayer] = FragmentHelper.removeInt(hands[currentPlayer], cards[i]);
				for (int j = i + 1; j < cards.length; j++)
					if (cards[j] > cards[i])
						cards[j]--;
			}
		// A meld led by the pile top freezes the pile until addCardsToMeld finds the initial
		// minimum met.
		if (cards[0] == -1) {
			pileFrozen = true;
			activity.soundManager.playSound(R.raw.take);
			waitMillis = Math.max(waitMillis, 1);
		}
		addCardsToMeld(meldedCards, pileCard);
		// Melding the pile top counts as this turn's draw.
		tookDiscard = true;
		startTurnTimer(false);
		return true;
	}

	public byte[] readByteArray(DataInputStream dis) throws Exception {
		short length = dis.readShort();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		for (int k = 0; k < length; k++)
			bytes[k] = dis.readByte();
		return bytes;
	}

	/**
	 * Plays the computer side of one turn for currentPlayer. Every choice comes from
	 * chooseBestMeld.
	 */
	public void runComputerTurn() {
		waitMillis = 1;
		boolean again = true;
		while (again) {
			// Seat 0 here is only ever played by the computer on the local player's behalf, always
			// at level 3.
			if (currentPlayer == 0)
				difficulty = 3;
			else
				difficulty = currentPlayer == 2 ? config.partnerLevel : config.opponentsLevel;
			int[] handRanks = new int[14];
			again = false;
			for (int i = 0; i < hands[currentPlayer].length; i++)
				handRanks[rankOf(hands[currentPlayer][i])]++;
			// Per team and rank, the size of the meld and how many wilds it starts with. Wild-only
			// melds are filed under rank 13, and the red-three meld is left out.
			int[][] meldSizes = new int[2][];
			int[][] meldWilds = new int[2][];
			for (int team = 0; team < 2; team++) {
				meldSizes[team] = new int[14];
				meldWilds[team] = new int[14];
				for (int m = 0; m < melds[team].length; m++)
					if (!isRedThree(melds[team][m][0])) {
						int[] meld = melds[team][m];
						int rank = isWildCard(meld[meld.length - 1]) ? 13 : rankOf(meld[meld.length - 1]);
						meldSizes[team][rank] = meld.length;
						int wilds = 0;
						while (wilds < meld.length && isWildCard(meld[wilds]))
							wilds++;
						meldWilds[team][rank] = wilds;
					}
			}
			System.currentTimeMillis();
			int[] plan = chooseBestMeld(handRanks, meldSizes, meldWilds);
			if (state == 1 || state == 3) {
				// With no plan: before the draw, take from the stock. After it, undo, which goes
				// back to the snapshot taken after the draw.
				if (!tookDiscard && plan == null)
					takeFromStock(true);
				else if (plan == null)
					restorePreviousState(true);
				else {
					if (plan.length > 2) {
						// A meld made right after a stock draw may be followed by another pass in
						// the same call. A pile pickup instead returns through onTick, where
						// afterMeld runs first.
						boolean notDrawn = !tookDiscard;
						playMeldPlan(plan);
						if (!notDrawn && GameStorage.computerMeldsAtOnce && hands[currentPlayer].length > 0)
							again = true;
						continue;
					}
					// State 3 must go through afterMeld in onTick first; the turn then resumes
					// there.
					if (state == 3)
						return;
					// A plan of one or two entries carries the rank to discard in its last entry.
					discardCard(findCardOfRank(plan[plan.length - 1]), true);
				}
			}
			again = false;
		}
	}

	/**
	 * Undo of the current turn. Offline it rereads the snapshot. Online it restores the saved
	 * arrays and records the undo action.
	 */
	public synchronized void restorePreviousState(boolean send) {
		if (!onlineMode) {
			try {
				readGameState(new DataInputStream(new ByteArrayInputStream(savedState, 0, savedState.length)), false);
			} catch (Exception e) {
			}
		} else {
			applyPendingMeld(new int[]{pickupCode}, send);
			tookDiscard = savedTookDiscard;
			discardPile = savedDiscardPile;
			hands[currentPlayer] = savedHand;
			if (savedRankCounts != null)
				System.arraycopy(savedRankCounts, 0, rankCounts[currentPlayer], 0, savedRankCounts.length);
			// For hidden hands, a card now in a meld but not in the saved melds, the pile or the
			// restored hand must have come from the hand. It replaces a placeholder there, so the
			// undone hand knows that card.
			if (currentPlayer != 0 || isPlayerGone()) {
				// cards revealed by the melds replace unknown cards in the restored hand
				for (int i = 0; i < melds[currentPlayer % 2].length; i++)
					for (int j = 0; j < melds[currentPlayer % 2][i].length; j++) {
						int id = melds[currentPlayer % 2][i][j];
						boolean placed = false;
						for (int k = 0; k < tableMelds.length; k++)
							for (int l = 0; l < tableMelds[k].length; l++)
								if (tableMelds[k][l] == id)
									placed = true;
						for (int k = 0; !placed && k < discardPile.length; k++)
							if (discardPile[k] == id)
								placed = true;
						for (int k = 0; !placed && k < hands[currentPlayer].length; k++)
							if (hands[currentPlayer][k] == id)
								placed = true;
						for (int k = 0; !placed && k < hands[currentPlayer].length; k++)
							if (isUnknownCard(hands[currentPlayer][k])) {
								replaceCardAt(hands[currentPlayer], k, id);
								break;
							}
					}
			}
			melds[currentPlayer % 2] = new int[tableMelds.length][];
			for (int i = 0; i < tableMelds.length; i++) {
				melds[currentPlayer % 2][i] = new int[tableMelds[i].length];
				System.arraycopy(tableMelds[i], 0, melds[currentPlayer % 2][i], 0, tableMelds[i].length);
			}
			meldedCardCount = 0;
			jokerCanastas = 0;
			naturalCanastas = 0;
			mixedCanastas = 0;
			pileFrozen = false;
		}
		GameTableView view = getGameFragment();
		if (view != null)
			view.selectedCards = new int[0];
	}

	public void uncountGameStart() {
		if (!isPlayerGone()) {
			// Takes back one started game and hand, never going below 1.
			stats.gamesStarted = Math.max(1, stats.gamesStarted - 1);
			stats.handsPlayed = Math.max(1, stats.handsPlayed - 1);
		}
	}

	/**
	 * cards are ids, and meldIndex is a target that is used only for all-wild cards. Otherwise the
	 * meld is found by rank, or a new one is created.
	 */
	public void addCardsToMeld(int[] cards, int meldIndex) {
		// Red threes come from the deal or a draw, which the server already knows, so they are not
		// recorded as an action.
		if (!isRedThree(cards[0]))
			applyPendingMeld(FragmentHelper.appendInt(cards, meldIndex), true);
		for (int i = 0; i < cards.length; i++)
			recordTakenCard(cards[i]);

		int[][] myMelds = melds[currentPlayer % 2];
		int k = 0;
		while (k < cards.length && isWildCard(cards[k]))
			k++;
		int play;
		// All-wild cards start or extend a wild-only meld (rank 13) when those are allowed and
		// there are 4 or more cards, no valid target, or the target is a wild meld. Otherwise play
		// stays -1 and the given meldIndex is used.
		if (k < cards.length)
			play = rankOf(cards[k]);
		else if (wildsAllowed && (cards.length >= 4 || meldIndex < 0 || meldIndex >= myMelds.length || isWildCard(myMelds[meldIndex][myMelds[meldIndex].length - 1])))
			play = 13;
		else
			play = -1;

		if (isRedThree(cards[0]))
			redThreesMelded++;
		else
			meldedCardCount += cards.length;

		if (!isRedThree(cards[0])) {
			// Black threes (rank 1) go right after the red-three meld. Red threes always go to
			// index 0.
			if (play != 1) {
				if (play >= 0) {
					meldIndex = 0;
					// For a natural rank, skips non-wild melds of lower rank. For rank 13, skips
					// every natural meld. So wild melds come after all natural ones, and a
					// red-three meld (rank 1) comes before every natural meld.
					while (meldIndex < myMelds.length && (play != 13 && !isWildCard(myMelds[meldIndex][myMelds[meldIndex].length - 1]) && rankOf(myMelds[meldIndex][myMelds[meldIndex].length - 1]) < play || play == 13 && !isWildCard(myMelds[meldIndex][myMelds[meldIndex].length - 1])))
						meldIndex++;
				}
			} else if (myMelds.length > 0 && isRedThree(myMelds[0][0]))
				meldIndex = 1;
			else
				meldIndex = 0;
		} else
			meldIndex = 0;
		// When no meld of this rank exists at that position, an empty one is inserted there.
		if (play >= 0 && (meldIndex >= myMelds.length || play != 13 && play != rankOf(myMelds[meldIndex][myMelds[meldIndex].length - 1]) || play == 13 && !isWildCard(myMelds[meldIndex][myMelds[meldIndex].length - 1]))) {
			myMelds = FragmentHelper.insertIntRow(myMelds, meldIndex, new int[0]);
			melds[currentPlayer % 2] = myMelds;
		}
		k = 0;
		// In a natural meld, wilds go to the front behind earlier wilds and naturals to the end,
		// so a wild first card marks a mixed meld and the last card shows the rank. In a wild
		// meld, deuces go before the jokers and jokers to the end.
		if (play != 13) {
			while (k < myMelds[meldIndex].length && isWildCard(myMelds[meldIndex][k]))
				k++;
			for (int j = 0; j < cards.length; j++)
				if (isWildCard(cards[j])) {
					myMelds[meldIndex] = FragmentHelper.insertInt(myMelds[meldIndex], k, cards[j]);
				}
			for (int j = 0; j < cards.length; j++)
				if (!isWildCard(cards[j])) {
					myMelds[meldIndex] = FragmentHelper.appendInt(myMelds[meldIndex], cards[j]);
				}
		} else {
			while (k < myMelds[meldIndex].length && !isJoker(myMelds[meldIndex][k]))
				k++;
			for (int j = 0; j < cards.length; j++)
				if (!isJoker(cards[j])) {
					myMelds[meldIndex] = FragmentHelper.insertInt(myMelds[meldIndex], k, cards[j]);
				}
			for (int j = 0; j < cards.length; j++)
				if (isJoker(cards[j])) {
					myMelds[meldIndex] = FragmentHelper.appendInt(myMelds[meldIndex], cards[j]);
				}
		}
		if (myMelds[meldIndex].length >= 7) {
			if (play != 13) {
				boolean redCanasta = !isWildCard(myMelds[meldIndex][0]);
				// A canasta counter goes up only when this play takes the meld past the 7-card
				// mark.
				if (myMelds[meldIndex].length - cards.length < 7)
					if (redCanasta)
						naturalCanastas += 1;
					else
						mixedCanastas += 1;
				// puts a card of the canasta's colour on top
				int topIndex = myMelds[meldIndex].length - 1;
				// Red suits are 1 and 3, so a natural canasta looks from the top down for an
				// odd-suit card and a mixed one for an even-suit card, skipping wilds, and swaps
				// it to the top.
				while (topIndex >= 0 && (isWildCard(myMelds[meldIndex][topIndex]) || redCanasta && suitOf(myMelds[meldIndex][topIndex]) % 2 == 0 || !redCanasta && suitOf(myMelds[meldIndex][topIndex]) % 2 == 1))
					topIndex--;
				if (topIndex >= 0 && topIndex < myMelds[meldIndex].length - 1) {
					int t = myMelds[meldIndex][topIndex];
					myMelds[meldIndex][topIndex] = myMelds[meldIndex][myMelds[meldIndex].length - 1];
					myMelds[meldIndex][myMelds[meldIndex].length - 1] = t;
				}
			} else if (myMelds[meldIndex].length - cards.length < 7)
				jokerCanastas += 1;
		}
		// pileFrozen means the top pile card was melded but the pile not yet taken. Once the
		// minimum is met, the rest joins the hand. Its red threes go to the red-three meld.
		// pileCardsTaken counts the pile plus the top card. The recursive call sees pileFrozen false
		// and does not repeat this.
		if (pileFrozen && meldPointsFor(currentPlayer % 2) >= minMeldPoints(currentPlayer % 2)) {
			pileFrozen = false;
			activity.soundManager.playSound(discardPile.length > 3 ? R.raw.slide : R.raw.take);
			pileCardsTaken += discardPile.length + 1;
			for (int i = 0; i < discardPile.length; i++)
				if (isRedThree(discardPile[i])) {
					// Each red three is moved into the red-three meld and taken out of the pile.
					// i-- makes the loop check the card that moves into that slot.
					addCardsToMeld(new int[]{discardPile[i]}, -1);
					discardPile = FragmentHelper.removeInt(discardPile, i);
					i--;
				} else
					rankCounts[currentPlayer][rankOf(discardPile[i])] += 1;
			hands[currentPlayer] = FragmentHelper.concatInts(hands[currentPlayer], discardPile);
			discardPile = new int[0];
			sortHands();
			waitMillis = Math.max(waitMillis, 1);
		}
		state = 3;
	}

	public boolean allowChatTemplate(int index) {
		// The batching template is not offered once batching is on or in friendly games, and the
		// go-out template only when canGoOutNow allows it.
		if (index == R.string.ChatTemplateSendCompleteTurns && (!autoTakeAllowed || isFriendlyGame()))
			return false;
		if (index == R.string.ChatTemplateMayGoOut)
			return canGoOutNow();
		return true;
	}

	/**
	 * Rough count of cards the team can gather toward a meld of this rank.
	 */
	public int estimateRankValue(int rank, int[] handRanks, int[][] meldSizes, int[][] meldWilds, int wildsUsed) {
		if (rank == 13) {
			// Rank 13 (wild meld) is written off when more than 5 wilds are already in sight,
			// counting the opponents' wild meld and the wilds in every natural meld. Otherwise it
			// counts the team's wild meld plus the unused wilds in hand.
			int wildFactor = meldWilds[(currentPlayer + 1) % 2][13];
			for (int i = 0; i <= 12; i++)
				if (i < 13)
					wildFactor += meldWilds[0][i] + meldWilds[1][i];
			if (wildFactor > 5)
				return 0;
			return meldSizes[currentPlayer % 2][rank] + handRanks[0] + handRanks[13] - wildsUsed;
		}
		int team = currentPlayer % 2;
		// For a natural rank, it counts meld plus hand and then drops the meld's wilds when fewer
		// than 4 naturals back them. A 3-card meld with 1 wild plus 1 in hand gives 3, while a
		// 4-card meld with 1 wild plus 1 in hand gives 5.
		return meldSizes[team][rank] + handRanks[rank] - (meldSizes[team][rank] - meldWilds[team][rank] + handRanks[rank] < 4 ? meldWilds[team][rank] : 0);
	}

	public boolean validateMeld(int[] cards, int pileCard) {
		if (cards.length < 0)
			return false;
		// -1 as the first index means the pile top.
		if (cards[0] == -1 && !canTakeDiscard())
			return false;
		int naturalCount = 0;
		int rank = -1;
		// All naturals must share one rank. The pile top counts as a natural.
		for (int i = 0; i < cards.length; i++)
			if (cards[i] < 0) {
				rank = rankOf(discardPile[discardPile.length - 1]);
				naturalCount++;
			} else {
				int id = hands[currentPlayer][cards[i]];
				if (!isWildCard(id)) {
					naturalCount++;
					if (rank < 0)
						rank = rankOf(id);
					else if (rankOf(id) != rank)
						return false;
				}
			}
		// canTakePile being true means the pile needs a natural pair from the hand. A take with
		// fewer than 3 naturals is then refused, and the hint says whether the pile is frozen by a
		// wild or red three or by the team having no meld yet.
		if (cards[0] == -1 && naturalCount < 3 && canTakePile(currentPlayer % 2)) {
			if (currentPlayer == 0) {
				int k = 0;
				while (k < discardPile.length && !isWildCard(discardPile[k]) && !isRedThree(discardPile[k]))
					k++;
				showHintToast(k >= discardPile.length && !config.pileAlwaysFrozen ? R.string.HintPileFrozenForYourTeam : R.string.HintPileFrozen);
			}
			return false;
		}
		// Black threes can only be melded when going out: at most one card may stay for the
		// discard, and no pile may be pending.
		if (rank == 1 && (hands[currentPlayer].length > cards.length + 1 || pileFrozen)) {
			if (currentPlayer == 0)
				showHintToast(R.string.HintCantMeld3s);
			return false;
		}
		int cardLen = cards.length;
		// With a known rank, the target is the team's meld of that rank, whatever was passed in.
		// -1 means a new meld.
		if (rank >= 0) {
			int[][] myMelds = melds[currentPlayer % 2];
			pileCard = 0;
			while (pileCard < myMelds.length && (isRedThree(myMelds[pileCard][0]) || rankOf(myMelds[pileCard][myMelds[pileCard].length - 1]) < rank))
				pileCard++;
			if (pileCard >= myMelds.length || rank != rankOf(myMelds[pileCard][myMelds[pileCard].length - 1]))
				pileCard = -1;
		}
		// All-wild cards need either wild melds allowed for a new meld, or a target that is not
		// the red-three meld.
		if (rank < 0 && (pileCard < 0 && !wildsAllowed || pileCard >= 0 && isRedThree(melds[currentPlayer % 2][pileCard][0])))
			return false;
		// Black-three melds take no wilds.
		if (naturalCount < cards.length && (rank == 1 || pileCard >= 0 && isBlackThree(melds[currentPlayer % 2][pileCard][0])))
			return false;
		// Without adding to canastas, the pile can only go onto a canasta with 3 or more cards in
		// which naturals are not outnumbered by wilds.
		if (!config.canAddToCanasta && cards[0] == -1 && pileCard >= 0 && melds[currentPlayer % 2][pileCard].length >= 7 && (cards.length < 3 || naturalCount < cardLen - naturalCount))
			return false;
		if (pileCard >= 0) {
			int[] meld = melds[currentPlayer % 2][pileCard];
			cardLen += meld.length;
			for (int i = 0; i < meld.length; i++)
				if (!isWildCard(meld[i]))
					naturalCount++;
		}
		// From here on, cardLen and naturalCount describe the whole meld as it would be after the
		// play.
		if (cardLen < 3) {
			if (currentPlayer == 0)
				showHintToast(R.string.HintNeed3cardsToMeld);
			return false;
		}
		// A wild-only meld skips the wild limits. Any other meld may hold at most 3 wilds, and no
		// more wilds than naturals.
		if (wildsAllowed && naturalCount <= 0)
			;
		else {
			if (cardLen - naturalCount > 3) {
				if (currentPlayer == 0)
					showHintToast(R.string.Hint4Wilds);
				return false;
			}
			if (naturalCount < cardLen - naturalCount) {
				if (currentPlayer == 0)
					showHintToast(R.string.HintTooManyWilds);
				return false;
			}
		}
		boolean enoughForPile = false;
		// enoughForPile is set when the pile holds a card other than red threes besides the top
		// being taken, so the hand will refill and the play is not going out.
		if (pileFrozen || cards[0] < 0) {
			int k = 0;
			while (k < discardPile.length && isRedThree(discardPile[k]))
				k++;
			if (k < discardPile.length - (cards[0] < 0 ? 1 : 0))
				enoughForPile = true;
		}
		// A meld that empties the hand without a pile coming in is going out. The team's canastas,
		// plus this meld if this play takes it to 7, must meet goOutCanastas.
		if (!hasEnoughCanastas(currentPlayer % 2)) {
			// The meld would empty the hand (the pile top does not count) and no pile would come
			// in to refill it.
			if (hands[currentPlayer].length <= cards.length - (cards[0] >= 0 ? 0 : 1) && (!pileFrozen && cards[0] >= 0 || !enoughForPile)) {
				int[][] myMelds = melds[currentPlayer % 2];
				int meldCount = 0;
				for (int i = 0; i < myMelds.length; i++)
					if (myMelds[i].length >= 7)
						meldCount++;
				// For example, with no canasta yet and 1 needed, growing a 5-card meld by 2 gives
				// cardLen 7 from 5, which counts as one canasta and allows going out.
				meldCount += cardLen >= 7 && cardLen - cards.length < 7 ? 1 : 0;
				if (meldCount < goOutCanastas) {
					if (currentPlayer == 0)
						showHintToast(goOutCanastas == 1 ? R.string.HintCantGoOutYet : R.string.HintCantGoOut2canastas);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Starts a whole game: seat count and rules from config, a statistics bucket for the mode, a
	 * random dealer and zero scores, then the first round.
	 */
	@Override
	public void onGameStart() {
		GameRules options = config;
		int players = seatCount = options.playerCount;
		wildsAllowed = options.jokersCanasta;
		if (onlineMode) {
			stats = isFriendlyGame() ? activity.friendlyHandStats[seatCount == 2 ? 0 : 1] : activity.ratedHandStats[seatCount == 2 ? 0 : 1];
			waitMillis = 1000;
		} else
			stats = activity.handStats[players == 2 ? 0 : 1];
		sittingOut = false;
		dealer = nextRandom(seatCount);
		teamScores = new int[2];
		scoreGoal = config.finalScore;
		if (!isPlayerGone()) {
			stats.gamesStarted++;
			waiting = false;
		}
		startNewRound();
		if (getGameFragment() != null)
			getGameFragment().initSprites();
		if (onlineMode)
			sendReady();
	}

	/**
	 * Initial meld minimum by team score. With a goal of 5000: below 0 gives 15, below 1500 gives
	 * 50, below 3000 gives 90, else 120. With another goal the steps are at 3000 and 6000, so 2000
	 * gives 50 there but 90 with 5000.
	 */
	public int minMeldPoints(int team) {
		if (teamScores[team] < 0)
			return 15;
		if (teamScores[team] < (scoreGoal == 5000 ? 1500 : 3000))
			return 50;
		if (teamScores[team] < (scoreGoal != 5000 ? 6000 : 3000))
			return 90;
		return 120;
	}

	// Scores a position reached by a computer plan.
	public double evaluatePosition(int[] handRanks, int[][] meldSizes, int[][] meldWilds, int[] pileRanks, int handPoints, int meldScore, int minPoints, int cardsLeft, int wildsUsed, int discardRank) {
		// The discarded card's points leave the hand, on the same scale as cardPoints.
		if (discardRank >= 0) {
			if (discardRank == 13)
				handPoints -= 50;
			else if (discardRank != 0 && discardRank != 12) {
				if (discardRank >= 6)
					handPoints -= 10;
				else
					handPoints -= 5;
			} else
				handPoints -= 20;
		}
		// Starts from meld points minus the points still in hand.
		double value = meldScore - handPoints;
		if (cardsLeft != 0) {
			int pileBase = cardsLeft > 0 && pileRanks != null ? discardValue : 0;
			double pickupChance = discardRank < 0 ? 0.0 : rankProbability[discardRank];
			// Expected loss if the next opponent takes the pile after this discard. It is the
			// pile's worth plus the discard's risk, weighted by rankProbability.
			double pileLoss = discardRank >= 0 ? pileBase + discardRisk(discardRank, handRanks, meldSizes, meldWilds, pileRanks) : pileBase;
			value -= pileLoss * pickupChance;
			int potential = teamPotential(handRanks, meldSizes, meldWilds, wildsUsed, true);
			boolean pilePending = !tookDiscard && pileRanks != null;
			int handValue = estimateHandValue(handRanks, meldSizes, meldWilds, pileRanks, wildsUsed, meldScore, minPoints, cardsLeft, discardRank);
			int total = cachedEvalBase + potential + handValue;
			int doubledHand = handPoints * 2;
			boolean gameGoesOn;
			// If the projected total with the hand counted twice is below 0 and the stock still
			// lasts a round, the position is scored through the staying-in and going-out estimates
			// of the else branch. Otherwise it is weighted by the chance, from
			// computeOpponentOdds, that the opponents do not go out.
			if (total + doubledHand < 0)
				gameGoesOn = !hasStockFor(pilePending ? seatCount + 1 : seatCount);
			else
				gameGoesOn = true;
			int partnerPotential;
			if (gameGoesOn && seatCount == 4)
				partnerPotential = teamPotential(handRanks, meldSizes, meldWilds, wildsUsed, false);
			else
				partnerPotential = 0;
			if (gameGoesOn) {
				double opponentOdds = hasStockFor(pilePending ? 3 : 2) ? probabilities[discardRank < 0 ? 0 : discardRank][pileRanks != null ? 1 : 0] : 0.0;
				double endOdds = hasStockFor(pilePending ? seatCount + 1 : seatCount) ? endGameProb : 0.0;
				value += opponentOdds * (partnerPotential + endOdds * (cachedEvalBase + potential - partnerPotential + handValue + doubledHand));
			} else if (hasStockFor(pilePending ? seatCount + 1 : seatCount)) {
				double partnerOut;
				if (seatCount == 4)
					partnerOut = goOutChance((currentPlayer + 2) % seatCount, hands[(currentPlayer + 2) % seatCount].length, meldSizes[currentPlayer % 2], meldWilds);
				else
					partnerOut = 0.0;
				double keepOn = 1.0 - partnerOut;
				double stayIn;
				if (hasStockFor(pilePending ? seatCount + 1 : seatCount))
					stayIn = 1.0 - goOutProbability(handRanks, meldSizes, meldWilds, cardsLeft, wildsUsed);
				else
					stayIn = 0.0;
				double factor = keepOn + stayIn * 1.0;
				double partnerOut2 = 0.0;
				if (seatCount == 4)
					partnerOut2 = goOutChance((currentPlayer + 2) % seatCount, hands[(currentPlayer + 2) % seatCount].length, meldSizes[currentPlayer % 2], meldWilds);
				value += factor * (cachedEvalBase + potential - partnerPotential + handValue) + (1.0 - partnerOut2) * 2.0 * handPoints;
			}
		} else {
			value += 100.0;
			double myScore = teamScores[currentPlayer % 2];
			double redThrees = pileBonusFor(currentPlayer % 2);
			double partnerHand = hands[(currentPlayer + 2) % seatCount].length * 10;
			if (myScore + value + redThrees - partnerHand > scoreGoal) {
				double mine = teamScores[currentPlayer % 2];
				if (mine + value > teamScores[(currentPlayer + 1) % 2] + meldPointsFor((currentPlayer + 1) % 2) + pileBonusFor((currentPlayer + 1) % 2))
					value += 10000.0;
			}
			if (turnAnswer == 1)
				value += 10000.0;
		}
		return value;
	}

	/**
	 * Reads the older save layout: flags as bytes, arrays as short counts of ints, no jokers
	 * canasta field and no options.
	 */
	public void readSavedGame(DataInputStream dis, int format) throws Exception {
		if ((state = dis.readByte()) != 0) {
			tookDiscard = dis.readByte() != 0;
			pileFrozen = dis.readByte() != 0;
			doubleBonus = dis.readByte() != 0;
			// as for saves before version 16 in readGameState: no jokers canasta then
			wildsAllowed = false;
			currentPlayer = dis.readByte();
			dealer = dis.readByte();
			lastDiscarder = dis.readByte();
			// Format 0 has a short in place of seat and canasta counts. It is skipped, and 4 seats
			// with 1 canasta are used.
			if (format == 0) {
				dis.readShort();
				seatCount = 4;
				goOutCanastas = 1;
			} else {
				seatCount = dis.readByte();
				goOutCanastas = dis.readByte();
			}
			hands = new int[seatCount][];
			rankCounts = new int[seatCount][];
			for (int i = 0; i < seatCount; i++) {
				hands[i] = readShortIntArray(dis);
				rankCounts[i] = readShortIntArray(dis);
			}
			stock = readShortIntArray(dis);
			discardPile = readShortIntArray(dis);
			lastDiscardRank = readShortIntArray(dis);
			teamScores = readShortIntArray(dis);
			melds = new int[2][][];
			for (int i = 0; i < 2; i++) {
				melds[i] = new int[dis.readByte()][];
				for (int j = 0; j < melds[i].length; j++)
					melds[i][j] = readShortIntArray(dis);
			}
			pickupCounts = readShortIntArray(dis);
			redThreesMelded = dis.readByte();
			meldedCardCount = dis.readByte();
			naturalCanastas = dis.readByte();
			mixedCanastas = dis.readByte();
			turnStartMeldPoints = dis.readInt();
			pileCardsTaken = dis.readByte();
			savedState = readByteArray(dis);
			stats = activity.handStats[seatCount != 2 ? 1 : 0];
		}
	}

	// Estimates for every discard rank how likely the opponents stay in the round.
	public void computeOpponentOdds(int[] handRanks, int[] pileRanks, int[][] meldSizes, int[][] meldWilds) {
		discardValue = 0;
		cachedEvalBase = 0;
		rankProbability = new double[14];
		probabilities = new double[14][];
		int opponents = (currentPlayer + 1) % 2;
		int length = meldSizes[opponents].length;
		int[] afterPickup = new int[length];
		System.arraycopy(meldSizes[opponents], 0, afterPickup, 0, length);
		int extraCards = 0;
		// Sketches the opponents' melds if they took the pile: pile ranks they already meld, or
		// hold 3 of in the pile, join those melds, and the rest counts as extra hand cards.
		for (int i = 0; i < pileRanks.length; i++)
			if (i < meldSizes[opponents].length && (meldSizes[opponents][i] > 0 || pileRanks[i] >= 3))
				afterPickup[i] += pileRanks[i];
			else
				extraCards += pileRanks[i];
		for (int rank = 0; rank <= 13; rank++) {
			// Below difficulty 3, pickup chances stay 0, so every rank just gets the plain
			// staying-in chance.
			if (difficulty >= 3)
				rankProbability[rank] = opponentPickupProbability(rank, handRanks, meldSizes, meldWilds);
			probabilities[rank] = new double[2];
			int next = (currentPlayer + 1) % seatCount;
			double stayIn = 1.0 - goOutChance(next, hands[next].length, meldSizes[opponents], meldWilds);
			// Index 0 is the staying-in chance when the pile is still there to be taken, and index
			// 1 when it is gone. The discarded card is added to their meld for the estimate and
			// taken off again, and both values are capped at stayIn.
			if (rankProbability[rank] > 0.0) {
				meldSizes[opponents][rank]++;
				afterPickup[rank]++;
				double withPile = 1.0 - goOutChance(next, hands[next].length + extraCards - 1, afterPickup, meldWilds);
				probabilities[rank][0] = Math.min(stayIn, (1.0 - rankProbability[rank]) * stayIn + rankProbability[rank] * withPile);
				double withoutPile = 1.0 - goOutChance(next, hands[next].length - 1, meldSizes[opponents], meldWilds);
				probabilities[rank][1] = Math.min(stayIn, (1.0 - rankProbability[rank]) * stayIn + rankProbability[rank] * withoutPile);
				meldSizes[opponents][rank]--;
				afterPickup[rank]--;
			} else {
				probabilities[rank][0] = stayIn;
				probabilities[rank][1] = stayIn;
			}
		}
		// endGameProb is the chance the other opponent, three seats on, does not go out. With two
		// seats it is 1.
		if (seatCount == 4)
			endGameProb = 1.0 - goOutChance((currentPlayer + 3) % seatCount, hands[(currentPlayer + 3) % seatCount].length, meldSizes[opponents], meldWilds);
		else
			endGameProb = 1.0;
	}

	@Override
	public void onTimeout() {
		markTurnCounted();
		state = 19;
		activity.showScreen(ScreenCommand.REMOVE_POPUP);
		GameScreenFragment fragment = getGameFragment();
		if (fragment != null)
			fragment.redrawNeeded = true;
	}

	public void onPopupClosed() {
	}

	public boolean isWinningTeam() {
		// Ties count as a win. Online, after a seat has left, the local side wins unless the local
		// seat is the one that left.
		if (teamScores == null)
			return true;
		if (onlineMode && leftSeat >= 0) {
			return !(leftSeat == 0);
		}
		return !(teamScores[0] < teamScores[1]);
	}

	@Override
	public synchronized boolean tick(int deltaTime) {
		int remaining;
		boolean secondChanged;
		// While reconnecting, no time is counted.
		if (onlineMode && activity.serverConnection.reconnecting) {
			remaining = 0;
			secondChanged = false;
		} else {
			// Time left in total, with the reserve added once it has started.
			remaining = timeLeft + (timerWarned && !sittingOut && isTurnOwner() && state != 8 ? turnTimeLeft : 0);
			if (isTicking()) {
				if (timerWarned && !sittingOut && isTurnOwner() && state != 8)
					turnTimeLeft -= Math.max(0, deltaTime - timeLeft);
				timeLeft = Math.max(0, timeLeft - deltaTime);
				int rounded = remaining + 999;
				// Reports a redraw when the shown second changes. With 5300 ms left and delta 400,
				// (5300 + 999) / 1000 = 6 and (6299 - 400) / 1000 = 5, so it changes.
				secondChanged = rounded / 1000 != (rounded - deltaTime) / 1000;
			} else
				secondChanged = false;
			if (isTicking() && isTurnOwner() && remaining - deltaTime < 5000) {
				// The clock sound starts once, when the remaining time crosses 5 seconds.
				if (remaining >= 5000)
					activity.soundManager.playSound(R.raw.clock);
			} else
				activity.soundManager.stopSound(R.raw.clock);
			if (onlineMode && sittingOut && !gameEnded && !isFriendlyGame())
				graceMillis -= deltaTime;
			if (waitMillis > 0)
				waitMillis -= deltaTime;
		}
		// timeLeft is 1 only for the super.tick(0) call, while the reserve still covers this
		// tick, and goes back to 0 afterwards.
		if (timeLeft == 0 && remaining >= deltaTime)
			timeLeft = 1;
		boolean result = super.tick(0) || secondChanged;
		if (timeLeft == 1)
			timeLeft = 0;
		return result;
	}

	/**
	 * True when the pile needs a natural pair: the pile is always frozen by the rules, the team
	 * has no meld other than red threes, or the pile holds a wild or red three.
	 */
	public boolean canTakePile(int team) {
		if (config.pileAlwaysFrozen)
			return true;
		if (melds[team].length != 0 && !isRedThree(melds[team][melds[team].length - 1][0])) {
			int k = 0;
			while (k < discardPile.length && !isWildCard(discardPile[k]) && !isRedThree(discardPile[k]))
				k++;
			return k < discardPile.length;
		}
		return true;
	}

	/**
	 * Accepts server messages only in state 1 with nothing queued, or in the end and waiting
	 * states 7, 8, 10, 18 and 19. In that case it drops queued messages up to the next full-state
	 * packet (type 0) and reports ready if none is left.
	 */
	public boolean flushPendingMessages() {
		int state = this.state;
		if (state != 1) {
			if (state != 10 && state != 7 && state != 8 && state != 18 && state != 19)
				return false;
		} else if (queuedActions != null && queuedActions.length > 0)
			return false;
		ArrayList list = activity.serverConnection.pendingGameMessages;
		while (list.size() > 0 && ((byte[]) list.get(0))[0] != 0)
			list.remove(0);
		if (list.size() == 0)
			sendReady();
		return true;
	}

	@Override
	public synchronized boolean onTick(int deltaTime) {
		// Each state hands over to one step. States 2 and 3 finish the discard or meld, 4 deals
		// red threes, 5 turns up the pile, and 9 ends a delay.
		if (state == 1) {
			if (currentPlayer != 0 && !onlineMode && waitMillis <= 0) {
				runComputerTurn();
				return true;
			}
			// Replays at most one server action per tick, after waitMillis has run out, so each
			// move can be shown.
			if (onlineMode && waitMillis <= 0 && queuedActions.length > 0) {
				if (replayAction(queuedActions[0]))
					queuedActions = FragmentHelper.removeIntRow(queuedActions, 0);
				else {
					queuedActions = new int[0][];
					flushPendingMessages();
				}
			}
		} else if (state == 2) {
			afterDiscard();
			return true;
		} else if (state == 3) {
			afterMeld();
			return true;
		} else if (state == 4) {
			if (waitMillis <= 0)
				dealRedThrees();
			return true;
		} else if (state == 5) {
			turnUpCard();
			return true;
		} else if (state == 9) {
			// After a delay, -1 means the round ended and the game moves to state 6. Any other
			// seat continues in state 1.
			if (currentPlayer < 0) {
				state = 6;
				notifyTurnStart();
			} else
				state = 1;
			return true;
		}
		return false;
	}

	public void dealRedThrees() {
		boolean found = false;
		for (int i = 0; i < seatCount; i++) {
			// Goes round from the dealer. Each red three goes to the team meld and is replaced
			// from the stock, and j-- checks the replacement too.
			currentPlayer = (dealer + i) % seatCount;
			for (int j = 0; j < hands[currentPlayer].length; j++)
				if (isRedThree(hands[currentPlayer][j])) {
					addCardsToMeld(new int[]{hands[currentPlayer][j]}, -1);
					hands[currentPlayer][j] = popStockCard();
					j--;
					if (!isPlayerGone()) {
						pickupCounts[currentPlayer]++;
						stats.redThrees[currentPlayer]++;
					}
					found = true;
				}
		}
		if (found) {
			activity.soundManager.playSound(R.raw.take);
			waitMillis = Math.max(waitMillis, 1);
		}
		sortHands();
		state = 5;
	}

	/**
	 * Red threes 100, jokers 50, deuces and aces 20, ranks 6 to 11 (eights to kings) 10, the rest
	 * 5. A black three (rank 1) gives 5.
	 */
	public int cardPoints(int card) {
		if (isRedThree(card))
			return 100;
		if (isJoker(card))
			return 50;
		int rank = rankOf(card);
		if (rank != 0 && rank != 12) {
			if (rank >= 6)
				return 10;
			return 5;
		}
		return 20;
	}

	// Power with a linear interpolation for the fractional part of the exponent.
	public double power(double base, double exponent) {
		double result = 1.0;
		for (; exponent >= 1.0; exponent -= 1.0)
			result *= base;
		return exponent > 0.0 ? result * ((base - 1.0) * exponent + 1.0) : result;
	}

	/**
	 * Counts a finished game once per game: waiting blocks a second count until onGameStart clears
	 * it.
	 */
	protected void markTurnCounted() {
		if (isPlayerGone()) return;
		if (!waiting) {
			waiting = true;
			int finished = stats.gamesFinished + 1;
			stats.gamesFinished = finished;
			if (finished > stats.gamesStarted)
				stats.gamesStarted = finished;
			stats.pointDifference += teamScores[0] - teamScores[1];
			if (isWinningTeam())
				stats.gamesWon++;
			// Best and worst results are kept by point difference. 0:0 means none has been stored
			// yet.
			if (teamScores[0] - teamScores[1] > stats.bestResult[0] - stats.bestResult[1] || stats.bestResult[0] == 0 && stats.bestResult[1] == 0) {
				stats.bestResult[0] = teamScores[0];
				stats.bestResult[1] = teamScores[1];
			}
			if (teamScores[0] - teamScores[1] < stats.worstResult[0] - stats.worstResult[1] || stats.worstResult[0] == 0 && stats.worstResult[1] == 0) {
				stats.worstResult[0] = teamScores[0];
				stats.worstResult[1] = teamScores[1];
			}
			if (onlineMode && Math.max(teamScores[0], teamScores[1]) >= scoreGoal && !wonFlag)
				activity.serverConnection.playerLimits.onRoundEnded();
		}
	}

	// Probability of getting exactly `wanted` of `available` cards when drawing `drawn` of `total`.
	public double drawProbability(int wanted, int available, int drawn, int total) {
		if (wanted <= available) {
			int misses = drawn - wanted;
			int others = total - available;
			if (misses <= others) {
				double p = 1.0;
				int k = 0;
				for (int i = 0; i < wanted; i++) {
					double factor = (available - i) * (drawn - i);
					p *= factor;
				}
				for (; k < misses; k++) {
					double other = others - k;
					double left = total - k;
					p = p * other / left;
				}
				for (; misses < drawn; misses++) {
					double left = total - misses;
					p /= left;
				}
				for (int i = 2; i <= wanted; i++) {
					double divisor = i;
					p /= divisor;
				}
				return p;
			}
		}
		return 0.0;
	}

	/**
	 * Any placeholder in any hand means the final hands are not all known yet.
	 */
	public boolean allCardsKnown() {
		for (int p = 0; p < seatCount; p++)
			for (int i = 0; i < hands[p].length; i++)
				if (isUnknownCard(hands[p][i]))
					return false;
		return true;
	}

	/**
	 * resolve true means yes. The local answer is sent to the server, and other seats' answers
	 * appear as chat.
	 */
	public synchronized void answerGoOut(boolean resolve, boolean speak) {
		if (onlineMode && speak && currentPlayer == 0 && !isPlayerGone())
			sendSkipVote(resolve);
		if (onlineMode && (currentPlayer != 0 || isPlayerGone())) {
			activity.serverConnection.addChatLine(activity.serverConnection.currentRoom.getName(), activity.serverConnection.seats[currentPlayer], 0, getText(resolve ? R.string.Yes : R.string.No), false);
			addChat(currentPlayer, getText(!resolve ? R.string.No : R.string.Yes), true);
		}
		turnAnswer = resolve ? 1 : 2;
		// Control goes back to the asking partner, two seats on. An offline computer asker resumes
		// after a delay in state 9.
		if ((currentPlayer = (currentPlayer + 2) % seatCount) != 0 && !onlineMode) {
			waitMillis = (100 - GameStorage.meldingSpeed) * 30;
			state = 9;
		} else {
			state = 1;
		}
		if (currentPlayer == 0 && !isPlayerGone())
			timerWarned = true;
		activity.showScreen(ScreenCommand.REMOVE_POPUP);
	}

	// Packet type 2: the seat, then the text.
	protected boolean readChatMessage(DataInputStream dis) throws Exception {
		byte seat = dis.readByte();
		addChat(seat, dis.readUTF(), false);
		return true;
	}

	/**
	 * Packet type 12: the seat, then the answer, where 0 means yes, as sendSkipVote writes it.
	 */
	protected boolean readAnswerMessage(DataInputStream dis) throws Exception {
		byte seat = dis.readByte();
		if (state == 8 && seat == currentPlayer) {
			if (seat == 0 && !isPlayerGone())
				sendSort();
			answerGoOut(dis.readByte() == 0, false);
			return true;
		}
		return flushPendingMessages();
	}

	// Plays a plan of (rank, naturals, wilds) triples built by chooseBestMeld.
	public void playMeldPlan(int[] plan) {
		boolean playAll = GameStorage.computerMeldsAtOnce || meldPointsFor(currentPlayer % 2) == 0;
		for (int p = 0; p < plan.length - 2; p += 3) {
			int[] cards = new int[0];
			int[] hand = hands[currentPlayer];
			int meldIndex = -1;
			// Before the draw, the first triple starts with the pile top, which stands in for one
			// of its naturals.
			if (!tookDiscard && p == 0) {
				cards = FragmentHelper.appendInt(cards, -1);
				plan[1]--;
			}
			// Wilds are taken from the front of the sorted hand and naturals from the back.
			for (int i = 0; i < hand.length; i++)
				if (isWildCard(hand[i]) && plan[p + 2] > 0) {
					cards = FragmentHelper.appendInt(cards, i);
					plan[p + 2]--;
				}
			for (int i = hand.length - 1; i >= 0; i--)
				if (rankOf(hand[i]) == plan[p] && plan[p + 1] > 0) {
					cards = FragmentHelper.appendInt(cards, i);
					plan[p + 1]--;
				}
			int[][] myMelds = melds[currentPlayer % 2];
			int m = 0;
			if (plan[p] != 13) {
				// Finds the team's existing meld of that rank, or the wild meld for rank 13.
				// meldIndex stays -1 when there is none.
				while (m < myMelds.length && !(rankOf(myMelds[m][myMelds[m].length - 1]) == plan[p] && !isRedThree(myMelds[m][0])))
					m++;
			} else {
				while (m < myMelds.length && !isWildCard(myMelds[m][myMelds[m].length - 1]))
					m++;
			}
			if (m < melds[currentPlayer % 2].length)
				meldIndex = m;
			applyMeld(cards, meldIndex);
			if (!playAll)
				return;
		}
	}

	/**
	 * Packet type 11: the server passes on a go-out question from the current seat.
	 */
	protected boolean readDrawMessage(DataInputStream dis) throws Exception {
		byte seat = dis.readByte();
		if (state == 1 && seat == currentPlayer) {
			if (seat == 0 && !isPlayerGone())
				sendSort();
			askGoOut();
			return true;
		}
		return flushPendingMessages();
	}

	public synchronized void askGoOut() {
		// Only asked in 4-seat games and only once per turn.
		if (turnAnswer != 0 || seatCount != 4)
			return;
		if (currentPlayer == 0 && !isPlayerGone())
			sendGoOutRequest();
		if (currentPlayer % 2 != 0 || isPlayerGone()) {
			activity.serverConnection.addChatLine(activity.serverConnection.currentRoom.getName(), activity.serverConnection.seats[currentPlayer], 0, getText(R.string.AskGoOut), false);
			addChat(currentPlayer, getText(R.string.AskGoOut), true);
		}
		// State 8 waits for the partner's answer. The partner becomes currentPlayer for that.
		state = 8;
		if ((currentPlayer = (currentPlayer + 2) % seatCount) == 0 && !isPlayerGone()) {
			activity.soundManager.playSound(R.raw.chat);
			notifyTurnStart();
		}
	}

	public void onChatTemplateSent(int index) {
		if (index == R.string.ChatTemplateSwitchOffVoice) {
			GameScreenFragment screen = activity.gameLoop.screen;
			if (screen != null && screen instanceof GameTableView) {
				GameTableView view = (GameTableView) screen;
				view.markDirty(view.getVoiceX(), view.getVoiceY(), view.getRoundButtonWidth(), view.getRoundButtonHeight());
			}
		}
		// From now on, the turn's actions are batched in pendingMeld.
		if (index == R.string.ChatTemplateSendCompleteTurns)
			autoTakeAllowed = false;
	}

	/*
	 * Searches the melds a computer player can make. The plan is a list of (rank, naturals, wilds)
	 * triples; rank 14 stands for taking the discard pile. Returns null to draw from the stock,
	 * a plan with more than two entries to meld, or a plan whose last entry is the rank to discard.
	 */
	public int[] chooseBestMeld(int[] handRanks, int[][] meldSizes, int[][] meldWilds) {
		// handRanks and the two meld arrays are changed in place while a plan is tried, and
		// restored when it is taken back. The caller's arrays come back unchanged.
		int[] pileRanks = countPileRanks();
		computeOpponentOdds(handRanks, pileRanks, meldSizes, meldWilds);
		int[] teamSizes = meldSizes[currentPlayer % 2];
		int[] teamWilds = meldWilds[currentPlayer % 2];
		discardValue = pileValue(handRanks, meldSizes, pileRanks);
		int cardsLeft = hands[currentPlayer].length;
		int[] plan = new int[0];
		int minPoints = minMeldPoints(currentPlayer % 2);
		int points = meldPointsFor(currentPlayer % 2);
		int handPoints = handRanks[13] * 50;
		int pilePoints = pileRanks[13] * 50;
		int pileCards = discardPile.length;
		// Before the team's first meld, red threes in the pile go to the meld and not to the hand.
		if (points == 0)
			for (int i = 0; i < discardPile.length; i++)
				if (isRedThree(discardPile[i]))
					pileCards--;
		for (int rank = 0; rank < 13; rank++) {
			handPoints += cardPoints(rank) * handRanks[rank];
			pilePoints += cardPoints(rank) * pileRanks[rank];
		}
		if (!tookDiscard) {
			if (!canTakeDiscard())
				return null;
			// The easiest level takes from the stock unless the team already melds the top rank
			// and the pile is open to it.
			if (difficulty == 1 && (teamSizes[rankOf(discardPile[discardPile.length - 1])] == 0 || canTakePile(currentPlayer % 2)))
				return null;
		}
		int canastas = 0;
		for (int rank = 2; rank <= 13; rank++)
			if (teamSizes[rank] >= 7)
				canastas++;
		double bestScore;
		boolean limited;
		int pickupDepth;
		int depth;
		int wildsUsed;
		boolean goesOut;
		int[] best;
		// Searches pile plans first: rank 14 stands for a meld with the pile top. Its naturals
		// start at 2 when the pile needs a pair, and at 1 when the pile top would go onto a
		// canasta that cannot grow.
		if (!tookDiscard && canTakeDiscard()) {
			int topRank = rankOf(discardPile[discardPile.length - 1]);
			handRanks[topRank]++;
			pileRanks[topRank]--;
			plan = new int[]{14, 0};
			if (canTakePile(currentPlayer % 2))
				plan[1] = 2;
			else if (!config.canAddToCanasta && teamSizes[topRank] >= 7)
				plan[1] = 1;
			bestScore = 0.0;
			limited = true;
			depth = 1;
			wildsUsed = 0;
			goesOut = false;
			pickupDepth = -1;
			best = null;
		} else {
			// limited tries every count of naturals and wilds. Without it, with more than 15 cards
			// and the minimum met, each rank takes only the count that scores best, which keeps
			// the search small.
			limited = !(cardsLeft > 15 && points >= minPoints);
			best = null;
			bestScore = 0.0;
			depth = 0;
			goesOut = false;
			pickupDepth = -1;
			wildsUsed = 0;
		}
		// depth % 3 selects the slot: 0 the meld rank, 1 the naturals, or the discard rank when
		// the rank slot holds 0, and 2 the wilds. Ranks are tried downwards.
		while (depth >= 0) {
			if (plan.length <= depth)
				plan = FragmentHelper.appendInt(plan, depth % 3 == 0 ? 13 : 0);
			else if (depth % 3 == 0) {
				if (depth == 0 && plan[depth] == 14) {
					handRanks[rankOf(discardPile[discardPile.length - 1])]--;
					pileRanks[rankOf(discardPile[discardPile.length - 1])]++;
					limited = !(cardsLeft > 15 && points >= minPoints);
				}
				plan[depth]--;
			} else
				plan[depth]++;
			int slot = depth % 3;
			int canastaBonus = 300;
			if (slot == 0) {
				// choose the rank of the next meld
				if (depth >= 3) {
					int prev = depth - 3;
					// Each later meld takes a lower rank than the one before, except right after
					// the pile comes in, so no set of melds is tried twice.
					if (plan[depth] >= plan[prev] && depth != pickupDepth + 1)
						plan[depth] = plan[prev] - 1;
				}
				if (!wildsAllowed && plan[depth] == 13)
					plan[depth]--;
				if (pickupDepth <= 0 && plan[0] == 14) {
					if (plan[depth] == rankOf(discardPile[discardPile.length - 1]))
						plan[depth]--;
				}
				// Black threes are only tried when they finish the hand.
				if (plan[depth] == 1 && (cardsLeft > handRanks[1] + (!tookDiscard && pickupDepth < 0 ? 0 : 1) || plan[0] == 14 && pickupDepth < 0))
					plan[depth]--;
				// Rank 0 cannot be a natural meld. Reaching it means all melds are placed and a
				// discard is chosen next, but only once the initial minimum is met or nothing is
				// melded yet.
				if (cardsLeft != 0 && plan[depth] >= 0 && (plan[depth] != 0 || points <= 0 || points >= minPoints)
						&& (plan[depth] != 0 || plan[0] != 14 || pickupDepth >= 0)) {
					depth++;
					if (depth < plan.length)
						plan[depth] = -1;
				} else {
					// Backtracking: each triple taken back adds its cards and points back to the
					// hand. Taking back the triple that brought the pile in removes the pile from
					// the hand again.
					int stopDepth = limited ? depth - 1 : pickupDepth;
					while (depth > stopDepth) {
						if (--depth > 0) {
							int rankSlot = depth - 2;
							int rank = plan[rankSlot] == 14 ? rankOf(discardPile[discardPile.length - 1]) : plan[rankSlot];
							int naturalSlot = depth - 1;
							cardsLeft += plan[depth] + plan[naturalSlot];
							wildsUsed -= plan[depth];
							int meldedPoints = Math.max(0, Math.min(plan[depth], handRanks[13] - wildsUsed)) * 50
									+ (plan[depth] - Math.max(0, Math.min(plan[depth], handRanks[13] - wildsUsed))) * cardPoints(0)
									+ plan[naturalSlot] * cardPoints(rank);
							points -= meldedPoints;
							handPoints += meldedPoints;
							if (teamSizes[rank] - plan[naturalSlot] - plan[depth] < 7 && teamSizes[rank] >= 7) {
								points -= rank != 13 ? teamWilds[rank] > 0 ? 300 : 500 : 1000;
								canastas--;
							}
							if (teamSizes[rank] - plan[naturalSlot] - plan[depth] >= 7 && teamWilds[rank] == plan[depth] && plan[depth] > 0)
								points += 200;
							handRanks[rank] += plan[naturalSlot];
							teamSizes[rank] -= plan[naturalSlot] + plan[depth];
							teamWilds[rank] -= plan[depth];
							if (depth == pickupDepth) {
								for (int r = 0; r < handRanks.length; r++)
									handRanks[r] -= pileRanks[r];
								cardsLeft -= pileCards;
								handPoints -= pilePoints;
								if (points >= minPoints) {
									if (plan[depth] > 0)
										depth--;
									else
										depth -= 2;
								}
								pickupDepth = -1;
								limited = true;
							}
						}
						if (depth > stopDepth)
							depth -= 2;
					}
				}
				continue;
			}
			if (slot == 1) {
				// choose the number of naturals, or the rank to discard when the rank slot is 0
				int rankSlot = depth - 1;
				// The rank slot holds 0, so this slot tries each discard rank from 0 to 13.
				if (plan[rankSlot] != 0) {
					int rank = plan[rankSlot] == 14 ? rankOf(discardPile[discardPile.length - 1]) : plan[rankSlot];
					if (rank != 13 || plan[depth] <= 0) {
						if (limited) {
							// With limited set, a new meld starts at 2 naturals, or 3 when the
							// minimum is already passed and the hand holds 3.
							if (rank != 13 && plan[depth] < 2 && teamSizes[rank] == 0) {
								if (points > minPoints && handRanks[rank] >= 3)
									plan[depth] = 3;
								else
									plan[depth] = 2;
							}
							if (plan[depth] <= handRanks[rank]) {
								if (rank == 1)
									plan[depth] = handRanks[rank];
								depth++;
								if (depth < plan.length)
									plan[depth] = -1;
								continue;
							}
						} else if (rank == 13
								|| (handRanks[rank] != 0 || teamSizes[rank] != 0) && (teamSizes[rank] != 0 || handRanks[rank] >= 3) && rank != 1) {
							double bestCountScore = 0.0;
							int bestCount = -1;
							// Tries each count of cards for this rank, within the wild limits and
							// the rule that a refused go-out keeps a card, and keeps the count
							// that evaluatePosition scores best.
							for (int count = 0; count <= (rank != 13 ? handRanks[rank] + 1 : handRanks[0] + handRanks[13] - wildsUsed); count++) {
								if ((teamSizes[rank] > 0 || count == 0 || count >= 3)
										&& (rank == 13 && count <= handRanks[rank] || teamWilds[rank] < 3 && wildsUsed + count - handRanks[rank] <= handRanks[0] + handRanks[13]
										&& (teamWilds[rank] + count - handRanks[rank]) * 2 < teamSizes[rank] + count)
										&& (turnAnswer != 2 || count + 1 < (!tookDiscard && plan[0] != 14 ? cardsDrawnPerTurn() : 0) + cardsLeft)) {
									int wilds;
									if (rank != 13)
										wilds = Math.max(0, count - handRanks[rank]);
									else
										wilds = count;
									int naturals = count - wilds;
									handRanks[rank] -= naturals;
									teamSizes[rank] += count;
									teamWilds[rank] += wilds;
									int used = wildsUsed + wilds;
									int meldedPoints = Math.max(0, Math.min(wilds, handRanks[13] - used)) * 50
											+ (wilds - Math.max(0, Math.min(wilds, handRanks[13] - used))) * cardPoints(0) + cardPoints(rank) * naturals;
									if (teamSizes[rank] - count < 7 && teamSizes[rank] >= 7) {
										points += rank != 13 ? teamWilds[rank] > 0 ? 300 : 500 : 1000;
										canastas++;
									} else if (teamSizes[rank] - count >= 7 && wilds > 0 && teamWilds[rank] == wilds) {
										points -= 200;
									}
									double score = evaluatePosition(handRanks, meldSizes, meldWilds, pickupDepth >= 0 ? null : pileRanks, handPoints - meldedPoints, points + meldedPoints, minPoints,
											cardsLeft - count, used, -1);
									if (bestCount < 0 || score > bestCountScore) {
										bestCountScore = score;
										bestCount = count;
									}
									if (teamSizes[rank] - count < 7 && teamSizes[rank] >= 7) {
										int bonus;
										if (rank != 13) {
											if (teamWilds[rank] > 0)
												bonus = 300;
											else
												bonus = 500;
										} else
											bonus = 1000;
										points -= bonus;
										canastas--;
									} else {
										points = teamSizes[rank] - count >= 7 && wilds > 0 && teamWilds[rank] == wilds ? points + 200 : points;
									}
									handRanks[rank] += naturals;
									teamSizes[rank] -= count;
									teamWilds[rank] -= wilds;
									wildsUsed = used - wilds;
								}
							}
							if (bestCount <= 0) {
								depth--;
								continue;
							}
							int wilds;
							if (rank != 13)
								wilds = Math.max(0, bestCount - handRanks[rank]);
							else
								wilds = bestCount;
							int naturals = bestCount - wilds;
							plan[depth] = naturals;
							cardsLeft -= bestCount;
							handRanks[rank] -= naturals;
							teamSizes[rank] += bestCount;
							teamWilds[rank] += wilds;
							wildsUsed += wilds;
							int meldedPoints = Math.max(0, Math.min(wilds, handRanks[13] - wildsUsed)) * 50
									+ (wilds - Math.max(0, Math.min(wilds, handRanks[13] - wildsUsed))) * cardPoints(0) + cardPoints(rank) * naturals;
							points += meldedPoints;
							handPoints -= meldedPoints;
							if (teamSizes[rank] - bestCount < 7 && teamSizes[rank] >= 7) {
								points += rank != 13 ? teamWilds[rank] > 0 ? 300 : 500 : 1000;
								canastas++;
							} else if (teamSizes[rank] - bestCount >= 7 && wilds > 0 && teamWilds[rank] == wilds) {
								points -= 200;
							}
							int wildSlot = depth + 1;
							if (wildSlot < plan.length)
								plan[wildSlot] = wilds;
							else
								plan = FragmentHelper.appendInt(plan, wilds);
							// Emptying the hand ends the search here when enough canastas stand
							// and going out was not refused. Otherwise the triple is taken back at
							// once.
							if (cardsLeft == 0 && (plan[0] != 14 || pickupDepth >= 0)) {
								if (canastas >= goOutCanastas && turnAnswer != 2) {
									double score = evaluatePosition(handRanks, meldSizes, meldWilds, pickupDepth >= 0 ? null : pileRanks, handPoints, points, minPoints, cardsLeft, wildsUsed, -1);
									if (best == null || score >= bestScore) {
										int size;
										if (pickupDepth >= 0)
											size = pickupDepth + 1;
										else
											size = wildSlot + 1;
										best = new int[size];
										System.arraycopy(plan, 0, best, 0, size);
										bestScore = score;
										goesOut = true;
									}
									depth = wildSlot + 1;
									if (depth < plan.length)
										plan[depth] = 13;
									continue;
								}
								if (teamSizes[rank] - bestCount < 7 && teamSizes[rank] >= 7) {
									if (rank != 13) {
										if (teamWilds[rank] <= 0)
											canastaBonus = 500;
									} else
										canastaBonus = 1000;
									points -= canastaBonus;
									canastas--;
								} else if (teamSizes[rank] - bestCount >= 7 && wilds > 0 && teamWilds[rank] == wilds) {
									points -= 200;
								}
								cardsLeft += bestCount;
								handRanks[rank] += naturals;
								teamSizes[rank] -= bestCount;
								teamWilds[rank] -= wilds;
								handPoints += meldedPoints;
								depth = wildSlot - 2;
								wildsUsed -= wilds;
								points -= meldedPoints;
								continue;
							}
							depth = wildSlot + 1;
							if (depth < plan.length)
								plan[depth] = 13;
							continue;
						}
					}
					depth--;
					continue;
				}
				if (plan[depth] > 13) {
					depth--;
					continue;
				}
				if (handRanks[plan[depth]] >= 1 && (plan[depth] != 0 || wildsUsed < handRanks[0] + handRanks[13]) && (plan[depth] != 13 || wildsUsed < handRanks[13])) {
					// Cards left after discarding, counting the coming draw when the stock has not
					// been drawn yet and no pile was taken.
					int remaining = cardsLeft - 1 + (!tookDiscard && pickupDepth < 0 ? cardsDrawnPerTurn() : 0);
					if (remaining > 0 || remaining <= 0 && (!limited || canastas >= goOutCanastas && turnAnswer != 2)) {
						handRanks[plan[depth]]--;
						int[] pile = pickupDepth >= 0 ? null : pileRanks;
						double score = evaluatePosition(handRanks, meldSizes, meldWilds, pile, handPoints, points, minPoints, remaining <= 0 && (canastas < goOutCanastas || turnAnswer == 2) ? 1 : remaining, wildsUsed,
								plan[depth]);
						handRanks[plan[depth]]++;
						if (best == null || score > bestScore) {
							int size;
							if (pickupDepth >= 0)
								size = pickupDepth + 1;
							else
								size = depth + 1;
							best = new int[size];
							System.arraycopy(plan, 0, best, 0, size);
							goesOut = remaining <= 0;
							// Before the draw, any plan without the pile that beats the best pile
							// plan so far means drawing from the stock.
							if (!tookDiscard && plan[0] != 14)
								return null;
							bestScore = score;
						}
					}
				}
				continue;
			}
			// choose the number of wild cards
			int rankSlot = depth - 2;
			int rank;
			if (plan[rankSlot] == 14)
				rank = rankOf(discardPile[discardPile.length - 1]);
			else
				rank = plan[rankSlot];
			// No more wilds can be used than the hand holds.
			if (wildsUsed + plan[depth] > handRanks[0] + handRanks[13]) {
				depth--;
			} else {
				if ((rank == 13 || plan[depth] + teamWilds[rank] <= plan[depth - 1] + teamSizes[rank] - teamWilds[rank] && plan[depth] + teamWilds[rank] <= 3)
						&& (rank != 1 || plan[depth] <= 0)) {
					// Wilds are not added while naturals of that rank stay unused, once the
					// minimum is passed.
					if (rank != 13 && plan[depth] > 0 && plan[depth - 1] < handRanks[rank] && points > minPoints) {
						depth--;
						continue;
					}
					int naturalSlot = depth - 1;
					if (plan[depth] + plan[naturalSlot] > 0
							&& plan[depth] + plan[naturalSlot] + (!config.canAddToCanasta && teamSizes[rank] >= 7 && plan[rankSlot] == 14 ? 0 : teamSizes[rank]) >= 3) {
						int remaining = cardsLeft - (plan[depth] + plan[naturalSlot]);
						handRanks[rank] -= plan[naturalSlot];
						teamSizes[rank] += plan[naturalSlot] + plan[depth];
						teamWilds[rank] += plan[depth];
						int meldedPoints = Math.max(0, Math.min(plan[depth], handRanks[13] - wildsUsed)) * 50
								+ (plan[depth] - Math.max(0, Math.min(plan[depth], handRanks[13] - wildsUsed))) * cardPoints(0) + plan[naturalSlot] * cardPoints(rank);
						points += meldedPoints;
						handPoints -= meldedPoints;
						if (teamSizes[rank] - plan[naturalSlot] - plan[depth] < 7 && teamSizes[rank] >= 7) {
							if (rank != 13) {
								if (teamWilds[rank] <= 0)
									canastaBonus = 500;
							} else
								canastaBonus = 1000;
							points += canastaBonus;
							canastas++;
						}
						if (teamSizes[rank] - plan[naturalSlot] - plan[depth] >= 7 && teamWilds[rank] == plan[depth] && plan[depth] > 0)
							points -= 200;
						wildsUsed += plan[depth];
						int newCardsLeft;
						// When the pile meld reaches the minimum, the pile joins the hand for the
						// rest of the search, and more than 15 cards turn off limited.
						if (plan[0] == 14 && pickupDepth < 0 && points >= minPoints) {
							// the initial meld is reached, so the pile is taken into the hand
							for (int r = 0; r < handRanks.length; r++)
								handRanks[r] += pileRanks[r];
							handPoints += pilePoints;
							pickupDepth = depth;
							if ((newCardsLeft = remaining + pileCards) > 15)
								limited = false;
						} else
							newCardsLeft = remaining;
						// Going out right here: with the pile taken, or without it when the draw
						// is already done or is one card.
						if (newCardsLeft == 0 && (plan[0] != 14 && (tookDiscard || cardsDrawnPerTurn() == 1) || pickupDepth >= 0) && canastas >= goOutCanastas && turnAnswer != 2) {
							double score = evaluatePosition(handRanks, meldSizes, meldWilds, pickupDepth >= 0 ? null : pileRanks, handPoints, points, minPoints, newCardsLeft, wildsUsed, -1);
							if (best == null || score >= bestScore) {
								int size;
								if (pickupDepth >= 0)
									size = pickupDepth + 1;
								else
									size = depth + 1;
								best = new int[size];
								System.arraycopy(plan, 0, best, 0, size);
								bestScore = score;
								goesOut = true;
							}
						}
						depth++;
						if (depth < plan.length)
							plan[depth] = 14;
						cardsLeft = newCardsLeft;
					}
					continue;
				}
				depth--;
			}
		}
		// Before the draw, only a pile plan is played directly. Anything else means drawing first.
		if (!tookDiscard && (best == null || best[0] != 14))
			return null;
		if (best == null)
			return null;
		if (best[0] == 14)
			best[0] = rankOf(discardPile[discardPile.length - 1]);
		else
			best = reduceMelds(best, teamSizes);
		// Before going out, seats 0 and 2 in a 4-seat game ask the partner while the stock still
		// lasts two more draws.
		if (goesOut && turnAnswer == 0 && seatCount == 4 && hasStockFor(2) && currentPlayer % 2 == 0)
			askGoOut();
		return best;
	}

	public synchronized boolean canGoOutNow() {
		// Only the local seat, on its own turn in 4-seat games, and only before the partner has
		// been asked.
		return !gameEnded && state == 1 && turnAnswer == 0 && seatCount == 4 && currentPlayer == 0 && !isPlayerGone();
	}

	public synchronized boolean readFullState(DataInputStream dis) throws Exception {
		// A full state is refused while a discard, meld or delay is being shown, or while queued
		// actions wait. It returns false then.
		if (this.state != 2 && this.state != 3 && this.state != 9 && (this.state != 1 || queuedActions.length <= 0)) {
			byte state = dis.readByte();
			// When the server has moved on from the end of a round, the round is first scored and
			// a new game or round set up locally, and then overwritten.
			if ((this.state == 18 || this.state == 7 || this.state == 6) && state != 18 && state != 7 && state != 6 && state != 10
					&& state != 19) {
				if (this.state == 6)
					scoreRoundEnd();
				if (isWaiting())
					onGameStart();
				else
					startNewRound();
			}
			currentPlayer = dis.readByte();
			dealer = dis.readByte();
			lastDiscarder = dis.readByte();
			// In these flags, a byte of 0 stands for true.
			gameEnded = dis.readByte() == 0;
			tookDiscard = dis.readByte() == 0;
			pileFrozen = dis.readByte() == 0;
			doubleBonus = dis.readByte() == 0;
			// The server's seconds can only lower the reserve, clamped at 0.
			turnTimeLeft = Math.max(0, Math.min(turnTimeLeft, dis.readShort() * 1000));
			turnNumber = dis.readShort();
			turnStep = dis.readByte();
			for (int i = 0; i < seatCount; i++) {
				hands[i] = new int[dis.readByte()];
				if (hands[i].length > 0) {
					// Only the first known cards of each hand are sent. The rest become
					// placeholders.
					byte known = dis.readByte();
					for (int j = 0; j < hands[i].length; j++)
						hands[i][j] = j < known ? dis.readByte() : nextUnknownCard();
				}
			}
			melds = new int[2][][];
			for (int i = 0; i < 2; i++) {
				teamScores[i] = dis.readShort();
				melds[i] = new int[dis.readByte()][];
				for (int j = 0; j < melds[i].length; j++)
					melds[i][j] = FragmentHelper.readByteIntArray(dis);
			}
			discardPile = FragmentHelper.readByteIntArray(dis);
			stock = new int[dis.readByte()];
			// Known stock cards are listed from the top, with negative ids for unknown ones, and
			// are placed from the last element down.
			int[] knownStock = FragmentHelper.readByteIntArray(dis);
			for (int i = 0; i < stock.length; i++)
				stock[stock.length - 1 - i] = i < knownStock.length && knownStock[i] >= 0 ? knownStock[i] : nextUnknownCard();
			savedTookDiscard = dis.readByte() == 0;
			savedDiscardPile = FragmentHelper.readByteIntArray(dis);
			byte savedHandSize = dis.readByte();
			int[] hand = FragmentHelper.readByteIntArray(dis);
			savedHand = hand;
			// A saved hand of the wrong length is replaced by placeholders of the right size.
			if (savedHandSize > 0 && (hand == null || hand.length != savedHandSize)) {
				savedHand = new int[savedHandSize];
				for (int i = 0; i < savedHand.length; i++)
					savedHand[i] = nextUnknownCard();
			}
			tableMelds = new int[dis.readByte()][];
			for (int i = 0; i < tableMelds.length; i++)
				tableMelds[i] = FragmentHelper.readByteIntArray(dis);
			if (!isPlayerGone())
				recomputeTurnState();
			if (gameEnded) {
				if (!isFriendlyGame())
					this.state = 19;
				else
					activity.showScreen(ScreenCommand.DIALOG_OTHERS_HAS_LEFT);
			} else if (state == 19 || this.state == 19 || (this.state == 18 || this.state == 7 || this.state == 6 || this.state == 10)
					&& (state == 18 || state == 7 || state == 6 || state == 10)) {
				// The server's totals already include this round, and scoreRoundEnd adds it again
				// when state 6 ends, so the round is taken off here once all hands are known.
				if (this.state == 6 && state != 6) {
					if (allCardsKnown()) {
						teamScores[0] -= scoreOfPlayer(0);
						teamScores[1] -= scoreOfPlayer(1);
					} else
						this.state = state;
				}
			} else
				this.state = state;
			if (this.state != 8)
				activity.showScreen(ScreenCommand.REMOVE_POPUP);
			notifyTurnStart();
			pendingMeld = new int[0][];
			queuedActions = new int[0][];
			if (this.state == 18 && !isPlayerGone())
				sendReady();
			GameTableView view = getGameFragment();
			if (view != null) {
				view.needsRebuild = true;
				view.selectedCards = new int[0];
			}
			return true;
		}
		return false;
	}

	public boolean hasEnoughCanastas(int team) {
		// The argument is reduced modulo 2, so a seat or a team may be passed.
		int[][] teamMelds = melds[team % 2];
		int canastas = 0;
		for (int i = 0; i < teamMelds.length; i++)
			if (teamMelds[i].length >= 7)
				canastas++;
		return canastas >= goOutCanastas;
	}

	public synchronized boolean canTakeDiscard() {
		// The pile cannot be taken when it is empty, when the draw is done, or when its top is a
		// black three or a wild.
		return !tookDiscard && discardPile.length > 0 && !isBlackThree(discardPile[discardPile.length - 1]) && !isWildCard(discardPile[discardPile.length - 1]);
	}

	public synchronized void writeState(DataOutputStream dos, boolean full) throws Exception {
		dos.writeByte(state);
		// The layout must match readGameState. The jokers canasta counter is only written when
		// wild melds are allowed.
		if (state != 0) {
			dos.writeBoolean(tookDiscard);
			dos.writeBoolean(pileFrozen);
			dos.writeBoolean(doubleBonus);
			if (full) {
				dos.writeBoolean(wildsAllowed);
				dos.writeInt(scoreGoal);
			}
			dos.writeByte(currentPlayer);
			dos.writeByte(dealer);
			dos.writeByte(lastDiscarder);
			dos.writeByte(seatCount);
			dos.writeByte(goOutCanastas);
			for (int i = 0; i < seatCount; i++) {
				FragmentHelper.writeIntArray(dos, hands[i]);
				FragmentHelper.writeIntArray(dos, rankCounts[i]);
			}
			FragmentHelper.writeIntArray(dos, stock);
			FragmentHelper.writeIntArray(dos, discardPile);
			FragmentHelper.writeIntArray(dos, lastDiscardRank);
			FragmentHelper.writeIntArray(dos, teamScores);
			for (int i = 0; i < 2; i++) {
				dos.writeByte(melds[i].length);
				for (int j = 0; j < melds[i].length; j++)
					FragmentHelper.writeIntArray(dos, melds[i][j]);
			}
			FragmentHelper.writeIntArray(dos, pickupCounts);
			dos.writeByte(redThreesMelded);
			dos.writeByte(meldedCardCount);
			if (wildsAllowed)
				dos.writeByte(jokerCanastas);
			dos.writeByte(naturalCanastas);
			dos.writeByte(mixedCanastas);
			dos.writeInt(turnStartMeldPoints);
			dos.writeByte(pileCardsTaken);
		}
		if (full)
			writeByteArray(dos, savedState);
	}

	/**
	 * Removes the last element by copying the rest into a new array that is one shorter.
	 */
	public int popStockCard() {
		int[] old = stock;
		int count = old.length - 1;
		int[] rest = new int[count];
		int card = old[old.length - 1];
		System.arraycopy(old, 0, rest, 0, count);
		stock = rest;
		return card;
	}

	public void writeByteArray(DataOutputStream dos, byte[] data) throws Exception {
		if (data == null) {
			dos.writeShort(-1);
		} else {
			dos.writeShort(data.length);
			for (int i = 0; i < data.length; i++)
				dos.writeByte(data[i]);
		}
	}

	// Points the opponents may gain when a card of this rank is discarded.
	public int discardRisk(int rank, int[] handRanks, int[][] meldSizes, int[][] meldWilds, int[] pileRanks) {
		if (rank != 0 && rank != 13) {
			if (rank == 1)
				return 73;
			int[] counts = new int[2];
			counts[0] = meldSizes[0][rank];
			counts[1] = meldSizes[1][rank];
			counts[currentPlayer % 2] += handRanks[rank];
			// Only level 5 counts the cards the other seats are known to hold.
			if (difficulty == 5) {
				for (int p = 0; p < seatCount; p++)
					if (p != currentPlayer)
						counts[p % 2] += rankCounts[p][rank];
			}
			int opponents = (currentPlayer + 1) % 2;
			if (counts[opponents] + (pileRanks == null ? 0 : pileRanks[rank]) >= 7)
				return cardPoints(rank);
			return cardPoints(rank) + ((meldWilds[opponents][rank] == 0 ? 500 : 300) >> 7 - counts[opponents] - (pileRanks != null ? pileRanks[rank] : 0));
		}
		return 215;
	}

	/**
	 * Worth of keeping the hand. Each unused wild counts 215. After the initial meld, black threes
	 * give 73 and pairs gain by how many copies of their rank are still unseen. Before it, black
	 * threes give 15 and high pairs and triples give more; three aces give 40 * 3 * 3 / 2 = 180.
	 */
	public int estimateHandValue(int[] handRanks, int[][] meldSizes, int[][] meldWilds, int[] pileRanks, int wildsUsed, int meldScore, int minPoints, int cardsLeft, int discardRank) {
		int base = (handRanks[0] + handRanks[13] - wildsUsed) * 215;
		int value;
		int wildPenalty;
		if (meldScore > 0) {
			value = base + handRanks[1] * 73;
			for (int rank = 2; rank < 13; rank++) {
				if (handRanks[rank] > 0) {
					int unseen = 8 - meldSizes[0][rank] + meldWilds[0][rank] - meldSizes[1][rank] + meldWilds[1][rank] - handRanks[rank];
					if (pileRanks != null)
						unseen -= pileRanks[rank];
					if (rank == discardRank)
						unseen--;
					if (handRanks[rank] >= 2)
						value += difficulty <= 3 ? unseen * 5 : unseen * 20 + (pileRanks != null ? pileRanks[rank] * 10 : 0) + handRanks[rank];
					if (difficulty >= 4)
						value += unseen;
				}
			}
			wildPenalty = 150;
		} else {
			value = base + handRanks[1] * 15;
			for (int rank = 2; rank < 13; rank++)
				if (handRanks[rank] > 0)
					value += (rank == 12 ? 40 : rank >= 6 ? 20 : 0) * handRanks[rank] * Math.min(handRanks[rank], 3) / 2;
			wildPenalty = 10000;
		}
		// Discarding a wild costs 150, or 10000 before the first meld, unless in 2-seat games the
		// hand holds at least as many wilds as wildsWanted.
		if ((discardRank == 0 || discardRank == 13) && (seatCount != 2 || handRanks[0] + handRanks[13] < wildsWanted(handRanks, meldSizes, meldWilds)))
			value -= wildPenalty;
		// Late in the round without a meld, a penalty grows with the minimum. At 90 points it is
		// 90 / 30 * 300 = 900.
		if ((seatCount == 4 || cardsDrawnPerTurn() == 2) && meldScore == 0 && stock.length < 108 - seatCount * config.cardsDealt - cardsDrawnPerTurn() * 8)
			value -= minPoints / 30 * 300;
		// Before the draw, with the pile not yet taken, each card to be drawn adds 80.
		return !tookDiscard && pileRanks != null ? value + cardsDrawnPerTurn() * 80 : value;
	}

	/**
	 * wildFirst true sums mixed canastas at 300, false sums natural ones at 500. Wild-only
	 * canastas are left out.
	 */
	public int canastaBonus(int team, boolean wildFirst) {
		int[][] teamMelds = melds[team];
		int bonus = 0;
		for (int i = 0; i < teamMelds.length; i++)
			if (teamMelds[i].length >= 7 && isWildCard(teamMelds[i][0]) == wildFirst && !isWildCard(teamMelds[i][6]))
				bonus += wildFirst ? 300 : 500;
		return bonus;
	}

	public int cardsDrawnPerTurn() {
		return config.cardsDrawn;
	}

	public int dealerBonus(int team) {
		// Java's -1 % 2 is -1, so when nobody went out, neither team gets the bonus.
		if (lastDiscarder % 2 == team) {
			if (doubleBonus)
				return 200;
			return 100;
		}
		return 0;
	}

	// Chance that the current player does not go out soon with the given hand.
	public double goOutProbability(int[] handRanks, int[][] meldSizes, int[][] meldWilds, int cardsLeft, int wildsUsed) {
		// Chooses the goOutCanastas best target ranks by estimateRankValue, counts the cards and
		// wilds they still need, and measures clutter from singles and loose cards.
		int needed = goOutCanastas;
		int[] targets = new int[needed];
		int loose = cardsLeft - handRanks[0] - handRanks[13] + wildsUsed - handRanks[1];
		int blocked = 2;
		for (int rank = 2; rank <= 13; rank++) {
			if (meldSizes[(currentPlayer + 1) % 2][rank] - meldWilds[(currentPlayer + 1) % 2][rank] < 5 || rank == 13 && wildsAllowed) {
				int k;
				for (k = 0; k < needed && targets[k] != 0; k++) {
					if (estimateRankValue(rank, handRanks, meldSizes, meldWilds, wildsUsed) >= estimateRankValue(targets[k], handRanks, meldSizes, meldWilds, wildsUsed)) {
						if (estimateRankValue(rank, handRanks, meldSizes, meldWilds, wildsUsed) != estimateRankValue(targets[k], handRanks, meldSizes, meldWilds, wildsUsed))
							break;
						int team = currentPlayer % 2;
						if (meldWilds[team][rank] >= meldWilds[team][targets[k]]
								&& (meldWilds[team][rank] != meldWilds[team][targets[k]] || handRanks[rank] <= handRanks[targets[k]]))
							break;
					}
				}
				if (k < needed) {
					for (int j = needed - 1; j >= k + 1; j--)
						targets[j] = targets[j - 1];
					targets[k] = rank;
				}
			}
			if (rank != 13 && meldSizes[(currentPlayer + 1) % 2][rank] + handRanks[rank] >= 2)
				blocked++;
			if (rank != 13)
				loose -= handRanks[rank];
		}
		double singles = 0.0;
		int pairs = 0;
		for (int rank = 1; rank < 13; rank++) {
			if (handRanks[rank] > 0 && handRanks[rank] < 3 && meldSizes[currentPlayer % 2][rank] == 0) {
				if (handRanks[rank] == 2 && rank != 1)
					pairs++;
				else {
					double count = handRanks[rank];
					singles += count;
				}
			}
		}
		int wildsNeeded = 0;
		int cardsNeeded = 0;
		int naturalsHeld = 0;
		for (int i = 0; i < goOutCanastas; i++) {
			if (targets[i] == 0) {
				cardsNeeded += 7;
				wildsNeeded += 3;
			} else if (targets[i] != 13 && meldSizes[currentPlayer % 2][targets[i]] + handRanks[targets[i]] < 7) {
				int missing = 7 - estimateRankValue(targets[i], handRanks, meldSizes, meldWilds, wildsUsed);
				cardsNeeded += missing;
				naturalsHeld += handRanks[targets[i]];
				wildsNeeded += Math.min(3 - meldWilds[currentPlayer % 2][targets[i]], missing);
			} else if (targets[i] == 13 && meldSizes[currentPlayer % 2][targets[i]] + handRanks[0] + handRanks[13] - wildsUsed < 7) {
				int missing = 7 - estimateRankValue(13, handRanks, meldSizes, meldWilds, wildsUsed);
				cardsNeeded += missing;
				wildsNeeded += missing;
			}
		}
		int wildsPlaced = Math.min(wildsNeeded, handRanks[0] + handRanks[13] - wildsUsed);
		int stillNeeded = cardsNeeded - wildsPlaced;
		int held = naturalsHeld + wildsPlaced;
		double looseCards = loose;
		double openRanks = 14 - blocked;
		double clutter = singles + looseCards * openRanks / 14.0;
		if (seatCount == 2 && cardsDrawnPerTurn() == 1) {
			double extraWilds = Math.max(0, handRanks[0] + handRanks[13] - wildsUsed - wildsWanted(handRanks, meldSizes, meldWilds));
			clutter += extraWilds;
		}
		double unmatchedPairs = Math.max(0, pairs - (handRanks[0] + handRanks[13] - wildsUsed - wildsPlaced));
		clutter = clutter + unmatchedPairs * 1.4;
		double drawFactor = seatCount == 4 && stillNeeded + held < cardsLeft + hands[(currentPlayer + 2) % seatCount].length ? cardsDrawnPerTurn() == 2 ? 0.8 : 0.5 : cardsDrawnPerTurn() == 2 ? 0.7 : 0.3;
		// The result multiplies powers that shrink with clutter, with cards beyond 15 and with
		// needs the hand cannot cover. For clutter 2, 12 cards and 1 card still needed, it is
		// about 0.86 * 1 * 1 * 0.7, or 0.6.
		return (1.0 * power(0.93, clutter) + 0.0) * power(0.9, Math.max(0, cardsLeft - 15)) * power(drawFactor, Math.max(0, stillNeeded + held - cardsLeft))
				* power(0.7, stillNeeded);
	}

	public int wildCanastaBonus(int team) {
		int[][] teamMelds = melds[team];
		int bonus = 0;
		for (int i = 0; i < teamMelds.length; i++)
			if (teamMelds[i].length >= 7 && isWildCard(teamMelds[i][0]) && isWildCard(teamMelds[i][6]))
				bonus += 1000;
		return bonus;
	}

	// Chance that the next opponent takes the discard pile when a card of this rank is discarded.
	public double opponentPickupProbability(int rank, int[] handRanks, int[][] meldSizes, int[][] meldWilds) {
		// Wilds and threes are never taken this way. It is also 0 when the stock is nearly gone.
		if (rank != 0 && rank != 1 && rank != 13 && hasStockFor(1)) {
			boolean frozen = canTakePile((currentPlayer + 1) % 2);
			int next = (currentPlayer + 1) % seatCount;
			int handSize = hands[next].length;
			// An opponent team with an open pile and a meld of this rank is assumed to take it,
			// unless its last card cannot go out yet or the rank's canasta cannot grow.
			if (!frozen && meldSizes[(currentPlayer + 1) % 2][rank] > 0) {
				if (handSize == 1 && discardPile.length == 0) {
					int team = (currentPlayer + 1) % 2;
					int canastas = 0;
					for (int i = 0; i < meldSizes[team].length; i++)
						if (meldSizes[team][i] >= 7)
							canastas++;
					if (meldSizes[(currentPlayer + 1) % 2][rank] < 5 && canastas < goOutCanastas || meldSizes[(currentPlayer + 1) % 2][rank] < 6 && canastas < goOutCanastas - 1)
						return 0.0;
				}
				if (config.canAddToCanasta || meldSizes[(currentPlayer + 1) % 2][rank] < 7)
					return 1.0;
			}
			if (difficulty == 5) {
				for (int r = 0; r <= 13; r++)
					handSize -= rankCounts[next][r];
			}
			int needed = 2 - (difficulty == 5 ? rankCounts[(currentPlayer + 1) % seatCount][rank] : 0);
			// Two decks hold 8 of each rank. Cards seen in melds, in this hand and in the pile are
			// taken off.
			int unseen = 8 - meldSizes[0][rank] + meldWilds[0][rank] - meldSizes[1][rank] + meldWilds[1][rank] - handRanks[rank];
			for (int i = 0; i < discardPile.length; i++)
				if (rankOf(discardPile[i]) == rank)
					unseen--;
			if (difficulty == 5) {
				for (int p = 0; p < seatCount; p++)
					if (p != currentPlayer)
						unseen -= rankCounts[p][rank];
			}
			int hidden = stock.length;
			for (int p = 0; p < seatCount; p++) {
				if (p != currentPlayer) {
					hidden += hands[p].length;
					if (difficulty == 5) {
						for (int r = 0; r <= 13; r++)
							hidden -= rankCounts[p][r];
					}
				}
			}
			if (needed <= 0)
				return 1.0;
			int unseenWilds = 12 - handRanks[0] - handRanks[13];
			for (int team = 0; team < 2; team++)
				for (int r = 0; r < meldSizes[team].length; r++)
					unseenWilds -= meldWilds[team][r];
			for (int i = 0; i < discardPile.length; i++)
				if (isWildCard(discardPile[i]))
					unseenWilds--;
			// Chance the next opponent holds at least the needed pair among the hidden cards: 1 -
			// P(0) - P(1).
			double probability = 1.0;
			for (int i = 0; i < needed; i++)
				probability -= drawProbability(i, unseen, handSize, hidden);
			int opponentPoints = meldPointsFor((currentPlayer + 1) % 2);
			if (opponentPoints == 0)
				handSize += (108 - handSize * 4 - stock.length) / 4;
			double meldChance;
			// With an open pile, one natural plus a wild also does.
			if (!frozen) {
				if (difficulty == 5 && rankCounts[next][0] + rankCounts[next][13] > 0) {
					probability += drawProbability(needed - 1, unseen, handSize, hidden);
					meldChance = 1.0;
				} else {
					double oneShort = drawProbability(needed - 1, unseen, handSize, hidden);
					double noWild = drawProbability(0, unseenWilds, handSize - needed + 1, hidden - needed + 1);
					meldChance = 1.0;
					probability += oneShort * (1.0 - noWild);
				}
			} else
				meldChance = 1.0;
			// Without a first meld, the chance is scaled down by how unlikely the jokers and other
			// wilds are to make up the shortfall.
			if (opponentPoints == 0) {
				int shortfall = minMeldPoints((currentPlayer + 1) % 2) - cardPoints(rank) * 3;
				int jokers = 4 - handRanks[13];
				for (int team = 0; team < 2; team++)
					for (int m = 0; m < melds[team].length; m++)
						for (int c = 0; c < melds[team][m].length; c++)
							if (isJoker(melds[team][m][c]))
								jokers--;
				for (int j = 0; j < jokers; j++)
					for (int d = 0; d < 8; d++)
						if (shortfall > j * 70 + d * 40)
							meldChance -= drawProbability(j, jokers, handSize, hidden) * drawProbability(d, unseenWilds - jokers, handSize - j, hidden);
				probability *= meldChance;
			}
			return probability;
		}
		return 0.0;
	}

	/**
	 * Card points plus canasta bonuses, without the red-three meld. Seven kings give 70 + 500 =
	 * 570.
	 */
	public int meldPointsFor(int team) {
		int[][] teamMelds = melds[team];
		int score = 0;
		for (int i = 0; i < teamMelds.length; i++)
			if (!isRedThree(teamMelds[i][0])) {
				for (int j = 0; j < teamMelds[i].length; j++)
					score += cardPoints(teamMelds[i][j]);
				if (teamMelds[i].length >= 7) {
					if (isWildCard(teamMelds[i][0])) {
						if (isWildCard(teamMelds[i][6]))
							score += 1000;
						else
							score += 300;
					} else
						score += 500;
				}
			}
		return score;
	}

	public boolean sortsBefore(int card, int other) {
		if (isUnknownCard(other))
			return true;
		if (isUnknownCard(card))
			return false;
		int rank = rankOf(card);
		int otherRank = rankOf(other);
		// True when card is a joker, or when neither is a joker and card's rank is not above
		// other's. Placeholders always sort last.
		return rank != 13 && (rank > otherRank || otherRank == 13) ? false : true;
	}

	/**
	 * Negative sum of the card points still in that seat's hand.
	 */
	public int handPenalty(int player) {
		int score = 0;
		for (int i = 0; i < hands[player].length; i++)
			score += cardPoints(hands[player][i]);
		return -score;
	}

	@Override
	public void addChat(int player, String text, boolean show) {
		super.addChat(player, text, show);
		GameTableView view = getGameFragment();
		if (view != null)
			view.markHintTime(player);
	}

	public int[] countPileRanks() {
		int[] counts = new int[14];
		for (int i = 0; i < discardPile.length; i++)
			if (!isRedThree(discardPile[i]))
				counts[rankOf(discardPile[i])]++;
		return counts;
	}

	/**
	 * Red threes give 100 each, or 800 for all four. The bonus counts against the team when it has
	 * no other meld, so 2 red threes alone give -200.
	 */
	public int pileBonusFor(int team) {
		int bonus = 0;
		if (melds[team].length > 0 && isRedThree(melds[team][0][0]))
			if (melds[team][0].length == 4)
				bonus = 800;
			else
				bonus = melds[team][0].length * 100;
		if (melds[team].length < 2)
			return -bonus;
		return bonus;
	}

	@Override
	public void onTimeExpired() {
		activity.soundManager.stopSound(R.raw.clock);
		if (!sittingOut && isTurnOwner() && !isPlayerGone()) {
			sittingOut = true;
			idleTime = 0;
			activity.showScreen(ScreenCommand.DIALOG_SIT_OUT);
			activity.soundManager.playSound(R.raw.time_out);
		}
		if (state == 1) {
			if (!tookDiscard)
				idleTime++;
			// After 4 timeouts, or when the stock is nearly gone, the computer plays the whole
			// turn in games of more than two players.
			if (config.hasMoreThanTwoPlayers() && (idleTime >= 4 || !hasStockFor(seatCount + 1))) {
				runComputerTurn();
				return;
			}
			if (!tookDiscard)
				takeFromStock(true);
			else if ((hands[currentPlayer].length != 1 || hasEnoughCanastas(currentPlayer))
					&& (meldPointsFor(currentPlayer % 2) <= 0 || meldPointsFor(currentPlayer % 2) >= minMeldPoints(currentPlayer % 2))) {
				// Simple discard. Completed canastas count as size 1. Non-wild ranks are
				// preferred, black threes first, then ranks the opponents meld least, then ranks
				// the own team is furthest from melding.
				int[] estimatedPack = new int[14];
				for (int i = 0; i < hands[currentPlayer].length; i++)
					estimatedPack[rankOf(hands[currentPlayer][i])]++;
				int[][] melds = new int[2][];
				for (int i = 0; i < 2; i++) {
					melds[i] = new int[14];
					for (int j = 0; j < this.melds[i].length; j++)
						if (!isRedThree(this.melds[i][j][0])) {
							int index = isWildCard(this.melds[i][j][this.melds[i][j].length - 1]) ? 13 : rankOf(this.melds[i][j][this.melds[i][j].length - 1]);
							melds[i][index] = this.melds[i][j].length;
							if (melds[i][index] >= 7)
								melds[i][index] = 1;
						}
				}
				int team = currentPlayer % 2, enemyTeam = (currentPlayer + 1) % 2;
				int discard = -1;
				for (int i = 0; i < 14; i++)
					if (estimatedPack[i] > 0 && (discard < 0 || !isWildCard(cardIdOf(i, 0)) && (isWildCard(cardIdOf(discard, 0)) || i == 1
							|| melds[enemyTeam][i] < melds[enemyTeam][discard]
							|| melds[enemyTeam][i] == melds[enemyTeam][discard] && melds[team][i] + estimatedPack[i] < melds[team][discard] + estimatedPack[discard])))
						discard = i;
				int index = 0;
				while (rankOf(hands[currentPlayer][index]) != discard)
					index++;
				discardCard(index, true);
				return;
			} else
				restorePreviousState(true);
		} else if (state == 6)
			scoreRoundEnd();
		else if (state == 7)
			resolveTimeout();
		else if (state == 8)
			answerGoOut(true, true);
	}

	/**
	 * With wild melds, 12 wilds are welcome. Otherwise weak single ranks and, in 2-seat games, the
	 * wild room in strong ranks set the number.
	 */
	public int wildsWanted(int[] handRanks, int[][] meldSizes, int[][] meldWilds) {
		if (wildsAllowed)
			return 12;
		else {
			int weak = 0, strong = 0;
			for (int i = 1; i < 13; i++) {
				if (handRanks[i] > 0 && handRanks[i] < 3 && meldSizes[currentPlayer % 2][i] == 0)
					weak += handRanks[i];
				if (seatCount == 2 && i != 1 && (handRanks[i] >= 2 || meldSizes[currentPlayer][i] > 0))
					strong += Math.min(3, handRanks[i] + meldSizes[currentPlayer][i] - meldWilds[currentPlayer][i]) - meldWilds[currentPlayer][i];
			}
			return strong + weak;
		}
	}

	/**
	 * Packet type 12: 0 for yes, 1 for no.
	 */
	protected void sendSkipVote(boolean resolve) {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(12);
		pw.writeByte(!resolve ? 1 : 0);
		activity.serverConnection.sendGameData(pw);
	}

	// Estimated value of the melds the team can still complete.
	public int teamPotential(int[] handRanks, int[][] meldSizes, int[][] meldWilds, int wildsUsed, boolean countHand) {
		if (cachedEvalBase == 0) {
			int opponents = (currentPlayer + 1) % 2;
			int base = 0;
			for (int rank = 2; rank <= 13; rank++) {
				if (rank != 13 || wildsAllowed) {
					if (meldSizes[opponents][rank] < 7)
						base -= (rank != 13 ? meldWilds[opponents][rank] > 0 ? 300 : 500 : 1000) >> 7 - meldSizes[opponents][rank];
					if (meldSizes[opponents][rank] > 0 && rank != 13)
						base -= (8 - meldSizes[0][rank] + meldWilds[0][rank] - meldSizes[1][rank] + meldWilds[1][rank]) * 10;
				}
			}
			int r = 0;
			while (r < meldSizes[opponents].length && meldSizes[opponents][r] == 0)
				r++;
			if (r >= meldSizes[opponents].length) {
				if (melds[opponents].length > 0) {
					if (melds[opponents][0].length == 4)
						base -= 1600;
					else
						base -= melds[opponents][0].length * 200;
				}
			}
			for (int p = 1; p < seatCount; p++)
				base += (p % 2 == 0 ? 1 : -1) * 75 * hands[(currentPlayer + p) % seatCount].length;
			cachedEvalBase = base;
		}
		int partner = (currentPlayer + 2) % seatCount;
		int team = currentPlayer % 2;
		int potential = 0;
		for (int rank = 2; rank <= 13; rank++) {
			if (rank < 13) {
				if (meldSizes[team][rank] < 7) {
					int missing = 7 - meldSizes[team][rank] - (countHand && difficulty >= 4 ? handRanks[rank] : 0) - (difficulty == 5 && seatCount == 4 ? rankCounts[partner][rank] : 0);
					int shift;
					if (missing > 0) {
						int other = 1 - team;
						shift = missing + (meldSizes[other][rank] - meldWilds[other][rank]);
					} else
						shift = 0;
					// The bonus halves for each card still missing. Missing 3 of a natural canasta
					// gives 500 >> 3 = 62.
					potential += (meldWilds[team][rank] > 0 ? 300 : 500) >> shift;
				}
				if (meldSizes[team][rank] > 0 && handRanks[rank] < 2)
					potential += (8 - meldSizes[0][rank] + meldWilds[0][rank] - meldSizes[1][rank] + meldWilds[1][rank] - handRanks[rank]) * 5;
			} else if (wildsAllowed && meldSizes[team][13] < 7) {
				int missing = 7 - meldSizes[team][13] - (countHand && difficulty >= 4 ? handRanks[0] + handRanks[13] - wildsUsed : 0);
				int partnerWilds;
				if (difficulty == 5 && seatCount == 4)
					partnerWilds = rankCounts[partner][0] + rankCounts[partner][13];
				else
					partnerWilds = 0;
				int stillMissing = missing - partnerWilds;
				float chance = 1.0F;
				if (stillMissing > 0) {
					int seenWilds = 0;
					for (int r = 0; r <= 13; r++) {
						int other = 1 - team;
						seenWilds += r != 13 ? meldWilds[other][r] + meldWilds[team][r] : meldSizes[other][13];
					}
					if (difficulty == 5) {
						int left = rankCounts[(currentPlayer + 1) % seatCount][0] + rankCounts[(currentPlayer + 1) % seatCount][13];
						int right;
						if (seatCount == 4)
							right = rankCounts[(currentPlayer + 3) % seatCount][0] + rankCounts[(currentPlayer + 3) % seatCount][13];
						else
							right = 0;
						seenWilds += left + right;
					}
					// The wild-meld chance is 1 / 2^(n + 1) for n = cards missing plus half the
					// wilds already seen, and 0 beyond 5 seen wilds.
					chance = seenWilds > 5 ? 0.0F : 1.0F / (2 << stillMissing + seenWilds / 2);
				}
				potential += (int) (chance * 1000.0F);
			}
		}
		return potential;
	}

	/**
	 * Packet type 11 with the reserve in seconds.
	 */
	protected void sendGoOutRequest() {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(11);
		pw.writeShort(turnTimeLeft / 1000);
		activity.serverConnection.sendGameData(pw);
	}

	/**
	 * The draw must come first. The last card cannot be discarded to go out without enough
	 * canastas, and a team with melds below its minimum cannot discard.
	 */
	public synchronized void discardCard(int index, boolean send) {
		if (!tookDiscard)
			return;
		if (hands[currentPlayer].length == 1 && !hasEnoughCanastas(currentPlayer)) {
			if (currentPlayer == 0)
				showHintToast(goOutCanastas == 1 ? R.string.HintCantGoOutYet : R.string.HintCantGoOut2canastas);
			return;
		}
		int points = meldPointsFor(currentPlayer % 2);
		if (points > 0 && points < minMeldPoints(currentPlayer % 2)) {
			if (currentPlayer == 0)
				showToast(String.format(getText(R.string.HintInitialMeld), Integer.valueOf(minMeldPoints(currentPlayer % 2))));
			return;
		}
		int rank = rankOf(hands[currentPlayer][index]);
		recordTakenCard(hands[currentPlayer][index]);
		if (rankCounts[currentPlayer][rank] > 0)
			rankCounts[currentPlayer][rank]--;
		// Stores the rank of the pile top that this discard covers.
		lastDiscardRank[currentPlayer] = discardPile.length > 0 ? rankOf(discardPile[discardPile.length - 1]) : -1;
		discardPile = FragmentHelper.appendInt(discardPile, hands[currentPlayer][index]);
		int card = hands[currentPlayer][index];
		hands[currentPlayer] = FragmentHelper.removeInt(hands[currentPlayer], index);
		applyPendingMeld(new int[]{discardCode, card}, send);
		state = 2;
	}

	@Override
	protected boolean isGameOver() {
		// True while a local step is in progress: states 2, 3, 6, 7 and 9, or state 1 with server
		// actions queued.
		return state == 6 || state == 7 || state == 2 || state == 3 || state == 9 || state == 1 && queuedActions.length > 0;
	}

	/**
	 * Worth of the pile to the opponents: wilds 215 each, black threes 73 each, naturals their
	 * points plus the gain in canasta prospect. Three kings onto an opponent meld of 2 give 30 +
	 * 75 - 9 + 50 = 146.
	 */
	public int pileValue(int[] handRanks, int[][] meldSizes, int[] pileRanks) {
		int total = 0;
		for (int i = 0; i < pileRanks.length; i++)
			if (pileRanks[i] > 0) {
				int value;
				if (i != 0 && i != 13) {
					if (i == 1)
						value = pileRanks[i] * 73;
					else {
						int opponentMelded = meldSizes[(currentPlayer + 1) % 2][i];
						if (pileRanks[i] >= 2)
							total += (pileRanks[i] - 2) * 10 + 40;
						value = cardPoints(i) * pileRanks[i] + (opponentMelded >= 7 ? 0 : (300 >> Math.max(0, 7 - pileRanks[i] - opponentMelded)) - (300 >> 7 - opponentMelded));
					}
				} else
					value = pileRanks[i] * 215;
				total += value;
			}
		return total;
	}

	// Whether the stock still lasts for the given number of draws.
	public boolean hasStockFor(int turns) {
		// When the plain count falls short, red threes not yet melded may still be in the stock
		// and do not count as draws. With 1 draw, 3 turns, 6 cards in stock and 2 red threes
		// melded, 6 - 2 = 4 is at least 3, so the stock lasts.
		if (stock.length >= cardsDrawnPerTurn() * turns + 4)
			return true;
		int redThrees = 0;
		for (int team = 0; team < 2; team++)
			if (melds[team].length > 0 && isRedThree(melds[team][0][0]))
				redThrees += melds[team][0].length;
		return stock.length - (4 - redThrees) >= (turns - 1) * cardsDrawnPerTurn() + 1;
	}

	public boolean onChatTemplateMayGoOut(int index) {
		if (index == R.string.ChatTemplateMayGoOut) {
			if (activity.game.canGoOutNow())
				activity.game.askGoOut();
			return true;
		}
		return false;
	}

	@Override
	public boolean isWaiting() {
		// The game is over when a team reached the goal without a tie, or, online, when a seat has
		// left.
		if (teamScores != null && Math.max(teamScores[0], teamScores[1]) >= scoreGoal && teamScores[0] != teamScores[1])
			return true;
		return onlineMode && leftSeat >= 0;
	}

	/**
	 * Searches from the end, so the last card of that rank in the sorted hand is chosen. The
	 * result is -1 when none is held.
	 */
	public int findCardOfRank(int rank) {
		for (int i = hands[currentPlayer].length - 1; i >= 0; i--)
			if (rankOf(hands[currentPlayer][i]) == rank)
				return i;
		return -1;
	}

	/**
	 * Packet type 13, without data.
	 */
	protected void sendEndRequest() {
		PacketWriter pw = new PacketWriter();
		pw.writeByte(13);
		activity.serverConnection.sendGameData(pw);
	}

	@Override
	public boolean isSelfLeaving() {
		return gameEnded || state == 7 || state == 6 || state == 18 || state == 19;
	}

	/**
	 * Turns stock cards up until the pile top is neither wild nor a three. The dealer then plays
	 * first.
	 */
	public void turnUpCard() {
		if (isAnimating())
			return;
		if (discardPile.length != 0 && !isWildCard(discardPile[discardPile.length - 1]) && rankOf(discardPile[discardPile.length - 1]) != 1) {
			currentPlayer = dealer;
			state = 1;
			startTurn();
			return;
		}
		// Each card turned after the first waits 500 ms.
		if (discardPile.length > 0)
			waitMillis = 500;
		else
			waitMillis = 1;
		activity.soundManager.playSound(R.raw.take);
		int id = popStockCard();
		recordTakenCard(id);
		discardPile = FragmentHelper.appendInt(discardPile, id);
	}

	// Rough chance that the given player goes out with the given hand size and melds.
	public double goOutChance(int player, int handSize, int[] meldSizes, int[][] meldWilds) {
		int team = player % 2;
		int[] biggest = new int[goOutCanastas];
		double[] bestOdds = new double[goOutCanastas];
		int k = 0;
		int activeRanks = 0;
		for (int rank = 0; rank < meldSizes.length; rank++) {
			double odds = Math.min(1.0, meldSizes[rank] / 7.0);
			if (rank != 13)
				for (int j = 0; j < 4 - meldSizes[rank] + meldWilds[team][rank]; j++)
					odds /= 2.0;
			int pos = 0;
			while (pos < goOutCanastas && bestOdds[pos] >= odds)
				pos++;
			if (pos < goOutCanastas) {
				for (int j = goOutCanastas - 1; j >= pos + 1; j--)
					bestOdds[j] = bestOdds[j - 1];
				bestOdds[pos] = odds;
			}
			pos = 0;
			while (pos < goOutCanastas && biggest[pos] >= meldSizes[rank])
				pos++;
			if (pos < goOutCanastas) {
				for (int j = goOutCanastas - 1; j >= pos + 1; j--)
					biggest[j] = biggest[j - 1];
				biggest[pos] = meldSizes[rank];
			}
			if (meldSizes[rank] > 0)
				activeRanks++;
		}
		int missing = 0;
		for (int i = 0; i < goOutCanastas; i++)
			missing += Math.max(0, 7 - biggest[i]);
		if (missing > handSize + 1 && (seatCount != 4 || player != (currentPlayer + 3) % seatCount))
			return 0.0;
		if (handSize <= 0)
			return 1.0;
		double floor;
		if (goOutCanastas == 2)
			floor = Math.sqrt(0.07);
		else
			floor = 0.07;
		double chance = 1.0;
		for (; k < goOutCanastas; k++)
			chance *= Math.min(1.0, floor + bestOdds[k] * (1.0 - floor));
		double scaled = (chance - 0.07) * 0.95;
		activeRanks++;
		double spread = activeRanks / 13.0;
		double teamFactor = team == currentPlayer % 2 ? spread * 0.5 + 0.5 : spread;
		double result = scaled * (teamFactor * Math.max(0.5, 1.0 - handSize * 0.04)) + 0.07;
		// In 2-seat games, the chance also grows as the stock shrinks.
		if (seatCount == 2)
			result = Math.max(result, (86 - stock.length) * 0.9 / 86);
		return result;
	}

	/**
	 * Starts the reserve countdown once per turn, after the first draw or meld. Online, packet 13
	 * is also sent when asked.
	 */
	public void startTurnTimer(boolean send) {
		if (!timerWarned && turnTimeLeft != 0) {
			timerWarned = true;
			activity.soundManager.stopSound(R.raw.clock);
			if (send)
				sendEndRequest();
		}
	}
}
