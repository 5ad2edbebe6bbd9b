// Stands in for com.google.android.gms.ads.MobileAds (Google Mobile Ads): there is no ads host to
// initialise, so nothing is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
