// Stand-in for the ad SDK (an ad service, not rebuilt here): loadAD() answers at once with a
// plain strip in place of an ad.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {

    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a fixed strip and reports success at once, where the real SDK loads asynchronously.
     */
    public void loadAD() {
        TextView strip = new TextView(getContext());
        strip.setText("广告");
        strip.setGravity(Gravity.CENTER);
        strip.setTextColor(0xff000000);
        strip.setBackgroundColor(0xffffe082);
        strip.setPadding(0, 24, 0, 24);
        addView(strip);
        if (listener != null) {
            listener.onADReceiv();
        }
    }
}
