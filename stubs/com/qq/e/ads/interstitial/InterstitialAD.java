// Stand-in for the ad SDK (an ad service, not rebuilt here): loadAD() answers at once; show() and
// showAsPopupWindow() open a plain dialog in place of an ad.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.AlertDialog;

public class InterstitialAD {

    private final Activity activity;
    private AbstractInterstitialADListener listener;

    public InterstitialAD(Activity activity, String appId, String posId) {
        this.activity = activity;
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        this.listener = listener;
    }

    /**
     * Reports success at once; the real SDK loads asynchronously and may report onNoAD.
     */
    public void loadAD() {
        listener.onADReceive();
    }

    public void show() {
        new AlertDialog.Builder(activity).setMessage("广告").setPositiveButton("关闭", null).show();
    }

    public void showAsPopupWindow() {
        show();
    }
}
