/*
 * Gives screen helpers one place to reach shared utilities and the running game table. The static
 * methods only forward to the array helpers of GameScreenFragment and the stream helpers of
 * GameStorage. The instance methods go through the activity passed at construction to find the
 * fragment tagged "GAME". When that fragment is a GameTableView, they query its animations or flag
 * it for a rebuild.
 */
package com.cyvanor.canasta.common;

import androidx.fragment.app.Fragment;

import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class FragmentHelper {

	protected MainActivity activity;
	private Random random = new Random();

	protected FragmentHelper(MainActivity activity) {
		this.activity = activity;
	}

	public static int[] appendInt(int[] a, int i) {
		return GameScreenFragment.appendInt(a, i);
	}

	public static int[] concatInts(int[] a, int[] b) {
		return GameScreenFragment.concatInts(a, b);
	}

	public static String[] appendString(String[] a, String s) {
		return GameScreenFragment.appendString(a, s);
	}

	public static int[][] appendIntRow(int[][] a, int[] row) {
		return GameScreenFragment.appendIntRow(a, row);
	}

	public static String[][] appendStringRow(String[][] a, String[] row) {
		return GameScreenFragment.appendStringRow(a, row);
	}

	public static int[] insertInt(int[] a, int where, int value) {
		return GameScreenFragment.insertInt(a, where, value);
	}

	public static int[][] insertIntRow(int[][] a, int where, int[] newRow) {
		return GameScreenFragment.insertIntRow(a, where, newRow);
	}

	public static int[] readIntArray(DataInputStream in) throws Exception {
		return GameStorage.readIntArray(in);
	}

	public static int[] readByteIntArray(DataInputStream in) throws Exception {
		return GameStorage.readByteArray(in);
	}

	public static int[] removeInt(int[] a, int where) {
		return GameScreenFragment.removeInt(a, where);
	}

	public static int[][] removeIntRow(int[][] a, int where) {
		return GameScreenFragment.removeIntRow(a, where);
	}

	public static void writeIntArray(DataOutputStream out, int[] numbers) throws Exception {
		GameStorage.writeIntArray(out, numbers);
	}

	protected boolean isAnimating() {
		GameTableView gf = getGameFragment();
		return gf != null && gf.hasAnimations();
	}

	public String getText(int resId) {
		return activity.getString(resId);
	}

	/**
	 * Random.nextInt rejects a bound of zero or less, so such an n is returned unchanged:
	 * nextRandom(0) gives 0 and nextRandom(-3) gives -3. Otherwise the result is in 0..n-1.
	 */
	public int nextRandom(int n) {
		if (n > 0) return random.nextInt(n);
		else return n;
	}

	protected void requestGameUpdate() {
		GameTableView gf = getGameFragment();
		if (gf != null) gf.needsRebuild = true;
	}

	/**
	 * Returns null while no fragment carries the tag or the tagged one is of another type, which
	 * is why isAnimating and requestGameUpdate check for null first.
	 */
	public GameTableView getGameFragment() {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("GAME");
		if (f != null && f instanceof GameTableView) return (GameTableView) f;
		else return null;
	}
}
