package com.cyvanor.canasta.common;

import android.view.SurfaceHolder;

import com.cyvanor.canasta.MainActivity;

public class SurfaceCallback implements SurfaceHolder.Callback {

	MainActivity activity;
	GameSurfaceView renderThread;

	SurfaceCallback(MainActivity activity, GameSurfaceView renderThread) {
		this.activity = activity;
		this.renderThread = renderThread;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// surfaceChanged follows every creation and every resize, so the renderer is started and
		// sized here.
		this.activity.gameLoop.start2();
		this.activity.gameLoop.onResize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.renderThread.ready = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mark the surface unusable under the draw lock
		this.renderThread.drawLock.lock();
		// Cleared only while drawLock is held.
		this.renderThread.ready = false;
		this.renderThread.drawLock.unlock();
	}

}
