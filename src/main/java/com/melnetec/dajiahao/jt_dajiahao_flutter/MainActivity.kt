/*
 * Hosts the Flutter UI and answers the "flutter.call" method channel, through which Dart drives
 * login state, version checks, logging, location tracking, speech, file opening, language and DNS
 * lookups. A location request runs getLocation, then startSingleLocation, then
 * handleLocationSuccess or handleLocationError. These steps share the cached aMapLocation and the
 * retry counter trySingleLocationTimes, all on the main thread. The fields hasInited, hasTask,
 * userName and token are set through the channel and gate later channel calls and the delayed work
 * in onResume. onResumeLog and onPauseLog store a status flag and timestamps in LocalUtil, so the
 * next resume can sort how the app was last left and report it as an "AppLaunchLog" event.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebView

import androidx.annotation.NonNull
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.zenvetix.android.sandbox.ui.WebProgress
import com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.LocationForegroundService
import com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit.RetrofitFormNetwork
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.AmapResult
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.AppTrackUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.DNSUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.FileOperationUtils
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.IgnoreBatteryOptmUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.LocalUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.LocationUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.PermissionUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.SystemMapUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.TTsUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.U
import com.melnetec.dajiahao.jt_dajiahao_flutter.worker.Minute15Worker

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.concurrent.thread

/**
 * Holds per-instance session and location state; the companion field topActivity lets other code
 * reach the live instance.
 */
class MainActivity : FlutterFragmentActivity() {

    /**
     * Counts fix attempts within one getLocation request. getLocation, an accepted fix and
     * handleLocationError reset it to 0, so it grows only across the 1-second retries scheduled by
     * handleLocationSuccess. Four rejected fixes in a row make the fifth call reply with the error
     * map.
     */
    private var trySingleLocationTimes : Int = 0

