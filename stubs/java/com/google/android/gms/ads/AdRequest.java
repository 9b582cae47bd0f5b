// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
// serves. An ad request carries nothing here.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
