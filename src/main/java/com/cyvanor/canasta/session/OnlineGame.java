/*
 * Runs one card-table game session, either online against other seats or offline against computer
 * players under the stored rules. startGame or startOfflineGame sets the mode and rules, then
 * hands off to the subclass's onGameStart. Each call to tick with the elapsed milliseconds
 * advances the turn clock and grace timer and drives the clock sound; online, it also consumes at
 * most one queued server message through handleQueued and the subclass's readMessage. Subclasses
 * decide turn ownership, ticking, expiry and message parsing. This class decodes player-left and
 * score messages and sends one-byte commands. Once pauseTimers sets timersPaused, the clocks stop
 * and queued messages are dropped up to one of type 4.
 */
package com.cyvanor.canasta.session;

import com.cyvanor.canasta.GameRules;
import com.cyvanor.canasta.GameStorage;
import com.cyvanor.canasta.HandStats;
import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.FragmentHelper;
import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.ScreenCommand;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

public abstract class OnlineGame extends FragmentHelper {
	protected boolean waiting;
	public boolean inRoomGame;
	/**
	 * Per seat, three chat slots with the newest at the last index; chatTimers holds the matching
	 * 3000 ms counters, and both are sized by startGame.
	 */
	public String[][] chatLines;
	public int[][] chatTimers;
	public int[] seatIconTimes;
	public String[] seatIcons;
	protected int[] scores;
	protected int[][] pairScores;
	/**
	 * -1 means no seat has left; readPlayerLeft stores the leaving position, and the idle path in
	 * tick stores 0.
	 */
	public int leftSeat;
	public int waitMillis;
	/**
	 * Remaining turn time in milliseconds; tick rounds it up to whole seconds to decide whether
	 * the shown count changed.
	 */
	public int timeLeft;
	public int seatCount = 4;
	public boolean graceActive;
	/**
	 * Drained by tick only in online, non-friendly games while graceActive is set; once it reaches
	 * zero, an expired turn owned by this player leads to the idle kick instead of onTimeExpired.
	 */
	public int graceMillis = 7 * 60000;
	public boolean onlineMode = false;
	public boolean timersPaused = false;
	public boolean chatPending = false;
	public GameRules config;
	public int selectedSeat;
	public HandStats stats;
	public int round;            // games played in a row at this table

	protected OnlineGame(MainActivity activity) {
		super(activity);
	}

	public abstract void onGameStart();

	/**
	 * The seat arrays are sized before onGameStart so that the subclass, addChat and showSeatIcon
	 * can index them by seat from the first tick.
	 */
	public void startGame(GameRules config) {
		onlineMode = true;
		this.config = config;
		leftSeat = -1;
		timersPaused = false;
		seatCount = config.playerCount;
		chatLines = new String[seatCount][];
		chatTimers = new int[seatCount][];
		for (int i = 0; i < seatCount; i++) {
			chatLines[i] = new String[3];
			chatTimers[i] = new int[3];
		}
		seatIcons = new String[seatCount];
		seatIconTimes = new int[seatCount];
		activity.showScreen(ScreenCommand.LOAD_INTERSTITIAL);
		inRoomGame = isFriendlyGame();
		onGameStart();
	}

	/**
	 * Offline counterpart of startGame: a game against computer players under the stored rules.
	 * It clears what an earlier online game may have left set.
	 */
	public void startOfflineGame() {
		onlineMode = false;
		timersPaused = false;
		// The chat and icon arrays are not reallocated here, so they stay null if no online game
		// has run; showSeatIcon then does nothing.
		config = GameStorage.rules;
		onGameStart();
	}

	public void setRound(int round) {
		this.round = round;
	}

	// Quitting a running table leaves its room; the others are told that this seat left
	public void quit() {
		activity.serverConnection.leaveCurrentRoom();
		activity.showScreen(ScreenCommand.ONLINE_MENU_AFTER_GAME);
	}

	/**
	 * Setting timersPaused stops the turn clock and grace timer. It also makes handleQueued discard
	 * everything before the next type-4 message.
	 */
	public void pauseTimers() {
		timersPaused = true;
		activity.soundManager.stopSound(R.raw.clock);
		activity.soundManager.stopSound(R.raw.slide);
	}

