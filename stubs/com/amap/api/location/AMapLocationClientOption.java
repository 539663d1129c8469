/*
 * Stand-in for AMap's location SDK (com.amap.api.location, see AMapLocationClient): the client's
 * options. The stand-in uses once, interval and needAddress; the other setters are accepted and
 * have no effect on fixes from the device's LocationManager.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    boolean onceLocation;
    boolean needAddress = true;
    long interval = 2000;

    public AMapLocationClientOption setOnceLocation(boolean once) { onceLocation = once; return this; }
    public AMapLocationClientOption setNeedAddress(boolean need) { needAddress = need; return this; }
    public AMapLocationClientOption setInterval(long millis) { interval = millis; return this; }
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) { return this; }
    public AMapLocationClientOption setMockEnable(boolean enable) { return this; }
    public AMapLocationClientOption setHttpTimeOut(long millis) { return this; }
    public AMapLocationClientOption setDeviceModeDistanceFilter(float meters) { return this; }
    public AMapLocationClientOption setLocationCacheEnable(boolean enable) { return this; }
}
