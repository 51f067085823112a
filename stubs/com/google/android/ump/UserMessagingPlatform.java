// Stand-in for the consent SDK's entry point: no consent form is ever required or shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
  public interface DismissedListener { void onDismissed(FormError error); }

  public static ConsentInformation getConsentInformation(Context context) {
    return new ConsentInformation();
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity, DismissedListener listener) {
    Log.i("UMP", "consent form not required");
    // Dismisses at once with no error; the SDK shows a form when consent requires one.
    listener.onDismissed(null);
  }
}
