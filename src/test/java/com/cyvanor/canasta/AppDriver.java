/*
 * Test base that runs MainActivity under Robolectric and acts on it like a user. start() builds
 * the activity and drains the main looper. frame() runs one game-loop update on the test thread.
 * The touch, click, select, drag and rate helpers each feed one input and, where needed, let
 * posted work run. top() and view() look first at the most recently added fragment, so lookups hit
 * an open dialog before the screen under it.
 */
package com.cyvanor.canasta;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.cyvanor.canasta.common.MenuLayout;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts MainActivity, touches the main menu on the game surface,
 * runs frames and clicks views of the screen or dialog on top.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	/**
	 * Kept so restart() can take the same activity through pause, stop and destroy.
	 */
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected void start() {
		// setup() takes the activity through create, start and resume before the looper is
		// drained.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** Leaves the app as the system would and starts it again on the same files. */
	protected void restart() {
		controller.pause().stop().destroy();
		start();
	}

	@After
	public void clearStatics() {
		SettingsFragment.isSettingsVisible = false;
		BillingClient.clearOwnedForTest();
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** One frame of the game loop, as its thread would run it. */
	protected void frame() {
		// Called directly rather than on the loop's own thread, so each frame finishes before
		// idle() runs what it posted.
		activity.gameLoop.update();
		idle();
	}

	/** A finger on main menu button i (0 Continue ... 7 Buy, 8 on the other games). */
	protected void tapMenu(int i) {
		MenuLayout menu = (MenuLayout) activity.gameLoop.screen;
		// Aims at the centre of the button. Example: x 100 and width 200 give x = 200.
		int x = menu.getButtonX(i) + menu.getButtonWidth(i) / 2, y = menu.getButtonY(i) + menu.getButtonHeight(i) / 2;
		long t = SystemClock.uptimeMillis();
		// Down and up at one point and one time form a tap with no movement.
		activity.surfaceView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.surfaceView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	protected void back() {
		activity.onBackPressed();
		idle();
	}

	/** The fragment shown in the screen container. */
	protected Fragment screen() {
		return activity.getFragmentManager().findFragmentById(R.id.container);
	}

	/** The fragment added last: the open dialog, if any. */
	protected Fragment top() {
		// Assumes at least one fragment; an empty list makes get(-1) fail.
		List<Fragment> list = activity.getFragmentManager().getFragments();
		return list.get(list.size() - 1);
	}

	/** A view of the dialog on top, else of the activity's screens. */
	protected <T extends View> T view(int id) {
		// Falls back to the activity when the top fragment has no view or lacks the id.
		View v = top().getView() == null ? null : top().getView().findViewById(id);
		return (T) (v != null ? v : activity.findViewById(id));
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected void select(int spinnerId, int position) {
		select((Spinner) view(spinnerId), position);
	}

	protected static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		idle();
	}

	/** A user's drag of the seek bar inside the given setting row. */
	protected void drag(int rowId, int progress) {
		SeekBar bar = activity.findViewById(rowId).findViewById(R.id.seekbar);
		bar.setProgress(progress);
		// The listener is called directly with fromUser true, as a real drag would report it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	/** A user's tap on a star of the rating bar. */
	protected void rate(int barId, int stars) {
		RatingBar bar = activity.findViewById(barId);
		bar.setRating(stars);
		// Called directly with fromUser true, as a real tap would report it.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
	}
}
