/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads): the height of a banner in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    // 320 x 50 dp
    public static final AdSize BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
