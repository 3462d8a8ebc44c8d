// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a banner view. There is no ad
// network, so loadAd always succeeds: on the main thread's next turn the view shows a plain test
// banner and its AdListener (set before or right after loadAd) gets onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private TextView banner;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (banner == null) {
                    banner = new TextView(getContext());
                    banner.setText("Test Ad");
                    banner.setGravity(Gravity.CENTER);
                    banner.setBackgroundColor(Color.LTGRAY);
                    addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
