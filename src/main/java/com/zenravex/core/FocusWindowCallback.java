/*
 * Sits in place of a window's original callback so that touches can be observed without changing
 * how the window handles them. The constructor takes the callback it replaces and a listener.
 * dispatchTouchEvent hands each event to the listener and then to the original. Every other method
 * forwards unchanged and returns the original's answer.
 */
package com.zenravex.core;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.Window;

import java.util.function.Consumer;

/** Wraps the window's callback: each touch is shown to the recorder first, then everything goes on to the original. */
public final class FocusWindowCallback implements Window.Callback
{
    /**
     * The callback that was installed before; every method here ends in a call to it.
     */
    private final Window.Callback wrapped;
    /**
     * Called on the thread that dispatches input, before the window sees the touch. Slow work here
     * delays input, and an exception thrown here stops the event from reaching the window.
     */
    private final Consumer<MotionEvent> touchListener;

    public FocusWindowCallback(Window.Callback wrapped, Consumer<MotionEvent> touchListener)
    {
        this.wrapped = wrapped;
        this.touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The listener runs first, so the touch is seen even when the window then consumes it. The
        // result is the original's, so whether the touch counts as handled is unchanged.
        touchListener.accept(event);
        return wrapped.dispatchTouchEvent(event);
    }

    /**
     * From here on, each method only forwards, so keys, trackball, generic motion and
     * accessibility events behave as they would without the wrapper.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) { return wrapped.dispatchKeyEvent(event); }
    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) { return wrapped.dispatchKeyShortcutEvent(event); }
    @Override public boolean dispatchTrackballEvent(MotionEvent event) { return wrapped.dispatchTrackballEvent(event); }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return wrapped.dispatchGenericMotionEvent(event); }
    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return wrapped.dispatchPopulateAccessibilityEvent(event); }
    /**
     * Panel and menu calls are forwarded with the same feature id, so options menus and panels
     * work as before.
     */
    @Override public View onCreatePanelView(int featureId) { return wrapped.onCreatePanelView(featureId); }
    @Override public boolean onCreatePanelMenu(int featureId, Menu menu) { return wrapped.onCreatePanelMenu(featureId, menu); }
    @Override public boolean onPreparePanel(int featureId, View view, Menu menu) { return wrapped.onPreparePanel(featureId, view, menu); }
    @Override public boolean onMenuOpened(int featureId, Menu menu) { return wrapped.onMenuOpened(featureId, menu); }
    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) { return wrapped.onMenuItemSelected(featureId, item); }
    @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) { wrapped.onWindowAttributesChanged(attrs); }
    @Override public void onContentChanged() { wrapped.onContentChanged(); }
    /**
     * Focus changes pass straight through. OverlayStats reads focus from the activity itself, not
     * from this wrapper.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { wrapped.onWindowFocusChanged(hasFocus); }
    @Override public void onAttachedToWindow() { wrapped.onAttachedToWindow(); }
    @Override public void onDetachedFromWindow() { wrapped.onDetachedFromWindow(); }
    @Override public void onPanelClosed(int featureId, Menu menu) { wrapped.onPanelClosed(featureId, menu); }
    @Override public boolean onSearchRequested() { return wrapped.onSearchRequested(); }
    /**
     * Both overloads forward, so whichever one the system calls reaches the original.
     */
    @Override public boolean onSearchRequested(SearchEvent searchEvent) { return wrapped.onSearchRequested(searchEvent); }
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return wrapped.onWindowStartingActionMode(callback); }
    /**
     * Both action-mode overloads forward, so the mode returned is always the original's, including
     * null.
     */
    @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return wrapped.onWindowStartingActionMode(callback, type); }
    @Override public void onActionModeStarted(ActionMode mode) { wrapped.onActionModeStarted(mode); }
    @Override public void onActionModeFinished(ActionMode mode) { wrapped.onActionModeFinished(mode); }
}
