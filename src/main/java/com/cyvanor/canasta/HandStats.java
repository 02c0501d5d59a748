/*
 * Keeps Canasta statistics in six tables: a two-player and a four-player table for each of three
 * groups (offline, friendly and rated), held as arrays on MainActivity. The static methods create,
 * reset, save and load all six tables together, and the static groupType and seatCount choose
 * which table current() returns. Each instance counts games and hands, keeps per-seat totals in
 * arrays of length playerCount, and buildRows turns them into display rows of averages and
 * percentages. saveAll and load must keep the same field order, and loading skips parts that older
 * save versions lack.
 */
package com.cyvanor.canasta;

import com.cyvanor.canasta.common.FragmentHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class stores some statistics for Canasta game.
 */
public class HandStats extends FragmentHelper {
	// ------------------------------------------------
	public static int groupType;
	/**
	 * Shared by all instances and saved once after the six tables, so it is not part of any single
	 * table's data.
	 */
	public static int seatCount;

	/**
	 * Fields must be read in exactly the order saveAll writes them. Files older than version 16
	 * lack the friendly and rated tables and groupType, and files older than 26 lack seatCount, so
	 * those keep whatever values they held before the call.
	 */
	public static void loadAll(MainActivity ma, DataInputStream dis) throws Exception {
		ma.handStats[0].load(dis);
		ma.handStats[1].load(dis);
		if (GameStorage.saveVersion >= 16) {
			ma.friendlyHandStats[0].load(dis);
			ma.friendlyHandStats[1].load(dis);
			ma.ratedHandStats[0].load(dis);
			ma.ratedHandStats[1].load(dis);
			groupType = dis.readInt();
		}
		if (GameStorage.saveVersion >= 26) {
			seatCount = dis.readInt();
		}
	}

	/**
	 * Sums only the two rated tables, two-player and four-player; offline and friendly games are
	 * not counted.
	 */
	public static int totalGamesStarted(MainActivity ma) {
		return ma.ratedHandStats[0].gamesStarted + ma.ratedHandStats[1].gamesStarted;
	}
	
	/**
	 * Always writes the full newest layout: six tables, then groupType and seatCount. No version
	 * number is written here, so loadAll depends on GameStorage.saveVersion to know which parts
	 * are present.
	 */
	public static void saveAll(MainActivity ma, DataOutputStream dos) throws Exception {
		ma.handStats[0].save(dos);
		ma.handStats[1].save(dos);
		ma.friendlyHandStats[0].save(dos);
		ma.friendlyHandStats[1].save(dos);
		ma.ratedHandStats[0].save(dos);
		ma.ratedHandStats[1].save(dos);
		dos.writeInt(groupType);
		dos.writeInt(seatCount);
	}

	/**
	 * Only the score table whose player count matches the running game counts that game as
	 * started. The friendly and rated tables always start empty.
	 */
	public static void resetAll(MainActivity ma) {
		// These are the same defaults createAll sets, so after a reset current() returns
		// handStats[1], the offline four-player table.
		groupType = 0;
		seatCount = 4;
		// The game is passed only to the table whose size matches the running game; initStats also
		// checks game.seatCount against playerCount before counting it.
		ma.handStats[0].initStats(ma.game.seatCount != 2 ? null : ma.game);
		ma.handStats[1].initStats(ma.game.seatCount != 4 ? null : ma.game);
		ma.friendlyHandStats[0].initStats(null);
		ma.friendlyHandStats[1].initStats(null);
		ma.ratedHandStats[0].initStats(null);
		ma.ratedHandStats[1].initStats(null);
	}

	// ------------------------------------------------
	public HandStats(MainActivity parent, int newPlayerCount) {
		super(parent);
		// Must be set before initStats, because initStats sizes every per-seat array from
		// playerCount.
		playerCount = newPlayerCount;
		initStats(null);
	}

