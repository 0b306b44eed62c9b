// Stand-in for the ad SDK (an ad service, not rebuilt here): what an interstitial ad reports.
package com.qq.e.ads.interstitial;

public abstract class AbstractInterstitialADListener {

    public abstract void onNoAD(int errorCode);

    public abstract void onADReceive();
}