	public abstract void onTimeout();

	public abstract boolean onTick(int dt);

	/**
	 * Handles at most one message per call and returns true only if readMessage accepted it. A
	 * message that is not accepted stays at the head and is retried on the next tick. Holding the
	 * list's lock keeps the head check and removal consistent with removePendingMoves, which locks
	 * the same list.
	 */
	private boolean handleQueued() {
		if (isWaiting())
			activity.serverConnection.flushQueuedRequests();
		synchronized (activity.serverConnection.pendingGameMessages) {
			ArrayList<byte[]> queued = activity.serverConnection.pendingGameMessages;
			// While paused, skip everything up to the next message of type 4
			if (timersPaused)
				while ((queued.size() > 0) && (queued.get(0)[0] != 4)) {
					queued.remove(0);
				}
			if (queued.size() > 0) {
				byte[] message = queued.get(0);
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(message));
				boolean processed = readMessage(is);
				if (processed) {
					// The message is removed only if it is still the same object at the head,
					// because readMessage may itself have changed the queue.
					if ((queued.size() > 0) && (message == queued.get(0)))
						queued.remove(0);
					GameScreenFragment fragment = getGameFragment();
					if (fragment != null) {
						fragment.redrawNeeded = true;
					}
				}
				return processed;
			}
		}
		return false;
	}

	/**
	 * Returns true when a redraw is needed: a message was handled, the time ran out, the shown
	 * second count changed, or onTick asked for one. Example: timeLeft 5001 shows (5001+999)/1000
	 * = 6; after dt 2 it is 4999, which shows 5, so the method returns true.
	 */
	public boolean tick(int dt) {
		int oldTimeLeft;
		boolean needsRedraw;
		int newTimeLeft;
		synchronized (this) {
			if (chatPending) {
				chatPending = false;
				if (GameStorage.soundVolume > 0) {
					activity.soundManager.playSound(R.raw.card);
					waitMillis = Math.max(waitMillis, dt + 1);
				}
			}
			oldTimeLeft = (timeLeft + 999) / 1000;
			if (onlineMode) {
				// While the connection is reconnecting, dt becomes 0 for the rest of this tick, so
				// neither timeLeft nor graceMillis moves.
				if (activity.serverConnection.reconnecting)
					dt = 0;
			}
			if (!timersPaused && isTicking())
				timeLeft -= dt;
			// The clock sound starts only on the tick that crosses below 5000 ms. For example,
			// 5100 minus dt 200 gives 4900, and 4900+200 ≥ 5000 starts it. On the next tick,
			// 4700+200 < 5000, so it is neither started again nor stopped.
			if (timersPaused || !isTicking() || !isTurnOwner() || (timeLeft >= 5000))
				activity.soundManager.stopSound(R.raw.clock);
			else if (timeLeft + dt >= 5000)
				activity.soundManager.playSound(R.raw.clock);
			if (onlineMode && graceActive && !timersPaused && !isFriendlyGame())
				graceMillis -= dt;
			// A handled message ends the tick before onTick runs; the clocks have already advanced
			// for this dt.
			if (onlineMode && (handleQueued()))
				return true;
			if (timersPaused)
				return false;
			// newTimeLeft is only assigned in this branch, since every other path returns inside
			// the synchronized block.
			if (!isTicking() || (timeLeft > 0)) {
				needsRedraw = onTick(dt);
				newTimeLeft = (timeLeft + 999) / 1000;
			} else {
				// The idle kick needs all of these at once: online, not friendly, grace used up,
				// this player owns the turn, and more than two players. Otherwise the subclass's
				// onTimeExpired decides.
				if (!onlineMode || isFriendlyGame() || (graceMillis > 0) || !isTurnOwner() || !config.hasMoreThanTwoPlayers()) {
					onTimeExpired();
				} else {
					// Idle for too long: leave the game
					sendKick(3);
					pauseTimers();
					leftSeat = 0;
					onTimeout();
					ServerConnection connection = activity.serverConnection;
					activity.screenManager.sendCommand(ScreenCommand.DIALOG_SHOW_TEXT, String.format(getText(R.string.DisconnectedDueToIdle), connection.getDisplayName(connection.getMyId())));
				}
				return true;
			}
		}
		if (oldTimeLeft != newTimeLeft)
			return true;
		return needsRedraw;
	}

	/**
	 * Muting is checked only for chat without sound effects; a muted seat gets the "chat_off" icon
	 * and its text is dropped. Otherwise the three slots shift left, losing index 0, and the new
	 * text lands last with a 3000 ms timer.
	 */
	public void addChat(int seat, String text, boolean soundEffects) {
		if (!soundEffects && activity.serverConnection.isMutedPlayer(activity.serverConnection.seats[seat])) {
			showSeatIcon(seat, "chat_off", 0);
			return;
		}
		if (soundEffects)
			activity.soundManager.playSound(R.raw.chat);
		System.arraycopy(chatLines[seat], 1, chatLines[seat], 0, chatLines[seat].length - 1);
		System.arraycopy(chatTimers[seat], 1, chatTimers[seat], 0, chatTimers[seat].length - 1);
		chatLines[seat][chatLines[seat].length - 1] = text;
		chatTimers[seat][chatLines[seat].length - 1] = 3000;
		GameScreenFragment fragment = getGameFragment();
		if (fragment != null) {
			fragment.redrawNeeded = true;
		}
	}

	public abstract void onTimeExpired();

	/**
	 * Always false offline, so isVoiceAvailable is also false offline despite its first term.
	 */
	public boolean canAct() {
		return onlineMode && (!activity.serverConnection.isTemplateBlocked() || isWaiting());
	}

	public boolean isVoiceAvailable() {
		return (!onlineMode || activity.serverConnection.voiceEnabled) && activity.serverConnection.chatMode != 2 && !isPlayerGone() && canAct();
	}

	protected abstract boolean isGameOver();

	public abstract boolean readMessage(DataInputStream is);

	public abstract boolean isSelfLeaving();

	public abstract boolean isWaiting();

	public boolean hasOtherPlayers() {
		return activity.serverConnection.currentRoom.getUserCount() > 1;
	}

	/**
	 * Reads a seat byte and a reason byte. After the game is over it returns false, so
	 * handleQueued leaves the message unhandled. Reasons map to texts: 1 kicked, 2 banned, 3 idle,
	 * 4 losing on purpose, any other value a plain left notice. With reason 0 and this player
	 * leaving, no dialog is shown and leftSeat is left unchanged. Friendly games instead clear the
	 * seat and pause only when nobody else remains.
	 */
	protected boolean readPlayerLeft(DataInputStream is) throws Exception {
		byte position = is.readByte();
		int reason = is.readByte();
		if (isGameOver())
			return false;
		if (!isFriendlyGame()) {
			pauseTimers();
			if (isSelfLeaving())
				activity.showScreen(ScreenCommand.REMOVE_DIALOGS);
			if ((reason != 0) || !isSelfLeaving()) {
				int text = R.string.PlayerLeft;
				if (reason == 4)
					text = R.string.PenaltyForLosingOnPurpose;
				if (reason == 3)
					text = R.string.DisconnectedDueToIdle;
				if (reason == 1)
					text = R.string.PlayerKicked;
				if (reason == 2)
					text = R.string.PlayerBanned;
				if ((reason != 0) || !isSelfLeaving())
					activity.screenManager.sendCommand(ScreenCommand.DIALOG_SHOW_TEXT, String.format(getText(text), activity.serverConnection.getDisplayName(activity.serverConnection.seats[position])));
				leftSeat = position;
			}
			onTimeout();
		} else {
			activity.serverConnection.clearSeat(position);
			if (!hasOtherPlayers()) {
				pauseTimers();
				activity.showScreen(ScreenCommand.DIALOG_OTHERS_HAS_LEFT);
			}
		}
		return true;
	}

	protected boolean onConnectFailed(DataInputStream is) {
		pauseTimers();
		activity.showScreen(ScreenCommand.DIALOG_COULD_NOT_CONNECT);
		return true;
	}

	/**
	 * With customized rules, each seat reads one short per other seat, so 3 seats read 6 shorts,
	 * and its score is the sum of that row. Otherwise it reads one short per seat.
	 */
	protected boolean readScores(DataInputStream is) throws Exception {
		scores = new int[seatCount];
		if (config.isCustomized()) {
			pairScores = new int[seatCount][];
			for (int i = 0; i < seatCount; i++) {
				pairScores[i] = new int[seatCount];
				int total = 0;
				for (int j = 0; j < seatCount; j++) {
					if (i != j) {
						pairScores[i][j] = is.readShort();
						total += pairScores[i][j];
					}
				}
				scores[i] = total;
			}
		} else for (int i = 0; i < seatCount; i++) {
			scores[i] = is.readShort();
		}
		GameScreenFragment fragment = getGameFragment();
		if (fragment != null) {
			fragment.redrawNeeded = true;
		}
		return true;
	}

	/**
	 * Scores are in hundredths and use the fewest decimals, up to two, that show them exactly: 250
	 * gives "+2.5", 300 gives "+3", -125 gives "-1.25". Only positive values get a plus sign.
	 */
	public String formatScore(int seat) {
		if (scores == null)
			return "";
		double score = scores[seat] / 100.0;
		int decimals;
		for (decimals = 0; decimals < 2; decimals++) {
			if ((score * Math.pow(10, decimals)) % 1 == 0)
				break;
		}
		if (score > 0)
			return String.format("%+." + decimals + "f", score);
		return String.format("%." + decimals + "f", score);
	}

	/**
	 * Online, this player counts as gone once its own id no longer maps to a seat.
	 */
	public boolean isPlayerGone() {
		if (onlineMode) {
			ServerConnection connection = activity.serverConnection;
			if (connection.getSeatIndex(connection.getMyId()) < 0)
				return true;
		}
		return false;
	}

	public abstract boolean isTurnOwner();

	public boolean isFriendlyGame() {
		return activity.serverConnection.isFriendlyGame();
	}

	public boolean isSeatEmpty(int seat) {
		return activity.serverConnection.isSeatEmpty(seat);
	}

	public abstract boolean isTicking();

	/**
	 * Only friendly games are affected. Byte 1 of a move is its seat, used as an index into
	 * mapping. The scan runs from the end so that removals do not shift entries not yet visited.
	 */
	public void removePendingMoves(int[] mapping) {
		if (!isFriendlyGame())
			return;
		synchronized (activity.serverConnection.pendingGameMessages) {
			// Drop queued moves (type 1) made from seats that have an entry in the new mapping
			ArrayList<byte[]> queued = activity.serverConnection.pendingGameMessages;
			for (int i = queued.size() - 1; i >= 0; i--)
				if ((queued.get(i)[0] == 1) && (mapping[queued.get(i)[1]] != -1))
					queued.remove(i);
		}
	}

	/**
	 * This and the senders below each write a one-byte command and pass the packet to the server
	 * connection: 0 ready, 5 skip, 6 sort, 3 idle, and 1 kick followed by a reason byte.
	 */
	public void sendReady() {
		PacketWriter os = new PacketWriter();
		os.writeByte(0);
		activity.serverConnection.sendGameData(os);
	}

	protected void sendSkip() {
		PacketWriter os = new PacketWriter();
		os.writeByte(5);
		activity.serverConnection.sendGameData(os);
	}

	protected void sendSort() {
		PacketWriter os = new PacketWriter();
		os.writeByte(6);
		activity.serverConnection.sendGameData(os);
	}

	public void sendIdle() {
		PacketWriter os = new PacketWriter();
		os.writeByte(3);
		activity.serverConnection.sendGameData(os);
	}

	public void sendKick(int reason) {
		PacketWriter os = new PacketWriter();
		os.writeByte(1);
		os.writeByte(reason);
		activity.serverConnection.sendGameData(os);
	}

	/**
	 * Ignored before startGame sizes the arrays, or for a negative seat. A time of 0 is stored
	 * as 1000.
	 */
	public void showSeatIcon(int seat, String icon, int millis) {
		if ((seatIconTimes != null) && (seat >= 0)) {
			seatIconTimes[seat] = (millis == 0) ? 1000 : millis;
			seatIcons[seat] = icon;
			GameScreenFragment fragment = getGameFragment();
			if (fragment != null) {
				fragment.redrawNeeded = true;
			}
		}
	}

	public void playSlideSound() {
		activity.soundManager.playSound(R.raw.slide);
	}
}
