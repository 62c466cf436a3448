// Stand-in for the ad service's MobileAds: the ad service is not served here and is not rebuilt.
// Initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {}
}
