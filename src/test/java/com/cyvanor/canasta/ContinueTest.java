/*
 * Writes an old-format save as the app's "Canasta" file, then starts the activity through
 * TableDriver and checks that the game and one statistic are read from it and that the file is
 * removed. The test then plays into the resumed game, leaves the table and tears the activity
 * down. A new driver must then load the same hands and stock from the app's own save. writeOldSave
 * has to run before the first TableDriver is built, because that driver's start already shows the
 * imported game.
 */
package com.cyvanor.canasta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvanor.canasta.utils.OkDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: an old save is imported once; leaving the table saves; Continue resumes after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ContinueTest {
	/**
	 * Writes a length-prefixed int array: a two-byte count, then four bytes per value. An empty
	 * call writes only the count 0.
	 */
	static void ints(DataOutputStream out, int... values) throws Exception {
		out.writeShort(values.length);
		for (int v : values)
			out.writeInt(v);
	}

	/**
	 * The old version's "Canasta" file: a chunk with settings at fixed offsets, statistics from
	 * 500 and the game from 1000. The game: 4 seats, seat 0 to play, scores 120 and 340; seat 0
	 * holds the jokers and the highest cards.
	 */
	static int[] writeOldSave() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[]{1, 0, 0, 0, 0, 3, -1, 4, 1});
		List<Integer> deck = new ArrayList<>();
		// The deck holds every card except the red threes, in ascending order, so dealing from its
		// end gives seat 0 the highest cards, the jokers among them.
		for (int c = 0; c < 108; c++)
			if (!CanastaGame.isRedThree(c))
				deck.add(c);
		int[] hand0 = null;
		for (int p = 0; p < 4; p++) {
			int[] hand = new int[11];
			for (int i = 0; i < 11; i++)
				hand[i] = deck.remove(deck.size() - 1);
			// Only the first hand dealt, seat 0's, is kept so that it can be returned.
			hand0 = hand0 == null ? hand : hand0;
			ints(out, hand);
			ints(out, new int[14]);
		}
		// The stock is the rest of the deck without its first card, which is written next as a
		// one-card array.
		int[] stock = new int[deck.size() - 1];
		for (int i = 0; i < stock.length; i++)
			stock[i] = deck.get(i + 1);
		ints(out, stock);
		ints(out, deck.get(0));
		ints(out, -1, -1, -1, -1);
		ints(out, 120, 340);
		out.write(new byte[]{0, 0});
		ints(out, 0, 0, 0, 0);
		out.write(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1});
		// The game is copied to offset 1000 of a zeroed chunk. The 7 at 503 lies in the statistics
		// region from 500 and is what the test reads back as handStats[1].gamesStarted.
		byte[] save = new byte[1000 + bytes.size()];
		save[1] = 1;
		save[503] = 7;
		System.arraycopy(bytes.toByteArray(), 0, save, 1000, bytes.size());
		// The file holds two ints, a 1 and the chunk's length, followed by the chunk itself.
		try (DataOutputStream file = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Canasta", Context.MODE_PRIVATE))) {
			file.writeInt(1);
			file.writeInt(save.length);
			file.write(save);
		}
		return hand0;
	}

	@Test
	public void oldSaveImportedOnceAndContinueAfterRestart() throws Exception {
		int[] hand = writeOldSave();
		TableDriver d = new TableDriver();
		CanastaGame g = d.game();
		assertEquals(1, g.state);
		// Seat 0 must hold exactly the highest cards that were written.
		assertArrayEquals(hand, g.hands[0]);
		assertArrayEquals(new int[]{120, 340}, g.teamScores);
		assertEquals(7, d.activity.handStats[1].gamesStarted);
		// The old file is deleted once it has been imported, so a later start cannot import it
		// again.
		assertFalse(Arrays.asList(d.activity.fileList()).contains("Canasta"));

		// Dismisses the dialog shown on start; menu item 0 then continues the loaded game.
		d.click(OkDialogFragment.class, R.id.button_ok);
		d.tapMenu(0);
		assertTrue(d.activity.gameLoop.screen instanceof GameTableView);
		d.playUntilHumanTurn();
		d.tapStock();
		d.playUntilHumanTurn();
		// the old game keeps its rules: no meld of wild cards only
		d.tapCard(104);
		d.tapCard(105);
		d.tapCard(106);
		d.tapMeldRow();
		assertEquals(0, g.melds[0].length);
		// Only the outer arrays are cloned, which keeps the values seen before the restart for
		// comparison after the new game is loaded.
		int[] hands[] = g.hands.clone(), stock = g.stock;

		// Back leaves the table; the app stops and starts again
		d.activity.onBackPressed();
		// Lets frames run so that the back press takes effect before the activity is torn down.
		d.frame(20);
		d.controller.pause().stop().destroy();
		d = new TableDriver();
		g = d.game();
		assertEquals(1, g.state);
		// The draw from the stock was saved, so the resumed turn goes straight on to the discard.
		assertTrue(g.tookDiscard);
		assertArrayEquals(hands, g.hands);
		assertArrayEquals(stock, g.stock);
		d.tapMenu(0);
		d.playUntilHumanTurn();
		d.tapCard(g.hands[0][0]);
		d.tapPile();
		d.playUntilState(1);
		assertEquals(1, g.currentPlayer);
		// Drawing and discarding leave seat 0 with 11 cards again, and the turn passes to seat 1.
		assertEquals(11, g.hands[0].length);
	}
}
