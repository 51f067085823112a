// Stand-in for the consent SDK's consent information: the update always succeeds, nothing is asked.
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

public class ConsentInformation {
  public interface SuccessListener { void onSuccess(); }
  public interface ErrorListener { void onError(FormError error); }

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
      SuccessListener onSuccess, ErrorListener onError) {
    Log.i("UMP", "consent info update, under age " + params.tagForUnderAgeOfConsent);
    // Succeeds at once, where the SDK first fetches consent status.
    onSuccess.onSuccess();
  }
}
