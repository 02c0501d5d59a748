/*
 * Ties the drawing surface's lifecycle to the game: creation marks the view ready, every size
 * change starts the game loop and passes it the new size, and destruction clears the ready flag.
 */
package com.cyvanor.canasta.common;

import android.view.SurfaceHolder;

import com.cyvanor.canasta.MainActivity;

public class SurfaceCallback implements SurfaceHolder.Callback {

	MainActivity activity;
	GameSurfaceView surfaceView;

	SurfaceCallback(MainActivity activity, GameSurfaceView surfaceView) {
		this.activity = activity;
		this.surfaceView = surfaceView;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs on every size change, so start may be called more than once.
		this.activity.gameLoop.start();
		this.activity.gameLoop.onResize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.surfaceView.ready = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mark the surface unusable under the draw lock
		this.surfaceView.drawLock.lock();
		this.surfaceView.ready = false;
		this.surfaceView.drawLock.unlock();
	}

}