	/**
	 * gamesStarted is the base for the finished percentage, and gamesFinished is the base for both
	 * the won percentage and the average point difference in buildRows.
	 */
	public int gamesStarted;
	public int gamesFinished;
	public int gamesWon;
	/**
	 * A running total over finished games; buildRows divides it by gamesFinished to get the
	 * average difference.
	 */
	public int pointDifference;
	public int handsPlayed;
	//
	public int[] bestResult;
	public int[] worstResult;
	/**
	 * Each per-seat array holds one total per seat, length playerCount, summed over all hands;
	 * buildRows divides by handsPlayed to get averages per hand.
	 */
	public int[] cardsMelded;
	public int[] jokersCanasta;
	public int[] redCanastasMade;
	public int[] blackCanastasMade;
	public int[] pointsMelded;
	public int[] redThrees;
	public int[] cardsFromDeck;
	public int[] cardsFromPile;
	public int[] pilesTaken;
	public int[] goneOut;
	public int[] cardsLeft;
	public int[] pointsLeft;
	public int[] totalPoints;
	public int playerCount;

	/**
	 * groupType 1 picks the friendly tables, 2 the rated tables, and any other value the offline tables.
	 * seatCount 2 picks index 0 (two players), and any other value picks index 1 (four players).
	 */
	public static HandStats current(MainActivity ma) {
		if(groupType==1) return ma.friendlyHandStats[seatCount==2?0:1];
		if(groupType==2) return ma.ratedHandStats[seatCount==2?0:1];
		return ma.handStats[seatCount==2?0:1];
	}

	/**
	 * Returns "---" when count is zero or negative, so there is no division by zero.
	 * RoundingMode.DOWN truncates toward zero: sum 7, count 2, decimals 0 gives 3.5, shown as "3",
	 * and -3.5 is shown as "-3". The number format follows the default locale.
	 */
	private String formatAverage(long sum, int count, int decimals) {
		if (count <= 0)
			return "---";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(decimals);
		nf.setRoundingMode(RoundingMode.DOWN);
		return nf.format(sum / (double) count);
	}

	private String formatCount(int count) {
		// Uses the default locale's grouping separator, e.g. 12345 becomes "12,345" in an English
		// locale.
		return String.format("%,d", count);
	}

	private String formatPercent(long sum, int count) {
		return formatPercentFitting(sum, count, 3);
	}

	/**
	 * Tries 5 fraction digits down to 0 and returns the first text no longer than width + 1
	 * characters. With sum 1, count 3 and width 5 (limit 6), "33.33333%" is too long and "33.33%"
	 * fits. With width 3 (limit 4), the result is "33%". If no text fits, the 0-digit text is
	 * returned anyway.
	 */
	private String formatPercentFitting(long sum, int count, int width) {
		if (count <= 0)
			return "---";
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setRoundingMode(RoundingMode.DOWN);
		String result = "";
		// Use as many fraction digits as fit into the given width.
		for (int i = 5; i >= 0; --i) {
			nf.setMaximumFractionDigits(i);
			result = nf.format(sum / (double) count);
			if (result.length() <= width + 1)
				return result;
		}
		return result;
	}

	/**
	 * Index 0 of each pair holds the two-player table and index 1 the four-player table. The
	 * defaults make current() return handStats[1].
	 */
	public static void createAll(MainActivity ma) {
		groupType = 0;
		seatCount = 4;
		ma.handStats = new HandStats[] { new HandStats(ma, 2), new HandStats(ma, 4) };
		ma.friendlyHandStats = new HandStats[] { new HandStats(ma, 2), new HandStats(ma, 4) };
		ma.ratedHandStats = new HandStats[] { new HandStats(ma, 2), new HandStats(ma, 4) };
	}

