// Stand-in for the Google Mobile Ads SDK, which no public registry serves: it shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * The body is empty, so nothing is set up here, whereas the real SDK initializes itself with
     * the given application ID.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
