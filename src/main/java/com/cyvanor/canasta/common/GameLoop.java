/*
 * Drives the game frame by frame: update advances time by a clamped delta, ticks the game and the
 * current screen, and redraws the surface when the screen asks for it, while run calls update
 * about fps times a second. Screen size is kept as {shorter, longer} in screenSize. onResize
 * updates it from the view size and display metrics and sets sizeChanged, which the next update
 * consumes by clearing cached card bitmaps. paused stops updates unless an online game with
 * running timers is in progress.
 */
package com.cyvanor.canasta.common;

import android.util.DisplayMetrics;

import com.cyvanor.canasta.GameTableView;
import com.cyvanor.canasta.MainActivity;

/**
 * Runs on its own thread, started by start. Each pass drains the task and event queues, updates
 * the screen, then waits out the rest of the frame.
 */
public class GameLoop implements Runnable {

    public GameScreenFragment screen;
    public int[] screenSize;
    public boolean sizeChanged;
    private MainActivity activity;
    public boolean paused = false;
    /**
     * Chat mode seen on the last update, so a change forces a redraw.
     */
    private int lastMode;
    public int fps;
    public long lastFrameTime;
    public boolean started = false;

    public GameLoop(MainActivity activity) {
        this.activity = activity;
        initDisplay();
    }

    /**
     * run uses this to keep updating, and so ticking, an online game whose timers run even while
     * paused.
     */
    private boolean isGameActive() {
        return activity.game.onlineMode && !activity.game.timersPaused && activity.game.isGameRunning();
    }

    private void initDisplay() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GameScreenFragment.screenWidth = metrics.widthPixels;
        GameScreenFragment.screenHeight = metrics.heightPixels;
        // Shorter side first, longer second, so the value does not depend on orientation. For
        // example, 1080x2340 gives {1080, 2340}.
        screenSize = new int[] {
                Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels) };
        GameScreenFragment.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        GameScreenFragment.initSizes();
    }

    /**
     * Example: on a 1080x2340 display, a 1080x2200 view passes (2200 ≥ 2106 and 1080 ≥ 972) and
     * gives {1080, 2340}; a 1080x1100 split-screen view fails the 90% test and gives {1080, 1100}.
     */
    public int[] getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Use the display size when the screen size is within 90% to 100% of it
        if (Math.max(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) >= Math.max(metrics.widthPixels, metrics.heightPixels) * 0.9
                && Math.min(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) >= Math.min(metrics.widthPixels, metrics.heightPixels) * 0.9
                && Math.max(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) <= Math.max(metrics.widthPixels, metrics.heightPixels)
                && Math.min(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) <= Math.min(metrics.widthPixels, metrics.heightPixels))
            return new int[] {
                    Math.min(metrics.widthPixels, metrics.heightPixels),
                    Math.max(metrics.widthPixels, metrics.heightPixels) };
        return new int[] {
                Math.min(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight),
                Math.max(GameScreenFragment.screenWidth, GameScreenFragment.screenHeight) };
    }

    /**
     * Sizes are reset only when the normalized size changes, so rotating 1080x2340 to 2340x1080
     * does not set sizeChanged; a redraw is requested either way.
     */
    public void onResize(int w, int h) {
        GameScreenFragment.screenWidth = w;
        GameScreenFragment.screenHeight = h;
        int[] newSize = getDisplaySize();
        if (screenSize[0] != newSize[0] || screenSize[1] != newSize[1]) {
            screenSize = getDisplaySize();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            GameScreenFragment.setScreenSize(metrics.widthPixels, metrics.heightPixels);
            GameScreenFragment.initSizes();
            sizeChanged = true;
        }
        if (screen != null) screen.requestRedraw();
    }

    public void start() {
        // The started flag keeps a second call from starting another loop thread.
        if (started) return;
        started = true;
        new Thread(this).start();
    }

    public void update() {
        long now = System.currentTimeMillis();
        // Delta is clamped to 0..300 ms: a 5 s stall advances time by 300, and a clock stepping
        // backwards advances it by 0.
        int delta = (int)Math.max(0, Math.min(300, now - lastFrameTime));
        lastFrameTime = now;
        if (screen != null) screen.lastFrameTime += delta;

        if (sizeChanged) {
            sizeChanged = false;
            activity.cardBitmapCache.clearNonPhotos();
        }

        // The game is ticked here only when the current screen is not a GameTableView.
        if (isGameActive() && !(screen instanceof GameTableView))
            activity.game.tick(delta);

        if (screen != null) screen.onTick(delta);

        if (screen == null) return;

        if (!(screen instanceof GameTableView)) screen.endTouch();

        int mode = activity.serverConnection.chatMode;
        if (mode != lastMode) {
            lastMode = mode;
            screen.redrawNeeded = true;
        }

        if (!paused && screen.redrawNeeded) {
            // redrawNeeded stays true when drawFrame returns false, so the next pass tries again.
            screen.redrawNeeded = !activity.surfaceView.drawFrame();
        }
    }

    @Override
    public void run() {
        // At 40 fps the wait below gives each frame 25 ms.
        fps = 40;

        long lastTime = System.currentTimeMillis();
        while (true) {
            if (activity.closed) {
                break;
            }

            // Exceptions here and from update are swallowed so one failure does not end the
            // thread; the loop ends only when the activity is closed.
            try {
                activity.soundManager.drainEvents();
            } catch (Exception ignored) {
            }

            if (!paused || isGameActive()) {
                try {
                    update();
                } catch (Exception ignored) {
                }

                if (!activity.closed) {
                    // The lastTime ≤ now test ends the wait early if the clock moves backwards.
                    if (fps > 0) {
                        // Wait until the frame time has elapsed
                        while (lastTime <= System.currentTimeMillis()
                                && 1000 / fps + lastTime > System.currentTimeMillis()) {
                            try {
                                Thread.yield();
                                Thread.sleep(2);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                lastTime = System.currentTimeMillis();
            }
            Thread.yield();

            try {
                // While paused with no active game, update is skipped and the loop polls every 250
                // ms instead of 2.
                Thread.sleep(paused && !isGameActive() ? 250 : 2);
            } catch (Exception ignored) {
            }
        }
    }
}
