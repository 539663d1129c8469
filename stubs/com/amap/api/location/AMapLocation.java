/*
 * Stand-in for AMap's location SDK (com.amap.api.location, see AMapLocationClient): one fix, taken
 * from a device Location, with AMap's extra fields; with a non-zero error code, a failure. It keeps
 * the Location's values instead of extending it, so that Gson can write it on this JVM.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation {
    String provider;
    double latitude, longitude;
    long time;
    float accuracy;
    boolean mock;
    int errorCode;
    String errorInfo = "success";
    String locationDetail;
    /** 1 GPS, 5 network (wifi/cell); 0 for an error. */
    int locationType;
    /** 1 high, 2 normal, 3 low, 4 bad. */
    int trustedLevel;
    String address = "";
    String city = "";
    String adCode = "";

    AMapLocation(Location fix) {
        provider = fix.getProvider();
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        time = fix.getTime();
        accuracy = fix.getAccuracy();
        mock = fix.isMock();
        locationType = "gps".equals(provider) ? 1 : 5;
        trustedLevel = !fix.hasAccuracy() ? 2 : accuracy <= 50 ? 1 : accuracy <= 200 ? 2 : accuracy <= 1000 ? 3 : 4;
        locationDetail = "#" + provider;
    }

    AMapLocation(int errorCode, String errorInfo) {
        this.provider = "lbs";
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.locationDetail = errorInfo + "#" + errorCode;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public long getTime() { return time; }
    public boolean isFromMockProvider() { return mock; }
    public boolean isMock() { return mock; }
    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public String getLocationDetail() { return locationDetail; }
    public int getLocationType() { return locationType; }
    public int getTrustedLevel() { return trustedLevel; }
    public String getAddress() { return address; }
    public String getCity() { return city; }
    public String getAdCode() { return adCode; }
}
