package com.cyvanor.canasta;

import android.os.Build;

import com.cyvanor.canasta.common.EmptyHolder;

/**
 * Store names and other fixed application constants.
 */
public class StoreConfig extends EmptyHolder {

	/**
	 * Human-readable names of all stores.
	 */
	public static final String STORE_NAMES[] = {
		"Unknown",
		"Google Play",
		"Samsung Apps",
		"Amazon",
	};

	/** True unless the device manufacturer is Amazon. */
	public static final boolean isNotAmazon = !Build.MANUFACTURER.equals("Amazon");

	/**
	 * Pairs of a version code and the string resource for that version.
	 */
	public static final int[] versionMessageIds = {

		49, R.string.ver49
	};

	/** Pairs of screen sizes. */
	public static final int[] screenSizes = {
		320, 480,
		480, 720,
		720, 1080,
		1080, 1620,
	};

	/** Identifiers of chat template messages. */
	public static final int[] messageIds = {
		R.string.SuggestPlayAgain,
		R.string.ChatTemplateDelay,
		R.string.ChatTemplateSwitchOffVoice,
		R.string.ChatTemplateMayGoOut,
		R.string.ChatTemplateSendCompleteTurns,
	};

	/**
	 * Hashes of certificates used for signing the app.
	 */
	public static final String[] certificateHashes = {
		"4C:EF:81:71:59:D0:D4:2B:3A:D0:6B:0B:BE:51:5D:2B:74:A6:F1:FF",
		"6F:E9:AF:21:7C:DB:F8:58:CB:E7:43:E1:F2:64:FB:E6:67:3B:DC:D8",
		"CD:01:E6:7C:34:E3:C9:7A:C6:67:BD:0B:CA:78:BB:5D:33:FA:8C:D4"
	};

	/** Package names of related games. */
	public static final String packageNames[] = {
		"com.cyvanor.solitaire",
		"com.cyvanor.spider",
		"com.cyvanor.freecell",
		"com.cyvanor.hearts",
		"com.cyvanor.spades",
		"com.cyvanor.euchre",
		"com.cyvanor.pinochle",
	};
}
