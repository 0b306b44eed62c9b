// Stand-in for the ad SDK (an ad service, not rebuilt here): what a banner reports.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {

    public abstract void onNoAD(int errorCode);

    public abstract void onADReceiv();
}
