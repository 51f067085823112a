/*
 * Checks under Robolectric how the app handles AdActivity: its window is pulled out of forced full
 * screen at create and again later, while a plain Activity keeps its window, and on one maker and
 * model the ad is finished 30 s after its last resume. Time moves only through the main looper, so
 * work the app schedules runs as the looper is idled, and ShadowBuild values must be set before
 * setup().
 */
package com.ixrotra.game;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
import static android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ArkaAppTest {
  /**
   * Either flag alone counts, since stuck() tests the masked bits against zero.
   */
  private static final int STUCK = FLAG_FULLSCREEN | FLAG_LAYOUT_NO_LIMITS;

  private static void stick(Window w) {
    w.addFlags(STUCK);
    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
  }

  private static boolean stuck(Window w) {
    // Any nonzero system UI visibility also counts, so a window passes only once both flags are
    // gone and visibility is back to 0.
    return (w.getAttributes().flags & STUCK) != 0 || w.getDecorView().getSystemUiVisibility() != 0;
  }

  @Test
  public void adWindowIsMadeTouchSafeNowAndLater() {
    ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class);
    Window w = ad.get().getWindow();
    // Set before create(), so only the create path can clear them.
    stick(w);
    ad.create();
    assertFalse(stuck(w));
    assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, w.getAttributes().layoutInDisplayCutoutMode);
    stick(w);
    // Forced again after create; it must be undone within 250 ms and, forced once more, again
    // within 900 ms in total.
    ShadowLooper.idleMainLooper(250, MILLISECONDS);
    assertFalse(stuck(w));
    stick(w);
    ShadowLooper.idleMainLooper(650, MILLISECONDS);
    assertFalse(stuck(w));
  }

  @Test
  public void otherActivitiesKeepTheirWindow() {
    ActivityController<Activity> other = Robolectric.buildActivity(Activity.class);
    stick(other.get().getWindow());
    other.setup();
    ShadowLooper.idleMainLooper(1, SECONDS);
    assertTrue(stuck(other.get().getWindow()));
  }

  @Test
  public void adIsFinishedThirtySecondsAfterLastResumeOnS22() {
    ShadowBuild.setManufacturer("samsung");
    ShadowBuild.setModel("SM-S908U");
    ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
    // Timeline: pause at 20 s after setup, still running at 40 s, then resume, and the ad finishes
    // exactly 30 s after that.
    ShadowLooper.idleMainLooper(20, SECONDS);
    // A pause cancels the finish; the next resume gives a fresh 30 s.
    ad.pause();
    ShadowLooper.idleMainLooper(20, SECONDS);
    assertFalse(ad.get().isFinishing());
    ad.resume();
    ShadowLooper.idleMainLooper(29, SECONDS);
    assertFalse(ad.get().isFinishing());
    ShadowLooper.idleMainLooper(1, SECONDS);
    assertTrue(ad.get().isFinishing());
  }

  @Test
  public void otherDevicesNeverFinishTheAd() {
    // One maker other than samsung and one samsung with another model; 31 s passes the 30 s mark.
    String[][] devices = {{"Google", "SM-S901B"}, {"samsung", "SM-G991B"}};
    for (String[] device : devices) {
      ShadowBuild.setManufacturer(device[0]);
      ShadowBuild.setModel(device[1]);
      ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class).setup();
      ShadowLooper.idleMainLooper(31, SECONDS);
      assertFalse(ad.get().isFinishing());
    }
  }
}
