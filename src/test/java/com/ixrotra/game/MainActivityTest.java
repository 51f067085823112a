/*
 * Drives MainActivity under Robolectric through its Capacitor bridge the way the web page does.
 * Before each test a WebView package is faked and the activity set up; helpers then post plugin
 * calls into the bridge's JavaScript interface, feed requests and renderer loss to the
 * WebViewClient the activity installed, and read back what the WebView evaluated. Since renderer
 * loss can recreate the activity, helpers always go through controller.get() instead of keeping an
 * activity.
 */
package com.ixrotra.game;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

// The instrumented package lets Robolectric's clock drive the app's System.currentTimeMillis().
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixrotra.game")
public class MainActivityTest {
  /**
   * New for every test; after a recreation it hands out the new MainActivity.
   */
  private ActivityController<MainActivity> controller;

  @Before
  public void launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    // Must be in place before setup(), which creates and starts the activity.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  private WebView webView() {
    // Looked up each time, so it follows the WebView of a recreated activity.
    return controller.get().getBridge().getWebView();
  }

  /** Calls a plugin the way the web layer does; returns the script that answers the page. */
  private String callFromJs(String plugin, String method, String options) throws Exception {
    // The options text is spliced in raw, so callers must pass valid JSON such as "{}".
    MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + plugin
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch done = new CountDownLatch(1);
    // The call runs on the bridge's own thread; a countdown queued on the same executor after it
    // shows the call's task is done, and the 10 s wait fails the test if it never fires.
    controller.get().getBridge().execute(done::countDown);
    assertTrue(done.await(10, SECONDS));
    // The answer reaches the WebView through the main looper, so it is idled before the last
    // evaluated script is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView()).getLastEvaluatedJavascript();
  }

  private WebResourceResponse intercept(String url) {
    // Only the URL varies; the request is a plain GET from a subframe with no headers.
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request);
  }

  /** Loses the renderer of the current activity's WebView; true when the activity was recreated. */
  private boolean loseRenderer(boolean didCrash) {
    MainActivity before = controller.get();
    RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
      public boolean didCrash() { return didCrash; }
      public int rendererPriorityAtExit() { return 0; }
    };
    // The client must report the loss as handled, or the WebView would take the app down.
    assertTrue(shadowOf(webView()).getWebViewClient().onRenderProcessGone(webView(), detail));
    // Idling runs any recreate the activity posted; a different controller.get() result afterwards
    // shows it happened.
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get() != before;
  }

  @Test
  public void startsWithBridgePluginsAndTouchableWindow() {
    MainActivity activity = controller.get();
    Bridge bridge = activity.getBridge();
    assertTrue(activity.getApplication() instanceof ArkaApp);
    assertNotNull(bridge.getWebView());
    assertNotNull(bridge.getPlugin("UiFix"));
    assertNotNull(bridge.getPlugin("IntentLauncher"));
    System.out.println("Started " + bridge.getWebView().getUrl() + " with plugins UiFix, IntentLauncher");

    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    controller.pause().resume();
    // The resume path must clear FLAG_NOT_TOUCHABLE that anything set earlier.
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  @Test
  public void asksForConsentAtStart() {
    // Both consent stubs log under this tag once each, the info update and then the form check, so
    // 2 means both ran at start.
    assertEquals(2, ShadowLog.getLogsForTag("UMP").size());
  }

  @Test
  public void blocksOnlyInterceptorPaths() throws Exception {
    WebResourceResponse blocked = intercept("https://localhost/_capacitor_http_interceptor_?u=x");
    assertEquals(403, blocked.getStatusCode());
    assertEquals("Forbidden", blocked.getReasonPhrase());
    // read() returning -1 at once means the 403 body is empty.
    assertEquals(-1, blocked.getData().read());

    // Capacitor's own local server answers any other path of the app.
    WebResourceResponse passed = intercept("https://localhost/index.html");
    assertEquals(200, passed.getStatusCode());
    assertEquals("text/html", passed.getMimeType());
  }

  @Test
  public void rendererLossIsRecordedAndRecreatesFirstThreeOfABurst() {
    ShadowLooper.idleMainLooper(20, SECONDS); // past any earlier test's burst
    // Trace: losses at 0, 10 and 20 s recreate; the fourth at 28 s, still in the same burst, is
    // only recorded; the fifth at 43 s recreates again.
    assertTrue(loseRenderer(true));
    ShadowLooper.idleMainLooper(10, SECONDS);
    assertTrue(loseRenderer(true));
    ShadowLooper.idleMainLooper(10, SECONDS);
    assertTrue(loseRenderer(true));
    ShadowLooper.idleMainLooper(8, SECONDS);
    assertFalse(loseRenderer(true));
    // A gap of 15 s starts a new burst.
    ShadowLooper.idleMainLooper(15, SECONDS);
    // Read before the loss; idle() runs due tasks without moving the clock, so the stored time
    // must equal this.
    long at = ShadowSystem.currentTimeMillis();
    assertTrue(loseRenderer(false));

    SharedPreferences sp = controller.get().getSharedPreferences("arka_native", Context.MODE_PRIVATE);
    // All five losses are counted, recreated or not, and the last one's didCrash of false
    // overwrites the earlier true.
    assertEquals(5, sp.getInt("renderCrashCount", 0));
    assertEquals(at, sp.getLong("lastRenderCrashAt", 0));
    assertFalse(sp.getBoolean("lastRenderCrashDidCrash", true));
  }

  @Test
  public void uiFixAnswersFromJs() throws Exception {
    assertTrue(callFromJs("UiFix", "ping", "{}").contains("\"success\":true,\"data\":{\"ok\":true}"));
    assertTrue(callFromJs("UiFix", "enterAdMode", "{}").contains("\"methodName\":\"enterAdMode\",\"success\":true"));
    assertTrue(callFromJs("UiFix", "exitAdMode", "{}").contains("\"methodName\":\"exitAdMode\",\"success\":true"));
    // With no record yet the answer is time 0, didCrash false, count 0.
    assertTrue(callFromJs("UiFix", "getAndClearRenderCrash", "{}")
      .contains("{\"at\":0,\"didCrash\":false,\"count\":0}"));
  }

  @Test
  public void renderCrashIsReadBackOnceFromJs() throws Exception {
    // Robolectric gives each test fresh preferences, so this single loss makes the count 1.
    long at = ShadowSystem.currentTimeMillis();
    loseRenderer(true);
    assertTrue(callFromJs("UiFix", "getAndClearRenderCrash", "{}")
      .contains("{\"at\":" + at + ",\"didCrash\":true,\"count\":1}"));
    // Cleared after reading, but the count stays.
    assertTrue(callFromJs("UiFix", "getAndClearRenderCrash", "{}")
      .contains("{\"at\":0,\"didCrash\":false,\"count\":1}"));
  }

  @Test
  public void intentLauncherOpensUrlFromJs() throws Exception {
    assertTrue(callFromJs("IntentLauncher", "launch", "{\"url\":\"wallet://pay?x=1\"}").contains("\"launch\",\"success\":true"));
    // The shadow records started intents instead of launching them, so the intent can be read
    // back.
    Intent started = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse("wallet://pay?x=1"), started.getData());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void intentLauncherRejectsMissingUrlOrNoHandler() throws Exception {
    assertTrue(callFromJs("IntentLauncher", "launch", "{}").contains("\"message\":\"Missing url\""));
    shadowOf(controller.get().getApplication()).checkActivities(true);
    assertTrue(callFromJs("IntentLauncher", "launch", "{\"url\":\"wallet://pay\"}").contains("\"message\":\"No wallet found: "));
    // Null shows that neither rejected call left a started activity.
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
  }
}
