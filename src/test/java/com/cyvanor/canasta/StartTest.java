/*
 * Launches MainActivity under Robolectric and checks that the main menu is the container's
 * fragment.
 */
package com.cyvanor.canasta;

import static org.junit.Assert.assertTrue;

import com.cyvanor.canasta.common.MenuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheMainMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks queued on the main looper during startup, so the container is read after
		// they finish.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuLayout);
	}
}
