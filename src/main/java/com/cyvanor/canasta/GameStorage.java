package com.cyvanor.canasta;

import android.content.Context;
import android.os.Build;

import com.cyvanor.canasta.session.SavedAccount;
import com.cyvanor.canasta.utils.ColorSwatchAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Class for reading and writing game data from and to save file.
 */
public class GameStorage {
	/**
	 * Stays false until load() finishes, even when load fails, so save() before load cannot
	 * overwrite the file with defaults.
	 */
	private static boolean initialized;    // saving is ignored until data has been loaded
	public static int saveVersion;        // version of game which created save
	public static int gamesPlayed;
	public static int backgroundColor;
	public static int ourScoreColor, theirScoreColor;
	public static int deckStyle;
	public static int cardSpeed;
	public static int meldingSpeed;
	public static boolean statusBarShown;
	public static boolean vibrationEnabled;
	public static boolean computerMeldsAtOnce;
	public static int soundVolume;
	public static int talkVolume;
	public static GameRules rules;

	private MainActivity activity;

	public GameStorage(MainActivity activity) {

		this.activity = activity;
		this.activity.storage = this;
		resetDefaults();

		if (this.activity.savedGame != null) {
			// setup game's rules and try to load from file
			this.activity.savedGame.config = rules;
			load();
		}
	}

	private boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	// read IntArray
	public static int[] readIntArray(DataInputStream is) throws Exception {

		// -1 is read back as null. Lengths over 2,000,000 are rejected before allocating, so a
		// corrupt length fails fast.
		int len = is.readInt();
		if (len < 0)
			return null;
		if (len > 2000000)
			throw new Exception("Wrong save");

		int[] values = new int[len];
		for (int i = 0; i < len; i++) {
			values[i] = is.readInt();
		}
		return values;
	}

	// read ByteArray
	public static int[] readByteArray(DataInputStream is) throws Exception {

		// The length is a signed byte, so only 0 to 127 round-trips. Any negative value gives
		// null.
		int len = is.readByte();
		if (len < 0)
			return null;

		int[] values = new int[len];
		for (int i = 0; i < len; i++) {
			values[i] = is.readByte();
		}
		return values;
	}

	// write IntArray
	public static void writeIntArray(DataOutputStream os, int values[]) throws Exception {

		if (values == null) {
			os.writeInt(-1);
		} else {
			os.writeInt(values.length);
			for (int i = 0; i < values.length; i++)
				os.writeInt(values[i]);
		}
	}

	// write ByteArray
	public static void writeByteArray(DataOutputStream os, int values[]) throws Exception {

		if (values == null) {
			os.writeByte(-1);
		} else {
			// Length and values keep only their low 8 bits and are read back signed. For example,
			// 200 is read back as -56.
			os.writeByte(values.length);
			for (int i = 0; i < values.length; i++)
				os.writeByte(values[i]);
		}
	}

	/**
	 * Returns label for given game variation identifier.
	 * For regular version this is empty string.
	 */
	public String getLabel(int variant) {
		return "";
	}

