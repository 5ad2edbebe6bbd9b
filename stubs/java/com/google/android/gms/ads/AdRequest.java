// Stands in for com.google.android.gms.ads.AdRequest (Google Mobile Ads): an empty request; the
// stand-in AdView fetches nothing with it.
package com.google.android.gms.ads;

public class AdRequest {
    /** The ad request succeeded but no ad was returned: the only answer the stand-in gives. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
