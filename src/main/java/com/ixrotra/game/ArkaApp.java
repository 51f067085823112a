/*
 * Restores normal window and system-bar state on the ads SDK's full-screen activity, and can close
 * that activity after a fixed time. Every activity's lifecycle callbacks reach this class, but
 * only the activity whose class name matches `isAdActivity` is acted on. Create, start and resume
 * each run a burst of window resets. Resume also starts a 30 second finish timer, but only when
 * the manufacturer and model checks pass. Pause and destroy cancel that timer. The bursts and the
 * timers share one main-thread handler, and pending timers are tracked in a weak map.
 */
package com.ixrotra.game;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.WeakHashMap;

public class ArkaApp extends Application implements Application.ActivityLifecycleCallbacks {

  /**
   * All delayed window resets and finish timers post here, so they run on the main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Weak keys mean a destroyed activity is not held only by this map; each activity has at most
   * one pending finish runnable.
   */
  private final WeakHashMap<Activity, Runnable> timeouts = new WeakHashMap<>();

  @Override
  public void onCreate() {
    super.onCreate();
    registerActivityLifecycleCallbacks(this);
  }

  /**
   * Matching is on the exact fully qualified class name, so subclasses or other ad activities are
   * ignored.
   */
  private boolean isAdActivity(Activity a) {
    return a != null && "com.google.android.gms.ads.AdActivity".equals(a.getClass().getName());
  }

  /**
   * A null manufacturer or model becomes "", which makes the checks fail instead of throwing. For
   * example, "samsung" with "SM-S901B" gives true; the model is upper-cased first, so "sm-s901b"
   * also matches.
   */
  private boolean isSamsungS22() {
    String manu = (Build.MANUFACTURER == null) ? "" : Build.MANUFACTURER.toLowerCase();
    String model = (Build.MODEL == null) ? "" : Build.MODEL.toUpperCase();

    if (!manu.contains("samsung")) return false;

    return model.startsWith("SM-S90");
  }

  // Never hide system bars on ad activities
  private void applyTouchSafe(Activity a) {
    // The whole body sits in one try, so a failure part way leaves the earlier changes in place
    // and is silently dropped.
    try {
      Window w = a.getWindow();
      if (w == null) return;

      View decor = w.getDecorView();
      if (decor == null) return;

      // Clear potential stuck flags
      try { w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); } catch (Exception ignore) {}
      try { w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); } catch (Exception ignore) {}

      // The cutout-mode field exists only from API 28; NEVER keeps the window out of the display
      // cutout area.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        w.setAttributes(lp);
      }

      // Fitting the decor to system windows insets the content below the bars instead of drawing
      // it behind them.
      try { WindowCompat.setDecorFitsSystemWindows(w, true); } catch (Exception ignore) {}

      // Restore system bars visibility and reset behavior
      WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, decor);
      if (c != null) {
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
        c.show(WindowInsetsCompat.Type.systemBars());
      }

      // Zero clears any legacy immersive or fullscreen bits set through the older visibility API.
      decor.setSystemUiVisibility(0);
    } catch (Exception ignore) {}
  }

  /**
   * The reset is applied at once, then again at 250 ms and 900 ms, so window changes made shortly
   * after the callback are undone again.
   */
  private void touchSafeBurst(Activity a) {
    a.runOnUiThread(() -> applyTouchSafe(a));
    mainHandler.postDelayed(() -> { try { a.runOnUiThread(() -> applyTouchSafe(a)); } catch (Exception ignore) {} }, 250);
    mainHandler.postDelayed(() -> { try { a.runOnUiThread(() -> applyTouchSafe(a)); } catch (Exception ignore) {} }, 900);
  }

  /**
   * Does nothing if no timer is pending for this activity.
   */
  private void cancelTimeout(Activity a) {
    Runnable r = timeouts.remove(a);
    if (r != null) {
      try { mainHandler.removeCallbacks(r); } catch (Exception ignore) {}
    }
  }

  /**
   * Cancelling first keeps repeated resumes from stacking finishes. For example, resume at 0 s and
   * pause at 10 s cancels the timer; a resume at 12 s then finishes at 42 s.
   */
  private void scheduleTimeout(Activity a) {
    if (!isSamsungS22()) return;
    cancelTimeout(a);
    Runnable r = () -> { try { a.finish(); } catch (Exception ignore) {} };
    timeouts.put(a, r);
    mainHandler.postDelayed(r, 30_000);
  }

  @Override
  public void onActivityCreated(Activity a, Bundle b) {
    if (!isAdActivity(a)) return;
    touchSafeBurst(a);
  }

  @Override public void onActivityStarted(Activity a) {
    if (!isAdActivity(a)) return;
    touchSafeBurst(a);
  }

  @Override
  public void onActivityResumed(Activity a) {
    // Resume is the only callback that starts the timer, so the activity is finished only if it
    // stays resumed for 30 s.
    if (!isAdActivity(a)) return;
    touchSafeBurst(a);
    scheduleTimeout(a);
  }

  @Override public void onActivityPaused(Activity a) {
    if (!isAdActivity(a)) return;
    cancelTimeout(a);
  }

  /**
   * Stop and state saving need nothing, since the timer is already cancelled on pause.
   */
  @Override public void onActivityStopped(Activity a) {}
  @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

  @Override public void onActivityDestroyed(Activity a) {
    if (!isAdActivity(a)) return;
    cancelTimeout(a);
  }
}
