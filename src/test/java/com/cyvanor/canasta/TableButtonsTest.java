/*
 * Drives a seeded game through TableDriver and reads the results from Robolectric shadows: the
 * started chooser intent, the cached image file, the window flags and the sound pool's play
 * record. A second test uses a native canvas to check that CanvasPainter gives back the full clip.
 */
package com.cyvanor.canasta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.SoundPool;
import android.net.Uri;
import android.view.WindowManager;

import com.cyvanor.canasta.common.ScreenCommand;
import com.cyvanor.canasta.common.SoundManager;
import com.cyvanor.canasta.utils.CanvasPainter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

/** Job 7: share a screenshot, keep the screen on during a game, sounds of the table. */
@RunWith(RobolectricTestRunner.class)
public class TableButtonsTest {
	boolean keepsScreenOn(TableDriver d) {
		return (d.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void shareKeepScreenOnAndSounds() throws Exception {
		TableDriver d = new TableDriver();
		// The sound pool is private to SoundManager, so reflection fetches it to reach its shadow,
		// which records the resources played.
		Field field = SoundManager.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) field.get(d.activity.soundManager));
		d.seed(4);
		d.activity.showScreen(ScreenCommand.NEW_GAME);
		d.playUntilHumanTurn();
		assertTrue(keepsScreenOn(d));

		// share: a JPEG of the table through the FileProvider
		d.tapRoundButton(d.table().getShareX(), d.table().getShareY());
		Intent chooser = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.cyvanor.canasta.fileprovider", image.getAuthority());
		// Reads the first two bytes of the cached file named by the Uri's last path segment; JPEG
		// files begin with 0xFF 0xD8.
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(new File(d.activity.getCacheDir(), image.getLastPathSegment()))) {
			assertEquals(2, in.read(head));
		}
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);

		// the queued sounds play: the button's click, the draw, the discard landing on the pile
		d.tapStock();
		d.playUntilHumanTurn();
		d.tapCard(d.game().hands[0][0]);
		d.tapPile();
		d.playUntilState(1);
		// Sounds queued on the main thread play only when drainEvents runs, so they are drained
		// here before the checks.
		d.playQueuedSounds();
		for (int sound : new int[]{R.raw.click, R.raw.take, R.raw.card}) {
			// Each resource is marked loaded in the shadow before its play record is checked.
			sounds.notifyResourceLoaded(sound, true);
			assertTrue(sounds.wasResourcePlayed(sound));
		}

		// the menu lets the screen sleep again
		d.activity.onBackPressed();
		// A frame after the back press runs the screen change before the flag is read.
		d.frame(20);
		assertFalse(keepsScreenOn(d));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real clips, as on the fresh canvas a screenshot draws on
	public void clipOnAFreshCanvasIsUndone() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		CanvasPainter painter = new CanvasPainter(canvas);
		painter.clipRect(10, 10, 20, 20);
		// clipRect takes a size, not a right and bottom edge: starting at 10,10, a 20 by 20 clip
		// ends at 30,30.
		assertEquals(new Rect(10, 10, 30, 30), canvas.getClipBounds());
		painter.restoreClip();
		// Undoing the clip on a fresh canvas must give back the whole 100 by 100 bitmap.
		assertEquals(new Rect(0, 0, 100, 100), canvas.getClipBounds());
	}
}
