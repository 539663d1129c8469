/*
 * Stand-in for AMap's location SDK (com.amap.api.location, see AMapLocationClient): one fix (a
 * device Location with AMap's extra fields) or, with a non-zero error code, a failure.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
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
        super(fix);
        locationType = "gps".equals(fix.getProvider()) ? 1 : 5;
        float accuracy = fix.getAccuracy();
        trustedLevel = !fix.hasAccuracy() ? 2 : accuracy <= 50 ? 1 : accuracy <= 200 ? 2 : accuracy <= 1000 ? 3 : 4;
        locationDetail = "#" + fix.getProvider();
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.locationDetail = errorInfo + "#" + errorCode;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public String getLocationDetail() { return locationDetail; }
    public int getLocationType() { return locationType; }
    public int getTrustedLevel() { return trustedLevel; }
    public String getAddress() { return address; }
    public String getCity() { return city; }
    public String getAdCode() { return adCode; }
}
