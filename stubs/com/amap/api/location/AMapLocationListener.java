/*
 * Stand-in for AMap's location SDK (com.amap.api.location, see AMapLocationClient): the callback
 * that receives each fix or error.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
