/*
 * Tracks seven achievements plus privilege rewards, and queues each newly earned one for display.
 * Parallel arrays indexed by achievement number give each one's threshold, its icon and whether
 * the threshold is a rating or a games-played count. reset must run before isUnlocked or
 * onScoreChanged, because it creates the unlocked array. After that, onScoreChanged and
 * onRoundEnded add ids to pendingRewards, and each showNextReward call removes one id and shows it
 * as a dialog or a screen.
 */
package com.cyvanor.canasta.session;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.chat.ServerMessageDialog;
import com.cyvanor.canasta.chat.UnlockedAchievementFragment;

import java.util.concurrent.ConcurrentSkipListSet;

public class AchievementManager {
	private int[] thresholds = { 10, 100, 1000, 50, 70, 90, 100 };

	private int[] icons = { R.drawable.not_a_novice,
			R.drawable.frequent_player, R.drawable.addict,
			R.drawable.better_than_average, R.drawable.expert,
			R.drawable.elite, R.drawable.champion };
	private boolean[] isRating = { false, false, false, true, true, true, true };

	private boolean[] unlocked;
	private int gamesPlayed = 5;
	public int bestScore;
	// achievement indexes, or negative ids for newly granted privileges
	private ConcurrentSkipListSet<Integer> pendingRewards;
	private final MainActivity activity;

	/**
	 * The *UnlockAt fields name the round at which a privilege is granted. A value of 0 means none
	 * is scheduled, because roundCounter is at least 1 whenever it is compared.
	 */
	public int roundCounter = 0;
	public int nameUnlockAt = 0;
	public int ratedChatUnlockAt=0;
	public int publicChatUnlockAt=0;
	public int avatarUnlockAt=0;

	public AchievementManager(MainActivity activity) {
		this.activity = activity;
		pendingRewards = new ConcurrentSkipListSet<Integer>();
	}

	private int currentValue(int index) {
		if (isRating[index])
			return (int) activity.serverConnection.getPlayerRating(activity.serverConnection.getMyId());
		return gamesPlayed;
	}

	public void onRoundEnded() {
		roundCounter++;
		if (roundCounter > 0) {
			if (roundCounter == nameUnlockAt)
				pendingRewards.add(-2);
			if (roundCounter == avatarUnlockAt)
				pendingRewards.add(-5);			
			// The return after the public chat check skips the rated-chat check. If both fall on
			// the same round, only -4 is queued in that call.
			if (roundCounter == publicChatUnlockAt && activity.serverConnection.hasNoTicket()) {
				pendingRewards.add(-4);
				return;
			}
			if (roundCounter == ratedChatUnlockAt && activity.serverConnection.hasNoTicket()) {
				pendingRewards.add(-3);
				return;
			}
		}
	}

	public int getIconRes(int index) {
		return icons[index];
	}

	public int getProgressPercent(int index) {
		// Integer percent of the current value over the threshold, with no cap: 37 games against
		// 100 gives 37, and 150 against 100 gives 150.
		return currentValue(index) * 100 / thresholds[index];
	}

	public String getLabel(int index) {
		if (!isRating[index])
			if (thresholds[index] == 1000 && gamesPlayed >= 1000) {
				return String
						.format(activity
								.getString(R.string.AchievementTotalGames)
								.replace("%1$d", "%,d"), gamesPlayed);
			}
		return String.format(
				activity.getString(
						isRating[index] ? R.string.AchievementRating
								: R.string.AchievementGames).replace("%1$d",
						"%,d"), thresholds[index]);
	}

	public String getTitle(int index) {
		return activity.getResources().getStringArray(R.array.Achievements)[index];
	}

	public boolean isUnlocked(int index) {
		return unlocked[index];
	}

	public void onScoreChanged(int score) {
		gamesPlayed++;
		for (int i = 0; i < unlocked.length; i++) {
			if (unlocked[i])
				continue;
			// Rating achievements compare the score passed in, not the rating read through
			// currentValue.
			if ((isRating[i] ? score : gamesPlayed) >= thresholds[i]) {
				unlocked[i] = true;
				pendingRewards.add(i);
			}
		}
		// Name change is queued only when this score is the first to cross the limit. With a limit
		// of 1200 and bestScore 1150, a score of 1210 queues -2, but a later 1300 does not.
		if (nameUnlockAt == 0 && !activity.serverConnection.hasNoTicket()
				&& bestScore<activity.serverConnection.nameChangeLimit
				&& score>=activity.serverConnection.nameChangeLimit)
				pendingRewards.add(-2);
		if (avatarUnlockAt == 0 && !activity.serverConnection.hasNoTicket()
				&& bestScore<activity.serverConnection.avatarChangeLimit
				&& score>=activity.serverConnection.avatarChangeLimit)
				pendingRewards.add(-5);		
		// bestScore is raised last, so the checks above compare against the previous best.
		bestScore = Math.max(bestScore, score);
	}

	public void reset(int maxScore, int gamesPlayed) {
		this.gamesPlayed = gamesPlayed;
		this.bestScore = maxScore;
		unlocked = new boolean[thresholds.length];
		for (int i = 0; i < unlocked.length; i++) {
			// Achievements already earned are marked unlocked without being queued, so they
			// produce no popup.
			unlocked[i] = (isRating[i] ? maxScore : gamesPlayed) >= thresholds[i];
		}
		pendingRewards.clear();
		roundCounter = 0;
		nameUnlockAt = 0;
		ratedChatUnlockAt=0;
		publicChatUnlockAt=0;
		avatarUnlockAt=0;
	}

	public void showNextReward() {
		if (pendingRewards.isEmpty())
			return;
		// The set is sorted ascending, so privilege ids (-5, -4, -3, -2) show before achievement
		// indexes. Duplicate ids were merged when they were added.
		int id = pendingRewards.first();
		pendingRewards.remove(id);
		ServerMessageDialog dialog = null;
		dialog = (id == -2) ? new ServerMessageDialog(activity
				.getString(R.string.CanChangeName)) : dialog;
		dialog = (id == -5) ? new ServerMessageDialog(activity
				.getString(R.string.CanChangeAvatar)) : dialog;
		dialog = (id == -3) ? new ServerMessageDialog(activity
				.getString(R.string.CanChatInRated)) : dialog;
		dialog = (id == -4) ? new ServerMessageDialog(activity
				.getString(R.string.CanChatInPublic)) : dialog;
		// Any id without a matching dialog is an achievement index, and it opens its unlock
		// screen.
		if (dialog != null) activity.screenManager.showDialogFragment(dialog);
			else activity.screenManager.addScreen(new UnlockedAchievementFragment(id));
	}

	public int getCount() {
		return thresholds.length;
	}
}
