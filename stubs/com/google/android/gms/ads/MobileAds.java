// Stand-in for Google Mobile Ads (com.google.android.gms.ads): SDK entry point. Initialising
// remembers the app id; rewarded video ads are created per call.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }

    /** The app id passed to initialize, or null before it. */
    public static String getAppId() {
        return appId;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
