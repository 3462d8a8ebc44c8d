// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a request for one ad. The app sets
// no targeting, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
