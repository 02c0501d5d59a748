/*
 * Drives the main menu's screens, dialogs and outside intents through AppDriver's helpers, and
 * each test starts the activity with start(). Menu items are tapped by index, and the test then
 * checks the screen, the top dialog, the intent that was started or the toast. Every started
 * intent is consumed once by getNextStartedActivity, so each check reads the intent of the action
 * just before it.
 */
package com.cyvanor.canasta;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvanor.canasta.common.GameScreenFragment;
import com.cyvanor.canasta.common.MenuLayout;
import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.common.StatsView;
import com.cyvanor.canasta.utils.ClearStatsDialog;
import com.cyvanor.canasta.utils.ContactSupportDialog;
import com.cyvanor.canasta.utils.FeedbackDialogFragment;
import com.cyvanor.canasta.utils.OkDialogFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuScreensTest extends AppDriver {

	/**
	 * The statistics table view, whose rows hold the cell texts as shown.
	 */
	private StatsView table() {
		return activity.findViewById(R.id.stats_content);
	}

	/**
	 * Each call consumes the next started intent from the shadow activity; a chooser carries the
	 * real intent in EXTRA_INTENT.
	 */
	private Intent nextIntent() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void statisticsShowTheChosenGroupAndShareIt() {
		start();
		// A different count in each of three statistics groups shows which group the table
		// displays.
		activity.handStats[1].gamesStarted = 5;
		activity.friendlyHandStats[0].gamesStarted = 2;
		activity.ratedHandStats[0].gamesStarted = 7;
		tapMenu(3);
		// Menu item 3 opens the statistics, and row 0, column 1 shows handStats[1]'s games
		// started.
		assertEquals("5", table().rows[0][1]);
		assertTrue(table().getHeight() > 0);

		// Mode 1 with players 0 shows friendlyHandStats[0], and mode 2 shows ratedHandStats[0].
		select(R.id.stats_mode_spinner, 1);
		select(R.id.players_spinner, 0);
		assertEquals("2", table().rows[0][1]);
		assertArrayEquals(new String[] {"", "South", "North"}, table().rows[9]);
		select(R.id.stats_mode_spinner, 2);
		assertEquals("7", table().rows[0][1]);

		click(R.id.share_stats);
		// Sharing goes through a chooser whose wrapped intent sends a JPEG stream.
		Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

		back();
		assertTrue(screen() instanceof MenuLayout);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths at a phone's size, so that the question wraps
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void clearStatisticsResetsOnlyOnYes() {
		start();
		activity.handStats[1].gamesStarted = 5;
		tapMenu(3);
		click(R.id.clear_stats);
		assertTrue(top() instanceof ClearStatsDialog);
		TextView text = view(R.id.text);
		// The text view is exactly as tall as its wrapped text plus its padding, so no line of the
		// question is cut off.
		assertEquals(text.getLayout().getHeight() + text.getTotalPaddingTop() + text.getTotalPaddingBottom(), text.getHeight());
		// No leaves the counts as they were; yes sets them to 0 in both the table and handStats
		// and closes the dialog.
		click(R.id.button_no);
		assertEquals("5", table().rows[0][1]);

		click(R.id.clear_stats);
		click(R.id.button_yes);
		assertEquals("0", table().rows[0][1]);
		assertEquals(0, activity.handStats[1].gamesStarted);
		assertFalse(top() instanceof ClearStatsDialog);
	}

	@Test
	public void helpShowsTheRulesWithLinksAndTheTips() {
		start();
		tapMenu(4);
		assertTrue(top() instanceof HelpSectionDialog);
		click(R.id.button_rules);
		assertTrue(screen() instanceof HelpFragment);
		View v = screen().getView();
		assertEquals(PixelFormat.OPAQUE, v.getBackground().getOpacity()); // covers the menu under the container
		// Descends through the last child at each level until it reaches the rules TextView.
		while (v instanceof ViewGroup)
			v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
		CharSequence rules = ((TextView) v).getText();
		assertTrue(rules.toString().startsWith("Canasta is played"));
		// The rules text carries exactly two link spans.
		assertEquals(2, ((Spanned) rules).getSpans(0, rules.length(), URLSpan.class).length);
		back();
		assertTrue(screen() instanceof MenuLayout);

		tapMenu(4);
		click(R.id.button_strategy);
		assertTrue(screen() instanceof StrategyTipsFragment);
		assertEquals(PixelFormat.OPAQUE, screen().getView().getBackground().getOpacity());
		assertEquals(activity.getString(R.string.TextStrategyTips), ((TextView) view(R.id.text)).getText().toString());
		back();
		assertTrue(screen() instanceof MenuLayout);
	}

	@Test
	public void supportWritesAnEmail() {
		start();
		tapMenu(6);
		assertTrue(top() instanceof ContactSupportDialog);
		click(R.id.button_yes);
		// Yes opens a mail chooser whose wrapped intent is a SENDTO to the support address.
		Intent mail = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("help@support.example", mail.getData().getSchemeSpecificPart());
		assertFalse(top() instanceof ContactSupportDialog);
	}

	@Test
	public void otherGamesOpenTheInstalledGameOrItsMarketPage() {
		start();
		// Registers an installed package with a launcher activity so that menu item 9 can start
		// it.
		PackageInfo spider = new PackageInfo();
		spider.packageName = "com.cyvanor.spider";
		shadowOf(activity.getPackageManager()).installPackage(spider);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = spider.packageName;
		launcher.activityInfo.name = "com.cyvanor.spider.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(spider.packageName), launcher);

		tapMenu(9);
		// Item 9 starts the installed game's launcher activity. Item 8's game is not installed, so
		// its market page opens instead.
		assertEquals("com.cyvanor.spider.Main", nextIntent().getComponent().getClassName());
		tapMenu(8);
		assertEquals("market://details?id=com.cyvanor.solitaire", nextIntent().getDataString());
	}

	@Test
	public void feedbackAfterGamesRatesWritesAndGoesOn() {
		start();
		// With three games played, New Game shows the feedback dialog first.
		GameStorage.gamesPlayed = 3;
		tapMenu(1);
		assertTrue(top() instanceof FeedbackDialogFragment);
		click(R.id.button_rate);
		assertEquals("market://details?id=com.cyvanor.canasta", nextIntent().getDataString());
		click(R.id.button_support);
		assertEquals(Intent.ACTION_SENDTO, ((Intent) nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// Close lets the new game go on behind the dialog.
		click(R.id.button_close);
		assertTrue(screen() instanceof GameTableView);
		assertTrue(activity.game.isGameRunning());
	}

	@Test
	public void whatsNewShowsOnTheFirstStartOnly() {
		start();
		assertTrue(top() instanceof OkDialogFragment);
		assertEquals(activity.getString(R.string.WelcomeText), ((TextView) view(R.id.text)).getText().toString());
		click(R.id.button_ok);
		assertFalse(top() instanceof OkDialogFragment);
		// The welcome text is shown only once and stays hidden after a restart.
		restart();
		assertFalse(top() instanceof OkDialogFragment);
	}

	@Test
	public void needPermissionPopupAndToastsShow() {
		start();
		// A denied audio permission brings up the need-permission popup.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// anchored to the bottom edge, so its offset is measured up from there
		WindowManager.LayoutParams place = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		assertTrue(place.y < GameScreenFragment.screenHeight / 4);
		// After three seconds of main-looper time the popup has hidden itself.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(popup.isShowing());

		activity.showScreen(ScreenCommand.SHOW_NEED_PERMISSION);
		// The settings link opens this app's details page and closes the popup.
		popup.getContentView().findViewById(R.id.settings_link).performClick();
		assertEquals("package:com.cyvanor.canasta", nextIntent().getDataString());
		assertFalse(popup.isShowing());

		// Toasts use a custom view, and the text is read from its R.id.text child, both when given
		// as a string and as a resource id.
		activity.showScreenWithText(ScreenCommand.SHOW_TOAST, "Hello");
		assertEquals("Hello", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		activity.showScreenWithId(ScreenCommand.SHOW_TOAST, R.string.AskClearStats);
		assertEquals(activity.getString(R.string.AskClearStats), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void backOnTheMenuSavesAndLeaves() {
		start();
		// There is no s.dat until back on the menu saves it and finishes the activity.
		assertFalse(activity.getFileStreamPath("s.dat").exists());
		back();
		assertTrue(activity.isFinishing());
		assertTrue(activity.getFileStreamPath("s.dat").exists());
	}
}
