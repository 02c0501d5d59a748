/*
 * A surface view that renders the current game screen and passes touches to it. drawFrame locks
 * the surface canvas under drawLock and calls onDraw. onDraw reuses one CanvasPainter and has
 * activity.gameLoop.screen draw its content. Frames are drawn only after resume and while ready is
 * set. drawFrame reports through frameDrawn whether the screen actually drew.
 */
package com.cyvanor.canasta.common;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.utils.CanvasPainter;

import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("ViewConstructor")
public class GameSurfaceView extends SurfaceView implements View.OnKeyListener {
	private MainActivity activity;
	private CanvasPainter painter;
	/**
	 * Checked both before and after taking drawLock, so a surface that stopped being ready during
	 * the wait is not drawn.
	 */
	protected boolean ready = false;
	private boolean frameDrawn;
	/**
	 * Starts paused: drawFrame draws nothing until resume is called.
	 */
	private boolean paused = true;

	ReentrantLock drawLock = new ReentrantLock();

	public GameSurfaceView(MainActivity mainActivity) {
		super(mainActivity);
		activity = mainActivity;

		getHolder().setFormat(PixelFormat.RGBA_8888);

		setOnKeyListener(this);

		getHolder().addCallback(new SurfaceCallback(activity, this));

		// Need to be focusable in order to receive onKey events:
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Lets the system call onDraw during normal view drawing as well as from drawFrame.
		setWillNotDraw(false);
	}

	protected void resume() {
		paused = false;
	}

	// Render one frame.
	@SuppressLint("WrongCall")
	public boolean drawFrame() {
		if (paused || !ready) {
			return false;
		}
		// Reset before drawing and set by onDraw only after the screen's drawContent returns. A
		// missing screen, a null canvas or a failed draw therefore returns false.
		frameDrawn = false;
		drawLock.lock();
		if (!ready) {
			drawLock.unlock();
			return false;
		}

		Canvas canvas = null;
		SurfaceHolder holder = null;
		try {
			holder = getHolder();
			// lockCanvas gives null when the surface cannot be drawn, in which case nothing is
			// posted.
			canvas = holder.lockCanvas(null);
			if (canvas != null) {
				onDraw(canvas);
			}
		} catch (Throwable t) {
		} finally {
			if (canvas != null) {
				// do this in a finally so that if an exception is thrown
				// we don't leave the Surface in an inconsistent state
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Throwable t) {
				}
			}
		}
		drawLock.unlock();
		return frameDrawn;
	}

	public void drawOverlay(CanvasPainter painter, long timeBehind) {
		Paint paint = painter.paint;
		paint.setTextSize(15.0F);
	}

	protected void pause() {
		paused = true;
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
		}
		// Sends SWITCH_TO_PAINT_FROM_RUNNER when drawing is active, a screen exists with a
		// positive lastFrameTime, and the view draws itself or has a drawing cache.
		if (!paused && ready && activity.gameLoop.screen != null &&
				(!willNotDraw() || isDrawingCacheEnabled()) && activity.gameLoop.screen.lastFrameTime > 0) {
			activity.showScreen(ScreenCommand.SWITCH_TO_PAINT_FROM_RUNNER);
		}
		// painter is reused across frames and pointed at each new canvas.
		synchronized (this) {
			try {
				if (painter == null) {
					// The first canvas creates the painter with the card cache's shared paint;
					// later frames only retarget it.
					painter = new CanvasPainter(canvas, activity.cardBitmapCache.paint);
				} else {
					painter.setCanvas(canvas);
				}

				// The save pairs with restoreToCount(1) below, which drops every transform or clip
				// the screen pushed, so each frame starts from the base state.
				canvas.save();

				if (activity.gameLoop.screen != null) {
					activity.gameLoop.screen.drawContent(painter);
					frameDrawn = true;
				}

				drawOverlay(painter, 0);

				if (canvas.getSaveCount() > 0) {
					canvas.restoreToCount(1);
				}
			} catch (Throwable e) {
				// Drawing errors are ignored
			}
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even with no screen, so nothing else handles them.
		if (activity.gameLoop.screen == null) {
			return true;
		}
		// Coordinates are truncated to whole pixels, for example 12.7 becomes 12.
		int x = (int)event.getX();
		int y = (int)event.getY();

		// Actions other than down, up and move, such as cancel, match no case and are only
		// consumed.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				activity.gameLoop.screen.onTouchDown(x, y);
				break;
			case MotionEvent.ACTION_UP:
				activity.gameLoop.screen.onTouchUp(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				activity.gameLoop.screen.setTouchPosition(x, y);
				break;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// disabled
		return true;
	}
}
