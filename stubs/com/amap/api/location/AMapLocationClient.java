/*
 * Stand-in for AMap's location SDK (com.amap.api.location). The served jar locates through AMap's
 * servers and Android-only native code and gives no fix here, so this client takes its fixes from
 * the device's LocationManager (GPS and network providers) and reports them on the main thread:
 * error 12 without location permission, 13 with no provider enabled. With needAddress, the address
 * fields come from the reverse-geocoding service at the setting jt.backend.url (the back-end
 * stand-in), when it is set.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class AMapLocationClient {
    private static boolean privacyShown, privacyAgreed;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener updates;

    /** Like the SDK, refuses to start before the privacy notice was shown and agreed to. */
    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) throw new Exception("AMap privacy policy not agreed");
        this.context = context.getApplicationContext();
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    /** A random id made once and kept for this install. */
    public static String getDeviceId(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences("amap_location", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        LocationManager manager = context.getSystemService(LocationManager.class);
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliver(new AMapLocation(12, "缺少定位权限"));
            return;
        }
        LocationListener updates = this::onFix;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, option.interval, 0f, updates, Looper.getMainLooper());
                this.updates = updates;
            }
        }
        if (this.updates == null) deliver(new AMapLocation(13, "定位失败，定位服务未开启"));
    }

    public void stopLocation() {
        if (updates != null) context.getSystemService(LocationManager.class).removeUpdates(updates);
        updates = null;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void onFix(Location fix) {
        if (option.onceLocation) stopLocation();
        AMapLocation location = new AMapLocation(fix);
        String backEnd = System.getProperty("jt.backend.url");
        if (!option.needAddress || backEnd == null) {
            deliver(location);
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(backEnd + "v3/geocode/regeo?location="
                        + fix.getLongitude() + "," + fix.getLatitude()).openConnection();
                try (InputStream in = http.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    JSONObject regeo = new JSONObject(out.toString("UTF-8")).getJSONObject("regeocode");
                    JSONObject parts = regeo.getJSONObject("addressComponent");
                    location.address = regeo.getString("formatted_address");
                    location.city = parts.optString("city");
                    location.adCode = parts.optString("adcode");
                }
            } catch (Exception e) {
                location.locationDetail += "#regeo failed: " + e;
            }
            deliver(location);
        }).start();
    }

    private void deliver(AMapLocation location) {
        main.post(() -> {
            if (listener != null) listener.onLocationChanged(location);
        });
    }
}
