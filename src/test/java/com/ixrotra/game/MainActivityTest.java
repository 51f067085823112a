package com.ixrotra.game;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import org.robolectric.shadows.ShadowWebView;

// The instrumented package lets Robolectric's clock drive the app's System.currentTimeMillis().
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixrotra.game")
public class MainActivityTest {
  private ActivityController<MainActivity> controller;

  @Before
  public void launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  private WebView webView() {
    return controller.get().getBridge().getWebView();
  }

  /** Calls a plugin the way the web layer does; returns the script that answers the page. */
  private String callFromJs(String plugin, String method, String options) throws Exception {
    MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + plugin
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    CountDownLatch done = new CountDownLatch(1);
    controller.get().getBridge().execute(done::countDown);
    assertTrue(done.await(10, SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView()).getLastEvaluatedJavascript();
  }

  private WebResourceResponse intercept(String url) {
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
    assertTrue(shadowOf(webView()).getWebViewClient().onRenderProcessGone(webView(), detail));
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
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  @Test
  public void asksForConsentAtStart() {
    assertEquals(2, ShadowLog.getLogsForTag("UMP").size());
  }

  @Test
  public void blocksOnlyInterceptorPaths() throws Exception {
    WebResourceResponse blocked = intercept("https://localhost/_capacitor_http_interceptor_?u=x");
    assertEquals(403, blocked.getStatusCode());
    assertEquals("Forbidden", blocked.getReasonPhrase());
    assertEquals(-1, blocked.getData().read());

    // Capacitor's own local server answers any other path of the app.
    WebResourceResponse passed = intercept("https://localhost/index.html");
    assertEquals(200, passed.getStatusCode());
    assertEquals("text/html", passed.getMimeType());
  }
}