    /**
     * Registers the generated plugins, then installs the channel handler. Each case reads its
     * arguments by name, and the cases that reply do so through result.
     */
    @SuppressLint("HardwareIds")
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter.call")
            .setMethodCallHandler { call, result ->
                println("pxt flutter.call:"+call.method)
                when (call.method) {
                    "CheckUpdate" -> {
                        VersionController.checkUpdate(this@MainActivity, userName, true)
                    }
                    "CheckUpdateOnly" -> {
                        VersionController.checkUpdateOnly(this@MainActivity, result)
                    }
                    "getDeviceId" -> {
                        // Until "init" has run, Dart gets an empty string instead of a generated
                        // device id.
                        if (hasInited) {
                            result.success(U.generateUniqueDeviceId(this@MainActivity))
                        } else {
                            result.success("")
                        }
                    }
                    "setUserName" -> {
                        // 函数直接返回
                        result.success(null)
                        // The reply is already sent, so Dart does not wait for the login
                        // bookkeeping below. Before init, the call is accepted and then ignored.
                        if (!hasInited) {
                            return@setMethodCallHandler
                        }
                        val h5Version = call.argument<String>("h5Version")
                        // Saved before userName is overwritten, so onLogout receives the user who
                        // was logged in before this call.
                        val oldUserName = userName
                        userName = call.argument<String>("userName")
                        token = call.argument<String>("token")
                        println("pxt JTrack setUserName: $userName")
                        // Only whether a token exists is printed, never its value.
                        println("pxt JTrack token: ${if (token != null) "***" else null}")
                        VersionController.checkUpdate(this@MainActivity, userName, false)
                        LocalUtil.saveToken(token)
                        LocalUtil.saveUsername(userName)
                        // A non-null token counts as a login, even an empty one, and sets the
                        // header to "Bearer <token>" (token "abc" gives "Bearer abc"). A null
                        // token is a logout: the header is removed, the task is cleared and the
                        // service is stopped.
                        if (token != null) {
                            App.app.onLogin(userName, h5Version)
                            RetrofitFormNetwork.getHeaders()["Authorization"] = "Bearer $token"
                            // A null userName is handed to LogPlan as "".
                            LogPlan.setUserCode(userName ?: "")
                        } else {
                            App.app.onLogout(oldUserName)
                            RetrofitFormNetwork.getHeaders().remove("Authorization")
                            hasTask = false
                            // Set to false before stopForegroundService runs, so the flag is
                            // already off when the service is stopped.
                            LocationForegroundService.shouldRestart = false
                            stopForegroundService()
                        }
                    }
                    "setLoginUsername"->{
                        result.success("")
                    }
                    "savePrivacyReadRecord" -> {
                        val username = call.argument<String>("username")
                        val privacyUrl = call.argument<String>("page")
                        VersionController.savePrivacyReadRecord(
                            this@MainActivity,
                            username,
                            privacyUrl
                        )
                    }
                    "taskChannel" -> {
                        // A missing or null "hasTask" argument counts as false and takes the stop
                        // branch below.
                        hasTask = call.argument<Boolean>("hasTask") ?: false
                        println("pxt hasTask:$hasTask")
                        // 设置是否需要重启
                        LocationForegroundService.shouldRestart = hasTask
                        if (hasTask) {
                            val hasLocPermission = PermissionUtil.hasLocationPermission(this);
                            val hasBakcLocPermission = PermissionUtil.hasBackLocationPermission(this);
                            val hasNotiPermission = PermissionUtil.hasNotificationPermission(this);

                            // All three of location, background location and notification
                            // permission are needed to start the service directly. Otherwise the
                            // permission request runs, and the service starts only if its callback
                            // reports granted. The trace event is logged on both paths.
                            val hasAll = hasLocPermission && hasBakcLocPermission && hasNotiPermission
                            if (hasAll) {
                                startForegroundService()
                                AppTrackUtil.locationTracePermissionEvent(this@MainActivity)
                            } else {
                                PermissionUtil.requestLocationPermission(this, true) { isPermissionGranted ->
                                    if (isPermissionGranted) {
                                        startForegroundService()
                                    }
                                    AppTrackUtil.locationTracePermissionEvent(this@MainActivity)
                                }
                            }
                            // The worker starts whenever hasTask is true, whether or not the
                            // permissions end up granted.
                            Minute15Worker.startWorker()
                        }  else {
                            // Turning the task off stops the service, the continuous location and
                            // the worker. It also drops the cached fix, so the next getLocation
                            // must fetch a new one.
                            stopForegroundService()
                            SystemMapUtil.stopLocaion()
                            aMapLocation = null
                            Minute15Worker.stopWoker()
                        }

                        // Replies true whatever the permission outcome.
                        result.success(true)
                    }
                    "openPermissionSetting" -> {
                        PermissionUtil.goToPermissionSettings(this)
                    }
                    "getCurrentEnv"-> {
                        val envName = BuildConfig.FLAVOR
                        // BuildConfig.FLAVOR is "pro", so this always returns "pro".
                        val env = if (envName.contains("pro")) "pro" else "uat"
                        result.success(env)
                    }
                    "init" -> {
                        // hasInited is an instance field, so a recreated activity starts at false
                        // and needs another "init". A repeated "init" on the same instance returns
                        // at once.
                        if (hasInited) {
                            return@setMethodCallHandler
                        }
                        hasInited = true
                        App.app.doInit()
                        // initVolcengineSDK is passed as the callback of getAllPlan, so it runs
                        // when getAllPlan invokes it, not at this line. onResume runs the same
                        // pair again.
                        VersionController.getAllPlan(this@MainActivity) {
                            App.app.initVolcengineSDK()
                        }
                    }
                    "log" -> {
                        val tag = call.argument<String>("tag")
                        val data = call.argument<String>("data")
                        println("pxt log: $data")
                        // A null tag or null data is passed on as "".
                        LogPlan.log(tag?: "", data?: "")
                    }
                    "track" -> {
                        val tag = call.argument<String>("tag")
                        val data = call.argument<String>("data")
                        println("pxt log: $data")
                        LogPlan.track(tag?: "", data?: "")
                    }
                    "uploadTrack" -> {
                        LogPlan.doUploadAll(this@MainActivity)
                    }
                    "startLocation" ->  {
                        // Flutter 请求获取位置
                        LogPlan.track("获取定位", "获取定位开始:" + backgroundText())
                        // The reply is sent later, from the cached fix, a listener callback, the
                        // 8-second timeout or the no-permission path.
                        getLocation(result)
                    }
                    "checkPrivacyChange" -> {
                        VersionController.checkUpdatePrivacy(this@MainActivity, userName)
                    }
                    "PlayVoiceChannel" -> {
                        val voiceStr = call.argument<String>("voiceStr")
                        println("pxt 播放语音:$voiceStr")
                        // A null voiceStr plays nothing.
                        voiceStr?.let { TTsUtil.playTTs(it) }
                    }
                    "OpenFileChannel" -> {
                        val url = call.argument<String>("url") ?: ""
                        val name = call.argument<String>("name") ?: ""
                        // A missing url or name is passed on as "".
                        FileOperationUtils.openFile(this@MainActivity, name, url)
                    }
                    "changeLanguage" -> {
                        // Defaults are 1 and "en". Only the index reaches switchAppLanguage;
                        // langName is only printed.
                        val index = call.argument<Int>("langIndex") ?: 1
                        val langName = call.argument<String>("langName") ?: "en"
                        println("langIndex:"+index)
                        println("langName:"+langName)
                        LocalUtil.switchAppLanguage(index,this,MainActivity::class.java);
                        result.success(null)
                    }
                    "enabledLocation" -> {
                        // The location-enable prompt opens only while the activity is at least
                        // STARTED. Dart always gets false, whatever the user chooses.
                        if (isActivityVisible()) {
                            LocationUtil.enabledLocation(this)
                        }
                        result.success(false)
                    }
                    "checkLocationEnabled" -> {
                        result.success(LocationUtil.checkLocationEnabled(this))
                    }
                    "resolveDNS" -> {
                        // hostName may be null and is passed to DNSUtil.getIp unchanged.
                        val hostName = call.argument<String>("hostName")
                        printDebug("resolveDNS: $hostName")
                        // The DNS lookup blocks, so it runs off the main thread; the reply goes back
                        // on the main thread, as the channel requires.
                        thread {
                            // 执行耗时操作
                            val address = DNSUtil.getIp(hostName);
                            runOnUiThread { result.success(address) }
                        }
                    }
                    "requestBatteryOptimization" -> {
                        // A null or empty token skips the request without replying.
                        if (token.isNullOrEmpty()) {
                            return@setMethodCallHandler
                        }
                        IgnoreBatteryOptmUtil.requestDisableBatteryOpt(this);
                    }
                    "moveToForeground" -> {
                        moveToForeground()
                    }
                }
            }
    }

    /**
     * 获取定位
     */
    @SuppressLint("MissingPermission")
    private fun getLocation(callback: MethodChannel.Result) {
        // Without permission, Dart gets a map with null coordinates at once. The permission
        // request that follows only starts a continuous fix into mLocationListener, whatever
        // granted reports. That fix fills aMapLocation, so a later call can use it.
        if (!PermissionUtil.hasLocationPermission(this)) {
            LogPlan.track("获取定位", "定位失败:没有权限")
            val locationData = HashMap<String, Any?>()
            locationData["longitude"] = null
            locationData["latitude"] = null
            locationData["result"] = "定位失败:没有权限"
            callback.success(locationData)
            // 请求定位权限
            PermissionUtil.requestLocationPermission(this) { granted ->
                // 获取当前地址
                SystemMapUtil.startLocaion(App.instance, mLocationListener, false);
            }
            return
        }
        // Each request starts a fresh retry count. A cached fix is tried first, but
        // handleLocationSuccess can still reject it and fall back to startSingleLocation.
        trySingleLocationTimes = 0
        if (aMapLocation != null) {
            handleLocationSuccess(aMapLocation!!, callback);
        } else {
            startSingleLocation(callback);
        }
    }

    /**
     * Makes one fix attempt whose answer goes to callback. The coroutine lives in lifecycleScope,
     * so destroying the activity cancels the 8-second timeout, and then only the listener can
     * reply.
     */
    private fun startSingleLocation(callback: MethodChannel.Result) {
        // The counter goes up before the check. Calls 1 to 4 start a fix; the fifth starts none
        // and sends the error reply.
        trySingleLocationTimes++
        if (trySingleLocationTimes >= 5) {
            // handleLocationError resets the counter to 0, so the next getLocation starts again
            // from 1.
            handleLocationError(callback)
            return
        }

        lifecycleScope.launch(Dispatchers.Main) {
            // Whichever comes first, listener or 8 s timeout, answers the callback. The other one
            // returns. A late listener still updates aMapLocation. Both run on the main thread,
            // which the channel's reply requires and which keeps isCallback to one thread.
            var isCallback = false
            LogPlan.track("获取定位", "执行单次定位:"+backgroundText())
            // Each attempt registers a new listener. It stores every result in aMapLocation, null
            // or error included, before checking whether a reply was already sent.
            SystemMapUtil.startLocaion(App.instance, AMapLocationListener {
                aMapLocation = it
                if (isCallback) {
                    return@AMapLocationListener
                }
                isCallback = true
                LogPlan.track("获取定位", "单次定位结束:"+backgroundText()+":"+(it != null))
                // Only a non-null result with errorCode 0 goes to the success path; anything else
                // gives the error map.
                if (it != null && it.errorCode == 0) {
                    handleLocationSuccess(it, callback);
                } else {
                    handleLocationError(callback);
                }
            }, true)
            // The timeout is 8,000 ms, measured from the start of this attempt.
            delay(8*1000L);
            if (isCallback) {
                return@launch
            }
            isCallback = true
            LogPlan.track("获取定位", "单次定位超时:" + backgroundText())
            handleLocationError(callback);
        }
    }

    /**
     * Checks a fix and either schedules a retry or replies. There are three rejections: a fix
     * older than 20 s, trust level 3 or more when dropLowTrustLevel is on, and location type 4
     * when dropCacheType is on. Each one clears the cache and calls startSingleLocation 1 s later,
     * which uses up one more attempt. For example, a cached fix whose time is 25,000 ms in the
     * past gives delTime 25000 > 20000, so it is dropped.
     */
    private fun handleLocationSuccess(amapLocation: AMapLocation, callback: MethodChannel.Result) {
        // AMapLocation.time is in epoch milliseconds, the same unit as currentTimeMillis, so
        // delTime is an age in ms.
        val delTime = System.currentTimeMillis() - amapLocation.time
        printDebug("获取定位 时间差: $delTime")
        printDebug("获取定位 trustedLevel: ${amapLocation.trustedLevel}")
        printDebug("获取定位 locationType: ${amapLocation.locationType}")
        if (delTime > 1000 * 20) { // 定位时间超20秒,就重新定位
            aMapLocation = null;
            LogPlan.track("获取定位", "定位时间超X秒:$delTime")
            Handler(Looper.getMainLooper()).postDelayed({
                startSingleLocation(callback)
            },1000)
            return
        }
        if (VersionController.dropLowTrustLevel() && amapLocation.trustedLevel >= 3) {
            // 如果丢弃低可信度定位，并且当前定位可信度是低，就重新定位
            aMapLocation = null;
            LogPlan.track("获取定位", "定位可信度低:${amapLocation.trustedLevel}")
            Handler(Looper.getMainLooper()).postDelayed({
                startSingleLocation(callback)
            },1000)
            return
        }
        if (VersionController.dropCacheType() && amapLocation.locationType == 4) {
            // 如果丢弃缓存，并定位类型是缓存，就重新定位
            aMapLocation = null
            LogPlan.track("获取定位", "定位类型为缓存:${amapLocation.locationType}")
            Handler(Looper.getMainLooper()).postDelayed({
                startSingleLocation(callback)
            },1000)
            return
        }
        // The counter is reset only once a fix has passed every check above.
        trySingleLocationTimes = 0
        val locationData = HashMap<String, Any?>()
        locationData["longitude"] = amapLocation.longitude
        locationData["latitude"] = amapLocation.latitude
        locationData["address"] = amapLocation.address
        locationData["city"] = amapLocation.city
        locationData["adCode"] = amapLocation.adCode
        // 如果有地址，那么记录一下地址和时间
        if (!amapLocation.address.isNullOrEmpty()
            && !amapLocation.address.isNullOrBlank()) {
            LocalUtil.lastAddressTime = System.currentTimeMillis()
            LocalUtil.lastAddress = amapLocation.address
        }

        // mockType is 1 for a mock fix, 2 for an emulator, 3 for a rooted device and 0 otherwise.
        // The first match wins in that order, so a rooted emulator gets 2. Any exception falls
        // back to 0.
        try {
            // 1) 高德原生标记：模拟定位（isFromMockProvider / isMock）
            val fromMock = runCatching { amapLocation.isFromMockProvider }.getOrDefault(false);
            val hasMockFlag = fromMock || runCatching { amapLocation.isMock }.getOrDefault(false);
            // 2) 兜底：最近缓存的原生 Location 也检查一下
            var gpsMock = false
            if (!hasMockFlag) {
                // The system's last GPS location is checked only when AMap flagged nothing. From
                // API 31 it is read through isMock, and before that through isFromMockProvider.
                val systemLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                val lastLocation: Location? = systemLocationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                gpsMock = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        lastLocation?.isMock == true
                    } else {
                        lastLocation?.isFromMockProvider == true
                    }
                }.getOrDefault(false);
            }

            val isFakeLocaiton = hasMockFlag || gpsMock;
            if (isFakeLocaiton) {
                locationData["mockType"] = 1
                LogPlan.track("获取定位", "发现模拟定位")
            } else if (LocationUtil.isEmulator()) {
                locationData["mockType"] = 2
            } else if (LocationUtil.isRooted()) {
                locationData["mockType"] = 3
            } else {
                locationData["mockType"] = 0
            }
        } catch (e: Throwable) {
            // 异常不影响定位：统一降级到“无模拟”
            locationData["mockType"] = 0
            LogPlan.track("获取定位", "定位异常:" + e.message)
        }

        // "result" holds two JSON objects joined by a comma: the AmapResult summary, then the
        // whole AMapLocation as Gson serializes it.
        val amapResult = AmapResult(
            amapLocation.errorCode,
            amapLocation.errorInfo,
            amapLocation.locationDetail,
            amapLocation.locationType,
            AMapLocationClient.getDeviceId(this)
        )
        locationData["result"] = "${gson.toJson(amapResult)},${gson.toJson(amapLocation)}"
        // runCatching keeps an exception from success from skipping the logging and mock upload
        // below.
        runCatching {
            callback.success(locationData)
        }
        // 检查是否定位为空
        if (amapLocation.longitude == 0.0){
            LogPlan.track("获取定位", "经纬度空:" + locationData["result"])
            aMapLocation = null;
        } else {
            LogPlan.track("获取定位", "返回经纬度:errorCode:" + amapLocation.errorCode+","+locationData["longitude"] + "," + locationData["latitude"])
        }
        // Every branch of the try and its catch sets mockType to an Int, so the cast finds an Int.
        val mockType = locationData["mockType"] as Int;
        // 如果是模拟的，就上传日志
        if (mockType > 0) {
            LogPlan.doUploadTrack(applicationContext, false);
        }
    }

    /**
     * Replies with every field null and mockType 0, resets the retry counter, and then uploads the
     * track log so the failure is sent.
     */
    private fun handleLocationError(callback: MethodChannel.Result) {
        trySingleLocationTimes = 0
        val locationData = HashMap<String, Any?>()
        locationData["longitude"] = null
        locationData["latitude"] = null
        locationData["address"] = null
        locationData["city"] = null
        locationData["adCode"] = null
        locationData["result"] = "Amap定位失败,DeviceId:${AMapLocationClient.getDeviceId(this)}"
        locationData["mockType"] = 0
        runCatching {
            callback.success(locationData)
        }
        LogPlan.track("获取定位", "定位失败-Amap定位失败:"+backgroundText()+",DeviceId:${AMapLocationClient.getDeviceId(this)}")
        LogPlan.doUploadTrack(applicationContext, false)
    }

    /**
     * Receives the continuous updates started by onResume and by the no-permission path. It only
     * caches and logs and never replies to Dart. In the null branch, each logged field prints as
     * null.
     */
    private val mLocationListener = AMapLocationListener { location ->
        aMapLocation = location
        if (location == null) {
            LogPlan.track("获取定位", "Amp定位失败:" + location?.errorCode + "," + location?.errorInfo + "," + location?.locationType + "," + AMapLocationClient.getDeviceId(this))
            return@AMapLocationListener
        }
        LogPlan.track("获取定位", "定位成功了:" + location.longitude + "," + location.latitude)
    }

    /**
     * The last fix from any listener. getLocation reads it; onPause, task stop and rejected fixes
     * set it back to null.
     */
    private var aMapLocation: AMapLocation? = null

    private val gson: Gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onDestroy clears this unless a newer instance has taken it.
        topActivity = this
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 强制设置为 !0
        WebProgress.WEB_PROGRESS_DEFAULT_HEIGHT = 10;

        this.provideFlutterEngine(this);

        // runCatching keeps a failure here from ending onCreate before the notification channel is
        // created.
        runCatching {
            WebView.setWebContentsDebuggingEnabled(false)
        }
        // NotificationChannel needs API 26. Creating a channel again with the same id updates it
        // rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "developer-default"
            val name = "JPush Notifications"
            val description = "JPush Notification Channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (topActivity === this) topActivity = null
    }

    /**
     * onResumeLog runs on every resume, even before init. The rest waits 1 s and reads hasTask and
     * visibility at that moment, so a pause within that second skips only the location start.
     */
    override fun onResume() {
        super.onResume()
        onResumeLog();
        if (!hasInited) {
            return
        }
        // 执行延迟任务
        Handler(Looper.getMainLooper()).postDelayed({
            VersionController.getAllPlan(this) {
                App.app.initVolcengineSDK();
            }
            VersionController.checkUpdate(this, userName, false)
            VersionController.getPrivacy(this)
            if (hasTask && isActivityVisible()) {
                // 如果有权限，才启动定位
                if (PermissionUtil.hasLocationPermission(this)) {
                    // 获取当前地址
                    SystemMapUtil.startLocaion(App.instance, mLocationListener, false)
                }
            }
        }, 1000) // 1秒后执行
    }

    /**
     * True until the first resume of this instance. A recreated activity takes its next resume as
     * a cold start again.
     */
    private var hardBoot = true
    /**
     * On a cold start, lastAppStatus still true means the last run never reached onPause, which is
     * reported as type 1. Otherwise pauseTime and appLiveTime decide the report. Example: pause
     * 1,000,000, live 1,300,000, now 1,400,000 gives now−pause 400,000 ≥ 60,000 and alive 300,000
     * > 10,000, and now−live 100,000 < 120,000, so type 4 is sent with "十分钟".
     */
    private fun onResumeLog() {
        val currentTime = System.currentTimeMillis();
        runCatching {
            println("pxtAPP AppLaunchLog ---onResume, hardBoot=$hardBoot")
            // 是否是冷启动
            if (hardBoot) {
                hardBoot = false
                // Each return@runCatching below leaves this block only, so the reset of
                // lastAppStatus and appLiveTime at the end still runs.
                if (LocalUtil.lastAppStatus) {
                    // 上次没有走到 onPause 进程就结束了
                    AppTrackUtil.locationEvent("AppLaunchLog", listOf(
                        "type" to "1",
                        "desc" to "被划掉1",
                    ))
                    println("pxtAPP AppLaunchLog ---Detected hard kill (划掉) scenario.")
                } else {
                    val preResumeTime = LocalUtil.pauseTime;
                    val currentResumeTime = LocalUtil.appLiveTime;
                    // Zero values, as saved by a pause with no task, or a live time earlier than
                    // the pause time, skip the report.
                    if (preResumeTime <= 0L || currentResumeTime <= 0L || currentResumeTime < preResumeTime) return@runCatching
                    if (currentTime - preResumeTime < 60_000) { // 距上次退后台< 一分钟
                        return@runCatching
                    }
                    val aliveTime = currentResumeTime - preResumeTime
                    // An alive span of 10,000 ms or less is reported as type 1, the same as the
                    // hard-kill case.
                    if (aliveTime > 10_000) {
                        if (currentTime - currentResumeTime < 2 * 60_000) {  // 距上次存活时间 < 两分钟
                            AppTrackUtil.locationEvent("AppLaunchLog", msg(4, aliveTime, "保活时间"));
                        } else {
                            AppTrackUtil.locationEvent("AppLaunchLog", msg(2, aliveTime, "后台被杀"));
                        }
                    } else {
                        AppTrackUtil.locationEvent("AppLaunchLog", listOf(
                            "type" to "1",
                            "desc" to "被划掉2",
                        ))
                    }
                }
            } else {
                // A warm resume has no one-minute gate and no order check, so aliveTime can be 0,
                // which falls into the "一分钟" bucket.
                val preResumeTime = LocalUtil.pauseTime;
                val currentResumeTime = LocalUtil.appLiveTime;
                if (preResumeTime <= 0L || currentResumeTime <= 0L) {
                    return@runCatching
                }
                val aliveTime = currentResumeTime - preResumeTime
                if (currentTime - currentResumeTime < 2 * 60_000) { // 距上次存活时间 < 两分钟
                    AppTrackUtil.locationEvent("AppLaunchLog", msg(3, aliveTime, "还活着"));
                } else {
                    AppTrackUtil.locationEvent("AppLaunchLog", msg(2, aliveTime, "被冻结了"));
                }
            }
        }
        // 重置当前状态
        LocalUtil.lastAppStatus = true
        LocalUtil.appLiveTime = currentTime
    }

    /**
     * Maps a duration in ms to the smallest label whose bound it is below. For example, 90,000 is
     * not under 60,000 but is under 180,000, so it gives "三分钟". The raw duration is also returned
     * as descLong.
     */
    private fun msg(t:Int,time:Long,msg:String): List<Pair<String, Any>> {
        val min = 60000
        val three = 180000
        val ten = 600000
        val half = 1800000
        val hour = 3600000
        val desc = if (time < min) {
            "一分钟"
        } else if(time < three) {
            "三分钟"
        } else if(time < ten) {
            "十分钟"
        } else if(time < half) {
            "半小时"
        } else if(time < hour) {
            "一小时"
        } else {
            "大于一小时"
        }
        return listOf(
            "type" to t.toString(),
            "msg" to msg,
            "desc" to desc,
            "descLong" to time
        )
    }

    /**
     * Location stops and the cache is dropped on every pause, so the first getLocation after
     * resuming fetches a new fix. The log upload runs only when uploadTodayLog allows it.
     */
    override fun onPause() {
        super.onPause()
        println("AppLaunchLog activity onPause")
        onPauseLog()
        if (VersionController.uploadTodayLog()) {
            LogPlan.doUploadTrack(applicationContext, false)
        }
        // 在后台，就停止定位
        SystemMapUtil.stopLocaion();
        aMapLocation = null;
    }

    /**
     * With no task, both times are stored as 0, which makes the next onResumeLog skip the report.
     * runCatching keeps a storage failure from breaking onPause.
     */
    private fun onPauseLog() {
        runCatching {
            LocalUtil.lastAppStatus = false // 保存应用状态
            // 记录暂停时间，没有任务时记为 0
            val pauseTime = if (hasTask) System.currentTimeMillis() else 0L
            LocalUtil.pauseTime = pauseTime
            LocalUtil.appLiveTime = pauseTime
        }
    }

    fun isActivityRunning(): Boolean {
        return !this.isFinishing && !this.isDestroyed
    }
    /**
     * Also true when RESUMED, since RESUMED ranks above STARTED.
     */
    private fun isActivityVisible(): Boolean {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }
    private fun backgroundText(): String {
        return if (isActivityRunning() && isActivityVisible()) "应用在前台" else "应用在后台"
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only by the same instance, so a newer activity
         * is never cleared by an older one.
         */
        var topActivity: MainActivity? = null;
    }

    /**
     * REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of
     * starting a new one.
     */
    private fun moveToForeground() {
        printDebug("moveToForeground")
        val resumeIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(resumeIntent)
    }

    /**
     * Set only by "setUserName"; used for version and privacy checks.
     */
    private var userName: String? = null
    private var token: String? = null
    /**
     * Set by "init"; it gates the device id, login handling and the delayed work in onResume.
     */
    private var hasInited = false
    /**
     * Set by "taskChannel" and cleared on logout. It decides whether onResume starts location and
     * whether onPauseLog stores a real pause time.
     */
    private var hasTask = false;



    /**
     * The inner startForegroundService(serviceIntent) is the Context overload that takes an
     * Intent, needed from API 26; older versions use startService. Any exception, such as the
     * system refusing a foreground start, is logged instead of ending the caller.
     */
    internal fun startForegroundService() {
        runCatching {
            Minute15Worker.startOneTimeTask();

            val serviceIntent = Intent(this, LocationForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }.onFailure {
            LogPlan.track("轨迹上报", "启动前台服务异常: ${it.message}")
        }
    }

    /**
     * stopService is called even when the service is not running; any exception is logged under
     * the track tag.
     */
    private fun stopForegroundService() {
        runCatching {
            val serviceIntent = Intent(this, LocationForegroundService::class.java)
            stopService(serviceIntent)
        }.onFailure {
            LogPlan.track("轨迹上报", "启动前台服务异常: ${it.message}")
        }
    }
}