	/**
	 * Reads saved game data and sets variables accordingly.
	 * In case of any exception, resets all values to defaults.
	 */
	public void load() {
		DataInputStream is = null;

		try {
			ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			boolean first = true;

			// read data file into byte array
			// the temporary file is tried first, then the regular save file

			synchronized (this) {

				String fileName = null;

				// temp.dat is tried first. s.dat is read only if temp.dat gave no bytes, whether
				// it was missing or empty. The loop ends after s.dat.
				while (first && (fileName == null || fileName.equals("temp.dat"))) {
					try {
						if (fileName == null)
							fileName = "temp.dat";
						else
							fileName = "s.dat";

						FileInputStream in = activity.openFileInput(fileName);
						try {
							int rd = 1;
							// read() returns -1 at end of file, which ends the loop.
							while (rd > 0) {
								if ((rd = in.read(buf)) > 0) {
									first = false;
									fileBytes.write(buf, 0, rd);
								}
							}
						} finally {
							in.close();
						}
					} catch (Exception e) {
					}
				}
			}

			if (isLollipopOrLater()) {
				byte[] bytes = fileBytes.toByteArray();
				// The stored copy is used only when neither file produced any bytes.
				if (bytes == null || bytes.length == 0)
					bytes = e.b.b.a.d.a.a(activity).b();
				is = new DataInputStream(new ByteArrayInputStream(bytes));

				// stored copy is used when no file data was read
			} else {
				// parse data from byte array
				is = new DataInputStream(new ByteArrayInputStream(fileBytes.toByteArray()));
			}

			// The field order must match save() exactly; any mismatch throws or misreads and lands
			// in the reset path.
			saveVersion = is.readInt();
			gamesPlayed = is.readInt();
			backgroundColor = is.readInt();
			deckStyle = is.readInt();
			cardSpeed = is.readInt();
			meldingSpeed = is.readInt();

			// Saves older than 16 lack these four ints. Saves from 16 to 48 carry an extra int
			// after them. vibrationEnabled exists only from 21 on. save() always writes the newest
			// layout.
			if (saveVersion >= 16) {
				ourScoreColor = is.readInt();
				theirScoreColor = is.readInt();
				soundVolume = is.readInt();
				talkVolume = is.readInt();
			}

			if (saveVersion >= 16 && saveVersion < 49) {
				SavedAccount.defaultBotsLevel = is.readInt();
			}

			statusBarShown = is.readBoolean();

			if (saveVersion >= 16)
				computerMeldsAtOnce = is.readBoolean();

			if (saveVersion >= 21)
				vibrationEnabled = is.readBoolean();

			rules.readFromStream(is);
			HandStats.loadAll(activity, is);

			activity.serverConnection.readState(is);

			activity.savedGame.readGameState(is, true);
			is.close();
		} catch (Exception e) {
			// data file doesn't exist or is corrupted: reset to defaults
			resetDefaults();
			// After a failed read, state 0 marks the saved game as having no loaded state.
			activity.savedGame.state = 0;

			// ensure hand statistics are reset
			HandStats.resetAll(activity);

			// If SaveStorage also fails, defaults and hand stats are reset a second time.
			try {
				// try loading once more through SaveStorage
				SaveStorage.loadSavedGame(activity);
			} catch (Exception f) {
				resetDefaults();
				activity.savedGame.state = 0;

				// ensure hand statistics are reset
				HandStats.resetAll(activity);
			}
		}

		// Set even after failure, so the next save() writes the defaults over the old file.
		initialized = true;
	}

	/**
	 * Saves game data to internal storage.
	 */
	public void save() {

		if (!initialized)
			return;

		try {
			ByteArrayOutputStream temp = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(temp);

			os.writeInt(getVersionCode());
			os.writeInt(gamesPlayed);
			os.writeInt(backgroundColor);
			os.writeInt(deckStyle);
			os.writeInt(cardSpeed);
			os.writeInt(meldingSpeed);
			os.writeInt(ourScoreColor);
			os.writeInt(theirScoreColor);
			os.writeInt(soundVolume);
			os.writeInt(talkVolume);

			os.writeBoolean(statusBarShown);
			os.writeBoolean(computerMeldsAtOnce);
			os.writeBoolean(vibrationEnabled);

			rules.writeToStream(os);
			HandStats.saveAll(activity, os);

			activity.serverConnection.writeState(os);

			activity.savedGame.writeState(os, true);
			os.close();
			byte[] saved = temp.toByteArray();

			synchronized (this) {
				// storage local file write, ensuring we can rollback via temporary file
				FileOutputStream out = activity.openFileOutput("temp.dat", Context.MODE_PRIVATE);
				try {
					out.write(saved);
				} finally {
					out.close();
				}
				out = activity.openFileOutput("s.dat", Context.MODE_PRIVATE);
				try {
					out.write(saved);
				} finally {
					out.close();
				}
				activity.getFileStreamPath("temp.dat").delete();
			}

			if (isLollipopOrLater()) {
				e.b.b.a.d.a.a(activity).a(null);
			}

		} catch (Exception e) {
		}
	}

	/** Sets default configurable properties. */
	public void resetDefaults() {
		saveVersion = -1;
		gamesPlayed = 0;
		backgroundColor = ColorSwatchAdapter.colors[0];
		ourScoreColor = 0;
		theirScoreColor = 2;
		deckStyle = 0;
		cardSpeed = 50;
		meldingSpeed = 100;
		soundVolume = 20;
		talkVolume = 100;
		// Defaults to false only on an Amazon Kindle Fire.
		statusBarShown = !Build.MANUFACTURER.equals("Amazon") || !Build.MODEL.equals("Kindle Fire");
		computerMeldsAtOnce = false;
		vibrationEnabled = true;
		rules = new GameRules();
		// The game must point at the new rules object, or it keeps the replaced one.
		if (activity.savedGame != null)
			activity.savedGame.config = rules;
	}

	/**
	 * Returns the installed version code modulo 10000.
	 * If it can't be read, the last version listed in StoreConfig is returned.
	 */
	public int getVersionCode() {
		try {
			int versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
					(int) activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode() :
					activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

			// For example, version code 1230049 gives 49.
			return versionCode % 10000;

		} catch (Exception ignored) {
		}
		// The array holds version code and message id pairs, so length - 2 is the last version
		// code, which is 49 here.
		int[] versions = StoreConfig.versionMessageIds;
		if (versions.length >= 2)
			return versions[versions.length - 2];
		return 1;
	}
}
