/*
 * Obtains the device location in two ways: getLocation returns the platform LocationManager's last
 * cached fix at once, while startLocaion runs an AMap client that reports fixes through a
 * listener. A continuous client is kept in mLocationClient until stopLocaion stops and destroys
 * it, and a second continuous one is not started while it is stored. A one-shot client is built
 * per request and destroys itself after its first result. Start outcomes go to LogPlan for
 * continuous clients and to AppTrackUtil for one-shot ones.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.melnetec.dajiahao.jt_dajiahao_flutter.LogPlan;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

/**
 * 系统地图
 */
public class SystemMapUtil {

    /**
     * This holds only the continuous-mode client. One-shot clients are never stored, so
     * stopLocaion cannot stop them; each destroys itself after its one result.
     */
    public static AMapLocationClient mLocationClient;

    /**
     * 获取定位信息
     */
    public static Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 1.获取位置提供器,GPS或是NetWork
        List<String> providers = locationManager.getProviders(true);
        String locationProvider;
        // The network provider wins whenever both it and GPS are enabled; with neither, the user
        // sees a toast and the caller gets null.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是网络精度
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            Toast.makeText(context, "没有可用的位置提供器", Toast.LENGTH_SHORT).show();
            return null;
        }

//判断是否开启权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Either fine or coarse permission is enough to continue; with neither, null comes
            // back with no toast.
            return null;
        }
        // Only a cached fix is read and no update is requested, so this can be null even when a
        // provider is enabled.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {

            return location;
        } else {
            return null;
        }
    }

    /**
     * 开始定位；单次定位时不保留客户端
     */
    public static void startLocaion(Context _context, AMapLocationListener listener, Boolean _once) {
        // A continuous request builds a client only when none is stored, while a one-shot request
        // always builds a fresh one beside any running continuous client.
        if (_context != null && (mLocationClient == null || _once)) {
            try {
                AMapLocationClient.updatePrivacyShow(_context, true, true);
                AMapLocationClient.updatePrivacyAgree(_context, true);
                AMapLocationClient client = new AMapLocationClient(_context);
                // One-shot requests wrap the listener so the client destroys itself right after
                // forwarding its first fix; continuous requests use the caller's listener
                // unchanged.
                client.setLocationListener(!_once ? listener : location -> {
                    listener.onLocationChanged(location);
                    client.onDestroy();
                });
                //初始化AMapLocationClientOption对象
                AMapLocationClientOption mLocationOption = new AMapLocationClientOption();

                // Address data is requested only in continuous mode, since setNeedAddress below
                // receives the negation of _once.
                mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                //设置是否返回地址信息
                mLocationOption.setNeedAddress(!_once);
                //设置是否只定位一次
                mLocationOption.setOnceLocation(_once);
                //设置是否允许模拟定位
                mLocationOption.setMockEnable(false);
                //设置定位间隔,单位毫秒
                mLocationOption.setInterval(10000);

                //设置网络请求超时时间
                mLocationOption.setHttpTimeOut(8000);

                mLocationOption.setDeviceModeDistanceFilter(10);

                //关闭缓存机制
                mLocationOption.setLocationCacheEnable(false);

                //给定位客户端对象设置定位参数
                client.setLocationOption(mLocationOption);
                //启动定位
                client.startLocation();
                // Only a continuous client is retained. A one-shot client runs with no reference
                // kept here until its result.
                if (!_once) {
                    LogPlan.INSTANCE.track("获取定位", "启动定位");
                    mLocationClient = client;
                }
                Log.e("Debug", "startLocation");
                if (_once) {
                    // Success is recorded only after startLocation returns, so an exception from
                    // any earlier step skips this and reaches the catch instead.
                    AppTrackUtil.INSTANCE.locationTraceEvent(Arrays.asList(new Pair<>("location_init_success", "高德初始化成功")));
                } else {
                    LogPlan.INSTANCE.track("获取定位", "高德初始化成功");
                }

            } catch (Exception e) {
                if (_once) {
                    AppTrackUtil.INSTANCE.locationTraceEvent(Arrays.asList(new Pair<>("location_init_error", "高德初始化失败"), new Pair<>("error_message", e.getMessage())));
                } else {
                    LogPlan.INSTANCE.track("获取定位", "高德初始化失败 once:" + _once+":"+e.getMessage());
                }
                // A failed continuous start drops the retained client; a failed one-shot request
                // leaves the running continuous client alone.
                if (!_once) {
                    stopLocaion();
                }
            }
        } else {
            // Reached for a null context or for a continuous request while a client is already
            // stored; nothing is started and only a log entry is made.
            LogPlan.INSTANCE.track("获取定位", "启动定位，已初始化");
        }
    }

    /**
     * 停止定位
     */
    public static void stopLocaion() {
        // With no stored client this does nothing; clearing the field lets the next continuous
        // startLocaion build a new client.
        if (mLocationClient != null) {
               mLocationClient.stopLocation();
               mLocationClient.onDestroy();
               mLocationClient = null;
           }
    }

}
