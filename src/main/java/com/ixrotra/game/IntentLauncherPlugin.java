/*
 * Capacitor plugin exposed as "IntentLauncher" whose launch opens a URL with an ACTION_VIEW
 * intent. It resolves once the activity starts, and rejects on a missing or empty URL or when
 * starting throws.
 */
package com.ixrotra.game;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IntentLauncher")
public class IntentLauncherPlugin extends Plugin {
  @PluginMethod
  public void launch(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("Missing url");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // The new-task flag starts the target in its own task. Any exception, such as no matching
      // handler, ends up in the reject message below.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("No wallet found: " + e.getMessage());
    }
  }
}
