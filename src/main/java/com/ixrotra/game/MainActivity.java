/*
 * Capacitor bridge activity that registers the two local plugins, then on create clears
 * touch-blocking window flags, replaces the WebView client and requests ad consent. The
 * replacement client answers requests whose path starts with the interceptor prefix with an empty
 * 403, and delegates all other requests. On renderer loss it records the time, the crash flag and
 * a running count in the "arka_native" preferences, which `UiFixPlugin.getAndClearRenderCrash`
 * reads. It then recreates the activity unless too many losses came in quick succession.
 */
package com.ixrotra.game;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

public class MainActivity extends BridgeActivity {

  // Static, so the burst outlives the recreation that each loss triggers.
  private static long lastRenderCrashMs = 0;
  /**
   * Counts losses that each came within 15 s of the previous one; a longer gap resets it to 1.
   */
  private static int renderCrashBurst = 0;

  /**
   * Runs on create and on every resume; each failure is ignored.
   */
  private void fixWindowTouchState() {
    try {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
    } catch (Throwable ignore) {}
  }

  /**
   * The form is loaded and shown only when the consent info reports it is required; errors on both
   * paths are dropped.
   */
  private void requestConsent() {
    ConsentRequestParameters params = new ConsentRequestParameters.Builder()
      .setTagForUnderAgeOfConsent(false)
      .build();

    UserMessagingPlatform.getConsentInformation(this)
      .requestConsentInfoUpdate(this, params, () -> {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {});
      }, err -> {});
  }

  private void installRenderCrashGuard() {
    // Blocks interceptor paths and recreates the activity after WebView renderer crashes
    try {
      // Without a bridge or WebView no guard is installed, so this must run after
      // `super.onCreate`.
      if (getBridge() == null || getBridge().getWebView() == null) return;

      // Subclassing the bridge client keeps Capacitor's normal handling for everything that
      // reaches the super calls.
      getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
          try {
            String path = null;
            try {
              if (request != null && request.getUrl() != null) path = request.getUrl().getPath();
            } catch (Throwable ignore) {}

            // An empty-bodied 403 is returned, so these paths never reach the bridge's own request
            // handling.
            if (path != null && path.startsWith("/_capacitor_http_interceptor_")) {
              return new WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Forbidden",
                new HashMap<String, String>(),
                new ByteArrayInputStream(new byte[0])
              );
            }
          } catch (Throwable ignore) {}

          return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          // A null detail counts as not crashed, the same as a renderer killed by the system.
          final boolean didCrash = detail != null && detail.didCrash();
          final long at = System.currentTimeMillis();

          // Persist debug info for in-app diagnostics
          try {
            // These keys and this file are the ones `UiFixPlugin` reads; the count only grows
            // here.
            SharedPreferences sp = getSharedPreferences("arka_native", MODE_PRIVATE);
            int cnt = sp.getInt("renderCrashCount", 0);
            sp.edit()
              .putLong("lastRenderCrashAt", at)
              .putBoolean("lastRenderCrashDidCrash", didCrash)
              .putInt("renderCrashCount", cnt + 1)
              .apply();
          } catch (Throwable ignore) {}

          // Losses at 0 s, 5 s, 12 s and 20 s give bursts 1, 2, 3 and 4, so the fourth is not
          // recreated. A loss at 40 s has a 20 s gap, resets to 1 and recreates again. The initial
          // value of 0 makes the first loss start at 1.
          if (at - lastRenderCrashMs < 15000) renderCrashBurst++;
          else renderCrashBurst = 1;
          lastRenderCrashMs = at;

          if (renderCrashBurst <= 3) {
            try { recreate(); } catch (Throwable ignore) {}
          }

          // Returning true reports the loss as handled, so the app process is not killed, even
          // when no recreate was done.
          return true;
        }
      });
    } catch (Throwable ignore) {}
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before `super.onCreate` builds the bridge.
    registerPlugin(UiFixPlugin.class);
    registerPlugin(IntentLauncherPlugin.class);
    super.onCreate(savedInstanceState);
    // Clear window flags that block touch or focus
    fixWindowTouchState();
    installRenderCrashGuard();
    requestConsent();
  }

  @Override
  public void onResume() {
    super.onResume();
    fixWindowTouchState();
  }
}
