// Stand-in for Google Mobile Ads' reward item (com.google.android.gms:play-services-ads).
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
