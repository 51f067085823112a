// Stand-in for the ads SDK's full-screen ad activity (an ad service no registry here serves).
package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Empty here, unlike the SDK's AdActivity, which shows the ad.
 */
public class AdActivity extends Activity {}
