/*
 * Context wrapper whose application context hands out a WindowManager wrapper. That wrapper
 * catches any Throwable from addView, so a failed window add is ignored. Every other service, and
 * every other WindowManager call, goes straight to the real objects.
 */
package com.cyvanor.canasta.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SafeContextWrapper extends ContextWrapper {

    public SafeContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Context getApplicationContext() {
        // Each call builds a new wrapper around the base context's application context.
        return new WindowServiceContext(getBaseContext().getApplicationContext());
    }

    private final class WindowServiceContext extends ContextWrapper {
        private WindowServiceContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            // Only the window service is wrapped. Other services pass through.
            if (Context.WINDOW_SERVICE.equals(name)) {
                return new SafeWindowManager((WindowManager) getBaseContext().getSystemService(name));
            } else {
                return super.getSystemService(name);
            }
        }
    }

    /**
     * Only addView catches errors; removeView, updateViewLayout and the rest delegate unchanged
     * and let their exceptions through.
     */
    private final class SafeWindowManager implements WindowManager {
        private final WindowManager windowManager;

        private SafeWindowManager(WindowManager windowManager) {
            this.windowManager = windowManager;
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // If adding fails, the view is simply never shown, and no error reaches the caller.
            try {
                windowManager.addView(view, params);
            } catch (Throwable t) {
                // Ignoring failures to add the view
            }
        }

        @Override
        public Display getDefaultDisplay() {
            return windowManager.getDefaultDisplay();
        }

        @Override
        public void removeView(View view) {
            windowManager.removeView(view);
        }

        @Override
        public void removeViewImmediate(View view) {
            windowManager.removeViewImmediate(view);
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            windowManager.updateViewLayout(view, params);
        }

        // Both are abstract in the platform interface this build compiles against
        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public android.graphics.Region getCurrentImeTouchRegion() {
            return windowManager.getCurrentImeTouchRegion();
        }
    }
}
