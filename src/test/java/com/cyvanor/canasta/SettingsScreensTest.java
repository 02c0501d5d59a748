/*
 * Drives the settings screen, which main-menu button 5 opens, through helpers inherited from
 * AppDriver. Each test changes controls and checks that the value lands in GameStorage and reaches
 * the code that uses it: the next new game's rules and config, the table background, window flags,
 * seekbar labels and the vibrator. Every test begins with start(), so no test depends on values
 * set by another, and the restart test checks that the choices are read back when the activity
 * comes up again.
 */
package com.cyvanor.canasta;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.SoundManager;
import com.cyvanor.canasta.utils.AvatarFragment;
import com.cyvanor.canasta.utils.ColorPickerFragment;
import com.cyvanor.canasta.utils.ColorSwatchAdapter;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreensTest extends AppDriver {

	/**
	 * Each pair is a group's title view and the group it folds open. Clicking the title toggles
	 * the group between GONE and VISIBLE, and every group starts GONE.
	 */
	private static final int[][] GROUPS = {
			{R.id.rules_title, R.id.rules_group}, {R.id.online_title, R.id.online_group},
			{R.id.change_password_title, R.id.change_password_group}, {R.id.visuals_title, R.id.visuals_group},
			{R.id.speed_title, R.id.speed_group}, {R.id.volume_title, R.id.volume_group}};

	/**
	 * Searches inside rules_group only, so a rule spinner is found among the rule rows and not
	 * elsewhere in the activity.
	 */
	private Spinner rule(int id) {
		return activity.findViewById(R.id.rules_group).findViewById(id);
	}

	/**
	 * True while the window carries FLAG_FULLSCREEN, which the status-bar spinner sets and clears.
	 */
	private boolean fullscreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void groupsOpenAndCloseAndOnlineShowsItsLoggedOutState() {
		start();
		tapMenu(5);
		assertTrue(screen() instanceof SettingsFragment);
		// Clicks each title twice, so each group must go from GONE to VISIBLE and back, leaving
		// every group closed before the next one is tried.
		for (int[] group : GROUPS) {
			assertEquals(View.GONE, activity.findViewById(group[1]).getVisibility());
			click(group[0]);
			assertEquals(View.VISIBLE, activity.findViewById(group[1]).getVisibility());
			click(group[0]);
			assertEquals(View.GONE, activity.findViewById(group[1]).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.online_settings_off).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.online_settings_on).getVisibility());
		back();
		assertTrue(screen() instanceof MenuLayout);
	}

	@Test
	public void rulesAreUsedByTheNextNewGame() {
		start();
		tapMenu(5);
		// For these two rule spinners, position 0 turns the rule on. After the default-rules
		// button, both rules are off and the spinner shows position 1.
		select(rule(R.id.jokers_canasta_spinner), 0);
		select(rule(R.id.always_frozen_spinner), 0);
		assertTrue(GameStorage.rules.jokersCanasta && GameStorage.rules.pileAlwaysFrozen);
		click(R.id.button_default_rules);
		assertFalse(GameStorage.rules.jokersCanasta || GameStorage.rules.pileAlwaysFrozen);
		assertEquals(1, rule(R.id.jokers_canasta_spinner).getSelectedItemPosition());

		// These are the positions the next assertions depend on: players position 0 gives two
		// seats, final-score position 1 gives a goal of 10000, and cards-dealt position 2 gives
		// thirteen cards. All three show up in the game started after leaving the settings.
		select(rule(R.id.players_spinner), 0);
		select(rule(R.id.final_score_spinner), 1);
		select(rule(R.id.cards_dealt_spinner), 2);
		back();
		tapMenu(1);
		assertTrue(screen() instanceof GameTableView);
		assertEquals(2, activity.game.seatCount);
		assertEquals(10000, activity.game.scoreGoal);
		assertEquals(13, activity.game.config.cardsDealt);
	}

	@Test
	public void visualsChangeColoursCardsMeldsAndStatusBar() {
		start();
		tapMenu(5);
		GridView colours = activity.findViewById(R.id.colors_grid);
		// Clicking swatch 3 stores colors[3] as the background. The container's gradient gets that
		// colour with its alpha byte forced to 0xFF, so it paints opaque even when the swatch
		// value has no full alpha.
		colours.performItemClick(null, 3, 3);
		assertEquals(ColorSwatchAdapter.colors[3], GameStorage.backgroundColor);
		assertEquals(ColorSwatchAdapter.colors[3] | 0xFF000000,
				((GradientDrawable) activity.findViewById(R.id.container).getBackground()).getColors()[0]);

		// The last grid item opens the colour picker instead of choosing a swatch. idle() lets the
		// fragment change finish before the screen is checked.
		colours.performItemClick(null, colours.getCount() - 1, 0);
		idle();
		assertTrue(screen() instanceof ColorPickerFragment);
		View wheel = activity.findViewById(R.id.colors_circle);
		long t = SystemClock.uptimeMillis();
		// One ACTION_DOWN three quarters across and halfway down the wheel is enough to set a new
		// background in place of swatch 3.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() * 3 / 4, wheel.getHeight() / 2, 0));
		assertNotEquals(ColorSwatchAdapter.colors[3], GameStorage.backgroundColor);
		back();
		assertTrue(screen() instanceof SettingsFragment);

		// our and their score colours are kept apart
		select(R.id.our_score_spinner, GameStorage.theirScoreColor);
		// The position argument was read before the call, so our spinner asked for the colour
		// theirs held. The assertions then require the two colours to differ and the other spinner
		// to show whatever colour theirs ended with.
		assertNotEquals(GameStorage.ourScoreColor, GameStorage.theirScoreColor);
		assertEquals(GameStorage.theirScoreColor, ((Spinner) view(R.id.their_score_spinner)).getSelectedItemPosition());

		select(R.id.decks_spinner, 1);
		assertEquals(1, GameStorage.deckStyle);
		select(R.id.comp_melds_spinner, 0);
		assertTrue(GameStorage.computerMeldsAtOnce);
		// Status-bar position 1 hides the bar through FLAG_FULLSCREEN, and position 0 shows it
		// again.
		select(R.id.statusbar_spinner, 1);
		assertTrue(fullscreen());
		select(R.id.statusbar_spinner, 0);
		assertFalse(fullscreen());
	}

	@Test
	public void speedVolumeVibrationAndComputerLevels() {
		start();
		tapMenu(5);
		// Each stored speed and volume equals the seekbar progress exactly, and the sound row's
		// label shows that number as text.
		drag(R.id.cards_speed, 80);
		drag(R.id.melding_speed, 30);
		drag(R.id.talk_volume, 40);
		drag(R.id.sound_volume, 60);
		assertEquals(80, GameStorage.cardSpeed);
		assertEquals(30, GameStorage.meldingSpeed);
		assertEquals(40, GameStorage.talkVolume);
		assertEquals(60, GameStorage.soundVolume);
		assertEquals("60", ((TextView) activity.findViewById(R.id.sound_volume).findViewById(R.id.seekbar_value)).getText());
		// the ads' volume follows the sound volume
		assertEquals(SoundManager.toVolume(60), (float) ReflectionHelpers.getStaticField(com.google.android.gms.ads.MobileAds.class, "volume"), 0f);

		// Vibration position 1 turns it off, so vibrate() leaves the shadow vibrator idle;
		// position 0 turns it back on.
		select(R.id.vibration_spinner, 1);
		activity.vibrate();
		assertFalse(shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());
		select(R.id.vibration_spinner, 0);
		activity.vibrate();
		assertTrue(shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating());

		rate(R.id.partner_level, 2);
		rate(R.id.opponents_level, 3);
		back();
		// The new game is started with showScreen rather than the menu, and its config must carry
		// the two star ratings.
		activity.showScreen(com.cyvanor.canasta.common.ScreenCommand.NEW_GAME);
		idle();
		assertEquals(2, activity.game.config.partnerLevel);
		assertEquals(3, activity.game.config.opponentsLevel);
	}

	@Test
	public void everySettingSurvivesARestart() {
		start();
		tapMenu(5);
		select(rule(R.id.players_spinner), 0);
		select(rule(R.id.can_add_to_canasta_spinner), 1);
		((GridView) activity.findViewById(R.id.colors_grid)).performItemClick(null, 5, 5);
		select(R.id.our_score_spinner, 1);
		select(R.id.decks_spinner, 2);
		select(R.id.comp_melds_spinner, 0);
		select(R.id.statusbar_spinner, 1);
		select(R.id.vibration_spinner, 1);
		drag(R.id.cards_speed, 70);
		drag(R.id.talk_volume, 10);
		rate(R.id.partner_level, 4);
		rate(R.id.opponents_level, 2);
		back();
		back();
		restart();

		// This is checked before the settings are opened, so the stored status-bar choice must be
		// applied when the activity starts.
		assertTrue(fullscreen());
		tapMenu(5);
		assertEquals(0, rule(R.id.players_spinner).getSelectedItemPosition());
		assertEquals(1, rule(R.id.can_add_to_canasta_spinner).getSelectedItemPosition());
		assertEquals(ColorSwatchAdapter.colors[5], GameStorage.backgroundColor);
		int[] spinners = {R.id.our_score_spinner, R.id.decks_spinner, R.id.comp_melds_spinner, R.id.statusbar_spinner, R.id.vibration_spinner};
		int[] positions = {1, 2, 0, 1, 1};
		for (int i = 0; i < spinners.length; i++)
			assertEquals(positions[i], ((Spinner) view(spinners[i])).getSelectedItemPosition());
		assertEquals(70, ((SeekBar) activity.findViewById(R.id.cards_speed).findViewById(R.id.seekbar)).getProgress());
		assertEquals(10, ((SeekBar) activity.findViewById(R.id.talk_volume).findViewById(R.id.seekbar)).getProgress());
		assertEquals(4, ((RatingBar) view(R.id.partner_level)).getRating(), 0f);
		assertEquals(2, ((RatingBar) view(R.id.opponents_level)).getRating(), 0f);
	}

	@Test
	public void avatarChoiceOfflineOffersTheBuiltInAvatars() {
		start();
		tapMenu(5);
		click(R.id.avatar);
		assertTrue(screen() instanceof AvatarFragment);
		GridView avatars = activity.findViewById(R.id.avatars_grid);
		// Offline, the avatar grid holds 36 entries, and choosing one returns to the settings
		// screen.
		assertEquals(36, avatars.getCount());
		avatars.performItemClick(null, 4, 4);
		idle();
		assertTrue(screen() instanceof SettingsFragment);
	}
}
