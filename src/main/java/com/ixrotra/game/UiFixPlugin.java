/*
 * Capacitor plugin exposed as "UiFix". `ping` returns ok true, and `enterAdMode` and `exitAdMode`
 * resolve without doing anything. `getAndClearRenderCrash` reports the renderer-loss data that
 * `MainActivity` writes to the "arka_native" preferences.
 */
package com.ixrotra.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UiFix")
public class UiFixPlugin extends Plugin {

  // Simple health check
  @PluginMethod
  public void ping(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void enterAdMode(PluginCall call) {
    call.resolve();
  }

  @PluginMethod
  public void exitAdMode(PluginCall call) {
    call.resolve();
  }

  @PluginMethod
  public void getAndClearRenderCrash(PluginCall call) {
    // If nothing was recorded or the read fails, it returns 0, false and 0. Only the time and the
    // flag are cleared, and only when a time exists, so the count stays cumulative. A second call
    // returns at 0 with the same count.
    JSObject ret = new JSObject();
    long at = 0;
    boolean didCrash = false;
    int count = 0;
    try {
      SharedPreferences sp = getContext().getSharedPreferences("arka_native", Context.MODE_PRIVATE);
      at = sp.getLong("lastRenderCrashAt", 0);
      didCrash = sp.getBoolean("lastRenderCrashDidCrash", false);
      count = sp.getInt("renderCrashCount", 0);

      // reset after reading
      if (at > 0) sp.edit().remove("lastRenderCrashAt").remove("lastRenderCrashDidCrash").apply();
    } catch (Throwable t) {}
    ret.put("at", at);
    ret.put("didCrash", didCrash);
    ret.put("count", count);
    call.resolve(ret);
  }
}