	/**
	 * The order here must match load exactly; jokersCanasta is always written, even though load
	 * reads it only for version 16 and later.
	 */
	public void save(DataOutputStream dos) throws Exception {
		dos.writeInt(gamesStarted);
		dos.writeInt(gamesFinished);
		dos.writeInt(gamesWon);
		dos.writeInt(pointDifference);
		dos.writeInt(handsPlayed);
		writeIntArray(dos, bestResult);
		writeIntArray(dos, worstResult);
		writeIntArray(dos, cardsMelded);
		writeIntArray(dos, jokersCanasta);
		writeIntArray(dos, redCanastasMade);
		writeIntArray(dos, blackCanastasMade);
		writeIntArray(dos, pointsMelded);
		writeIntArray(dos, redThrees);
		writeIntArray(dos, cardsFromDeck);
		writeIntArray(dos, cardsFromPile);
		writeIntArray(dos, pilesTaken);
		writeIntArray(dos, goneOut);
		writeIntArray(dos, cardsLeft);
		writeIntArray(dos, pointsLeft);
		writeIntArray(dos, totalPoints);
	}

	/**
	 * Summary rows come first, then a seat header row, then one row per statistic with one value
	 * per seat.
	 */
	public String[][] buildRows() {
		String[][] rows = null;
		rows = appendStringRow(rows, new String[] { getText(R.string.GamesStarted), formatCount(gamesStarted) });
		rows = appendStringRow(rows,
				new String[] { getText(R.string.GamesFinished), formatPercentFitting(gamesFinished, gamesStarted, 5) });
		rows = appendStringRow(rows, new String[] { getText(R.string.GamesWon), formatPercentFitting(gamesWon, gamesFinished, 5) });
		rows = appendStringRow(rows,
				new String[] { getText(R.string.Difference), formatAverage(pointDifference, gamesFinished, 0) });
		rows = appendStringRow(rows,
				new String[] { getText(R.string.BestResult),
						bestResult[0] == 0 && bestResult[1] == 0 ? "---"
								: String.format(Locale.getDefault(), "%d : %d", bestResult[0], bestResult[1]) });
		rows = appendStringRow(rows,
				new String[] { getText(R.string.WorstResult),
						worstResult[0] == 0 && worstResult[1] == 0 ? "---"
								: String.format(Locale.getDefault(), "%d : %d", worstResult[0], worstResult[1]) });
		rows = appendStringRow(rows,
				new String[] { getText(R.string.HandsPlayed), formatCount(handsPlayed) });
		// A null row separates the game summary from the per-hand section.
		rows = appendStringRow(rows, null);
		rows = appendStringRow(rows, new String[] { getText(R.string.StatsPerHand) });
		// The empty first cell keeps the seat labels over the value columns, since every value row
		// starts with its label.
		String[] seats = { "" };
		for (int i = 0; i < playerCount; ++i)
			seats = appendString(seats, activity.getResources().getStringArray(R.array.Positions)[i * 4 / playerCount]);
		rows = appendStringRow(rows, seats);
		String[] row = new String[] { getText(R.string.CardsMelded) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(cardsMelded[i], handsPlayed, 1));
		rows = appendStringRow(rows, row);
		// The jokers row appears when the rule is enabled or when seat 0 already has a jokers
		// canasta recorded.
		if (GameStorage.rules.jokersCanasta || jokersCanasta[0] > 0) {
			row = new String[] { getText(R.string.JokersCanasta) };
			for (int i = 0; i < playerCount; ++i)
				row = appendString(row, formatAverage(jokersCanasta[i], handsPlayed, 2));
			rows = appendStringRow(rows, row);
		}
		row = new String[] { getText(R.string.RedCanastasMade) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(redCanastasMade[i], handsPlayed, 2));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.BlackCanastasMade) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(blackCanastasMade[i], handsPlayed, 2));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.PointsMelded) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(pointsMelded[i], handsPlayed, 0));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.RedThrees) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(redThrees[i], handsPlayed, 2));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.CardsFromDeck) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(cardsFromDeck[i], handsPlayed, 1));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.CardsFromPile) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(cardsFromPile[i], handsPlayed, 1));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.PilesTaken) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(pilesTaken[i], handsPlayed, 2));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.CardsPerPile) };
		// This average is per pile taken, not per hand: cardsFromPile is divided by the same
		// seat's pilesTaken, so it shows "---" when that seat took no piles.
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(cardsFromPile[i], pilesTaken[i], 2));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.GoneOut) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatPercent(goneOut[i], handsPlayed));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.CardsLeft) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(cardsLeft[i], handsPlayed, 1));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.PointsLeft) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(pointsLeft[i], handsPlayed, 0));
		rows = appendStringRow(rows, row);
		row = new String[] { getText(R.string.TotalPoints) };
		for (int i = 0; i < playerCount; ++i)
			row = appendString(row, formatAverage(totalPoints[i], handsPlayed, 0));
		rows = appendStringRow(rows, row);
		return rows;
	}

	public void initStats(CanastaGame game) {
		gamesStarted = 0;
		gamesFinished = 0;
		gamesWon = 0;
		pointDifference = 0;
		handsPlayed = 0;
		//
		bestResult = new int[2];
		worstResult = new int[2];
		cardsMelded = new int[playerCount];
		jokersCanasta = new int[playerCount];
		redCanastasMade = new int[playerCount];
		blackCanastasMade = new int[playerCount];
		pointsMelded = new int[playerCount];
		redThrees = new int[playerCount];
		cardsFromDeck = new int[playerCount];
		cardsFromPile = new int[playerCount];
		pilesTaken = new int[playerCount];
		goneOut = new int[playerCount];
		cardsLeft = new int[playerCount];
		pointsLeft = new int[playerCount];
		totalPoints = new int[playerCount];
		//
		// If a game is in progress and the number of players is the same,
		// add 1 to the gamesStarted count and, unless the game is in phase 7,
		// 1 to the handsPlayed count.
		//
		if (game != null && game.isGameRunning() && game.seatCount == playerCount) {
			if (game.state != 7)
				++handsPlayed;
			++gamesStarted;
		}
	}

	/**
	 * Reads in save order. Before version 16, jokersCanasta is not in the stream and keeps its
	 * current array. After reading, any array with the wrong length throws, and by then the fields
	 * read so far have already been replaced.
	 */
	public void load(DataInputStream dis) throws Exception {
		gamesStarted = dis.readInt();
		gamesFinished = dis.readInt();
		gamesWon = dis.readInt();
		pointDifference = dis.readInt();
		handsPlayed = dis.readInt();
		bestResult = readIntArray(dis);
		worstResult = readIntArray(dis);
		cardsMelded = readIntArray(dis);
		if (GameStorage.saveVersion >= 16)
			jokersCanasta = readIntArray(dis);
		redCanastasMade = readIntArray(dis);
		blackCanastasMade = readIntArray(dis);
		pointsMelded = readIntArray(dis);
		redThrees = readIntArray(dis);
		cardsFromDeck = readIntArray(dis);
		cardsFromPile = readIntArray(dis);
		pilesTaken = readIntArray(dis);
		goneOut = readIntArray(dis);
		cardsLeft = readIntArray(dis);
		pointsLeft = readIntArray(dis);
		totalPoints = readIntArray(dis);
		//
		if (bestResult.length != 2 || worstResult.length != 2 || cardsMelded.length != playerCount
				|| jokersCanasta.length != playerCount || redCanastasMade.length != playerCount
				|| blackCanastasMade.length != playerCount || pointsMelded.length != playerCount
				|| redThrees.length != playerCount || cardsFromDeck.length != playerCount
				|| cardsFromPile.length != playerCount || pilesTaken.length != playerCount
				|| goneOut.length != playerCount || cardsLeft.length != playerCount
				|| pointsLeft.length != playerCount || totalPoints.length != playerCount)
			throw new Exception("Wrong saved array size!");
	}
}
