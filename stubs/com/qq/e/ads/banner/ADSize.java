// Stand-in for the ad SDK (an ad service, not rebuilt here): the banner size.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
