/*
 * Wraps InputMethodManager, looked up from the view's or activity's context on each call.
 * close(Context) finds a view in the activity's window and passes it to close(View), which hides
 * the keyboard by window token. closeWithCallback hides it the same way but also hands over a
 * ResultReceiver on the main looper, so the callback runs on the main thread whichever path fires
 * it.
 */
package com.taldatra.app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens and closes the soft keyboard.
 */
public final class Keyboard {

    /** Called once the keyboard is hidden (or was not showing). */
    public interface OnKeyboardClosed {
        void onKeyboardClosed();
    }

    private Keyboard() {}

    /** Focuses the view and shows the keyboard for it. */
    public static void open(View view) {
        // The view takes focus first, as the keyboard is shown for the focused view.
        view.requestFocus();
        imm(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void close(View view) {
        // Flags of 0 hide the keyboard however it was shown.
        imm(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Closes the keyboard of an activity's window; for any other context there is no window to
     * close it on.
     */
    public static void close(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            // With nothing focused, the decor view is used, since it belongs to the same window
            // and carries its token.
            if (view == null && activity.getWindow() != null) {
                view = activity.getWindow().getDecorView();
            }
            if (view != null) {
                close(view);
            }
        }
    }

    /**
     * Closes the keyboard and calls back once it is gone, so layout that depends on the freed
     * height runs after the window has resized.
     */
    public static void closeWithCallback(View view, final OnKeyboardClosed callback) {
        // The result may come back even when hide reports nothing was sent, so the flag makes
        // sure the callback runs once.
        final AtomicBoolean called = new AtomicBoolean(false);
        boolean sent = imm(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (called.compareAndSet(false, true)) {
                            callback.onKeyboardClosed();
                        }
                    }
                });
        // When hide returns false the receiver may never be called, so the callback runs here,
        // before this method returns.
        if (!sent && called.compareAndSet(false, true)) {
            callback.onKeyboardClosed();
        }
    }

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
