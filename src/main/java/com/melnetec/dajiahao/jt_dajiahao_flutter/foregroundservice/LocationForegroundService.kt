/*
 * Runs a sticky location-type foreground service that holds a partial wake lock and a Wi-Fi lock,
 * keeps reposting its ongoing notification, and periodically calls Minute15Worker.doLocation while
 * two flags allow it. onCreate registers a broadcast receiver, starts a 30-second timer and builds
 * a location listener. The first onStartCommand creates the channel, enters the foreground and
 * takes the locks; later ones only repost the notification, and each one makes sure GPS and
 * network updates are requested. The companion flag shouldRestart and the instance flag restart
 * gate the work: when either is false, the timer tears the service down through
 * stopForegroundService. When both are true, screen-off, task removal and destruction arm
 * RestartReceiver alarms that start the service again.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.melnetec.dajiahao.jt_dajiahao_flutter.R
import com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice.utils.ForegroundServiceUtils
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.AppTrackUtil
import com.melnetec.dajiahao.jt_dajiahao_flutter.worker.Minute15Worker

import java.util.Timer
import java.util.TimerTask

/**
 * 位置上报的前台Service
 */
class LocationForegroundService : Service() {
    /**
     * Process-wide switch read by the timer, the receiver, onTaskRemoved and onDestroy. It starts
     * false, and if it is still false when the timer first fires, 15 s after creation, the service
     * stops itself.
     */
    companion object {
        /**
         * 当前位置上报服务是否需要重启
         */
        var shouldRestart = false
    }

    /**
     * Per-instance counterpart of shouldRestart; it is cleared only when unregistering the
     * receiver fails, which stops this instance from arming further restart alarms.
     */
    private var restart = true

    private val CHANNEL_ID = "driver_service_foreground"
    /**
     * Notification id shared by every startForeground call, so each repost replaces the same
     * notification instead of adding another.
     */
    private var serviceId = 100021

    /**
     * Set by the first onStartCommand, so later starts repost the notification instead of
     * repeating channel and lock setup.
     */
    private var hasStartedForeground = false

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private val ACTION_NOTIFICATION_DISMISSED = "onNotificationDismissed"

    /**
     * Incremented by every buildNotification; its parity chooses between the two content texts.
     */
    private var timeCount = 1L

    private lateinit var locationManager: LocationManager
    private lateinit var locationListener: LocationListener
    /**
     * Keeps startLocationUpdates from registering the listener twice; it becomes true only when at
     * least one provider was enabled.
     */
    private var locationStarted = false
    private var timer: Timer? = null

    override fun onCreate() {
        super.onCreate()
        AppTrackUtil.trackEvent("start_service", "trace" to "前台服务启动")
        registerBroadcastReceiver()
        initTimer()
        // Only builds the listener; updates are requested from onStartCommand.
        initLocationRequest()
    }

    /**
     * 初始化时间定时器
     */
    private fun initTimer(){
        // Cancelling any earlier timer first means a repeated call never leaves two tasks running.
        timer?.cancel()
        timer = Timer()
        val task = object : TimerTask() {
            private var count = 0L
            override fun run() {
                // Both flags are checked on every run, so clearing either one stops the service at
                // the next tick.
                if (shouldRestart && restart) {
                    println("LocationForegroundService 单次任务执行：$count")
                    updateNotification()
                    // count starts at 0, so the report runs on the first tick and then on every
                    // third, at 15 s, 105 s and 195 s after the timer is created, which is every
                    // 90 s.
                    if(count % 3 == 0L) {// 每执行三次上报一次定位
                        try {
                            Minute15Worker.doLocation()
                        }catch (exp:Exception){
                            println("pxt LocationForegroundService:" + exp.message)
                        }
                    }
                    count++
                } else {
                    stopForegroundService()
                }
            }
        }
        // First run comes 15 s after the timer is created, then every 30 s, on the Timer's own
        // background thread, so updateNotification and doLocation run off the main thread.
        timer?.schedule(task, 15000L, 30000)
    }

    private fun startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notification = buildNotification()
        // The overload that takes a service type exists only from Android 10; older versions use
        // the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            startForeground(
                serviceId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        }else{
            startForeground(serviceId, notification)
        }

        // Releasing first drops any locks from an earlier acquire, so acquireLockMode always
        // creates fresh locks and restarts the one-hour wake lock timeout.
        releaseLockMode()
        acquireLockMode()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("pxt LocationForegroundService onStartCommand")

        // Repeated starts, such as those from RestartReceiver alarms while the service is alive,
        // still reach startForeground through updateNotification, as a startForegroundService
        // request requires.
        if (hasStartedForeground) {
            updateNotification()
        } else {
            hasStartedForeground = true
            startForegroundService()
        }
        startLocationUpdates()
        // START_STICKY asks the system to recreate the service after its process is killed,
        // calling onStartCommand again with a null intent.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // 停止service，释放电源锁和wifi锁定
        stopForegroundService()

        // stopForegroundService cancels the restart alarm, so the 5 s alarm must be set after it;
        // in the reverse order it would be cancelled at once.
        if (shouldRestart && restart) {
            Log.e("pxt LocationForegroundService", "The service will restart after 5 seconds.")
            try {
                RestartReceiver.setRestartAlarm(this, 1000 * 5)
            }catch (exp:Exception){
                println("pxt LocationForegroundService:" + exp.message)
            }
        }
    }

    /**
     * 注册页面广播监听
     */
    private fun registerBroadcastReceiver() {
        // Only SCREEN_OFF, SCREEN_ON and the dismissal action lead to any work in the receiver;
        // the other actions are only logged.
        val btFilter = IntentFilter()
        btFilter.addAction(ACTION_NOTIFICATION_DISMISSED)
        btFilter.addAction(Intent.ACTION_SCREEN_OFF)
        btFilter.addAction(Intent.ACTION_SCREEN_ON)
        btFilter.addAction(Intent.ACTION_USER_PRESENT)
        btFilter.addAction(Intent.ACTION_TIME_TICK)
        btFilter.addAction(Intent.ACTION_BATTERY_CHANGED)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 an export flag can be passed; NOT_EXPORTED limits the receiver
                // to system broadcasts and broadcasts from this app, such as the delete
                // PendingIntent.
                registerReceiver(broadcastReceiver, btFilter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(broadcastReceiver, btFilter)
            }
        }catch (exp:Exception){
            println("pxt LocationForegroundService:" + exp.message)
        }
    }

    /**
     * 注销页面广播监听
     */
    private fun unregisterBroadcastReceiver() {
        try {
            unregisterReceiver(broadcastReceiver)
        }catch (exp:Exception){
            // unregisterReceiver throws when the receiver is not registered, for example after a
            // failed registration or an earlier stop. Clearing restart then stops this instance
            // from arming restart alarms.
            restart = false
            println("pxt LocationForegroundService:" + exp.message)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    //监听页面广播
    private val broadcastReceiver = object : BroadcastReceiver() {
        // Starts at 0, so the first SCREEN_OFF always passes the two-minute throttle.
        private var lastScreenOffUpdateTime: Long = 0

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            try {
                intent.action?.also {
                    println("pxt onReceive:$it")
                    if (shouldRestart && restart) {
                        if (it == Intent.ACTION_SCREEN_OFF) {
                            val currentTimeMillis = System.currentTimeMillis()
                            // Example: a screen-off at 0 s acts, one at 90 s is skipped, one at
                            // 130 s acts again; each action replaces any pending alarm with one
                            // set 60 s ahead.
                            if (currentTimeMillis - lastScreenOffUpdateTime > 2 * 60 * 1000) { // 两分钟一次
                                lastScreenOffUpdateTime = currentTimeMillis // 更新上次更新时间
                                try {
                                    updateNotification()
                                    RestartReceiver.setRestartAlarm(this@LocationForegroundService, 1000 * 60)
                                }catch (exp:Exception){
                                    println("pxt LocationForegroundService:" + exp.message)
                                }
                            }
                            // Tracked on every screen-off, whether or not the throttle let the
                            // update through.
                            AppTrackUtil.trackEvent("screen_off", "trace" to "屏幕关闭")
                        } else if(it == Intent.ACTION_SCREEN_ON){
                            AppTrackUtil.trackEvent("screen_on", "trace" to "屏幕点亮")
                        }else if (it == ACTION_NOTIFICATION_DISMISSED) {
                            // Reposts the notification after the user swipes it away; the delete
                            // intent that sends this action is attached only from Android 14.
                            updateNotification()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("pxt LocationForegroundService", e.message ,e)
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        println("pxtAPP---onTaskRemoved")
        try {
            // When ForegroundServiceUtils.isSetStopWithTaskFlag returns true, the service stops
            // together with the task; otherwise, with both flags set, a restart alarm fires 1 s
            // later.
            if (ForegroundServiceUtils.isSetStopWithTaskFlag(this)) {
                stopSelf()
            } else if (shouldRestart && restart) {
                RestartReceiver.setRestartAlarm(this, 1000 * 1)
            }
        }catch (exp:Exception){
            println("pxt LocationForegroundService:" + exp.message)
        }
    }

    /**
     * Shared teardown for the timer and onDestroy. When the timer calls it, stopSelf leads to
     * onDestroy, which runs it again; that second unregister fails and clears restart. All steps
     * share one try block, so an exception skips every later step.
     */
    private fun stopForegroundService() {
        try {
            timer?.cancel()
            releaseLockMode()
            stopForeground(STOP_FOREGROUND_REMOVE)
            unregisterBroadcastReceiver()
            stopLocationUpdates()
            AppTrackUtil.trackEvent("stop_service", "trace" to "前台服务停止")
            RestartReceiver.cancelRestartAlarm(this)
            stopSelf()
        }catch (exp:Exception){
            println("pxt LocationForegroundService:" + exp.message)
        }
    }

    /**
     * Acquire wake lock and wifi lock.
     */
    @SuppressLint("WakelockTimeout", "WifiManagerPotentialLeak")
    private fun acquireLockMode() {
        // 是否需要锁定 CPU
        if (wakeLock == null || !wakeLock!!.isHeld) {
            val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ForegroundService:WakeLock"
            )
            // Not reference-counted, so the single release in releaseLockMode frees it however
            // many times it was acquired.
            wakeLock!!.setReferenceCounted(false)
            // Times out after one hour. This method runs only from startForegroundService, once
            // per service instance, so the lock lapses after an hour unless the service is
            // recreated.
            wakeLock!!.acquire(60 * 60 * 1000L)
        }

        // 是否需要锁定 WIFI
        if (wifiLock == null || !wifiLock!!.isHeld) {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var wifiLockName = "ForegroundService:WifiLock"
            @Suppress("DEPRECATION")
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, wifiLockName)
            wifiLock!!.setReferenceCounted(false)
            wifiLock!!.acquire()
        }
    }

    /**
     * Release wake lock and wifi lock.
     */
    private fun releaseLockMode() {
        // Nulling the fields makes repeated calls harmless: a second release finds nothing to do.
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
            wakeLock = null
        }

        if (wifiLock != null) {
            if (wifiLock!!.isHeld) {
                wifiLock!!.release()
            }
            wifiLock = null
        }
    }


    /**
     * 创建Notification channel
     */
    private fun createNotificationChannel() {
        println("pxt LocationForegroundService createNotificationChannel")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )

            // Android does not change an existing channel's importance when it is recreated, so
            // HIGH applies only when the channel is first created; the sound is cleared so the
            // notification stays silent.
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "前台定位服务",
                NotificationManager.IMPORTANCE_HIGH
            )

            serviceChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            serviceChannel.setSound(null, null)  // 关闭通知声音

            notificationManager.createNotificationChannel(serviceChannel)
        }
    }


    private fun buildNotification(): Notification {
        // timeCount starts at 1, so the first build makes it 2 and shows the text without a
        // trailing dot, the next shows it with a dot, and so on. Consecutive reposts therefore
        // never carry identical text.
        timeCount += 1
        println("pxt LocationForegroundService buildNotification")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder2 = Notification.Builder(this, CHANNEL_ID)

            builder2.setOngoing(true)
            builder2.setShowWhen(true)

            builder2.setSmallIcon(R.drawable.navigation_empty_icon)
            builder2.setContentIntent(getContentIntent())
            builder2.setContentTitle("正在运行")

            builder2.setContentText("点击打开司机APP${if(timeCount %2 ==0L) "" else "."}")
            builder2.setStyle(Notification.BigTextStyle())
            builder2.setVisibility(Notification.VISIBILITY_PUBLIC)
            // Only the first post alerts; the timer's reposts update it silently.
            builder2.setOnlyAlertOnce(true)
            builder2.setAutoCancel(false)
            // CATEGORY_LOCATION_SHARING is available from Android 12; Android 8 to 11 fall back to
            // CATEGORY_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder2.setCategory(Notification.CATEGORY_LOCATION_SHARING)
            } else {
                builder2.setCategory(Notification.CATEGORY_SERVICE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once, instead of the
                // display delay Android 12 and later may otherwise apply.
                builder2.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From Android 14 the user can dismiss this notification; the delete intent
                // reports the dismissal to the receiver, which posts the notification again.
                builder2.setDeleteIntent(getDeleteIntent())
            }
            return builder2.build()
        } else {
            // Before Android 8 there are no channels, so the channel id has no effect; the
            // priority and setSound(null) provide the prominence and silence.
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)

            builder.setOngoing(true)
            builder.setShowWhen(true)

            builder.setSmallIcon(R.drawable.navigation_empty_icon)
            builder.setContentIntent(getContentIntent())
            builder.setContentTitle("正在运行")

            builder.setContentText("点击打开司机APP${if(timeCount %2 ==0L) "" else "."}")
            builder.setStyle(NotificationCompat.BigTextStyle().bigText("点击打开司机APP${if(timeCount %2 ==0L) "" else "."}"))
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setOnlyAlertOnce(true)
            builder.setAutoCancel(false)
            builder.priority = NotificationCompat.PRIORITY_HIGH
            builder.setCategory(Notification.CATEGORY_LOCATION_SHARING)
            builder.setSound(null)

            return builder.build()
        }
    }

    /**
     * Reposting through startForeground with the same id replaces the notification in place.
     * Exceptions are logged and dropped, which leaves the previous notification on screen.
     */
    private fun updateNotification() {
        println("pxt LocationForegroundService updateNotification")
        try {
            val notification = buildNotification()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    serviceId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(serviceId, notification)
            }
        }catch (exp:Exception){
            println("pxt LocationForegroundService:" + exp.message)
        }

    }

    private fun getContentIntent(): PendingIntent {
        val notificationIntent: Intent? = applicationContext.packageManager.getLaunchIntentForPackage(
            applicationContext.packageName
        )
        // Android 12 requires an explicit mutability flag, so FLAG_IMMUTABLE is added there. The
        // fixed request code means every call updates the same PendingIntent.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                17,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            PendingIntent.getActivity(
                this,
                17,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }


    private fun getDeleteIntent(): PendingIntent {
        val notificationIntent = Intent(ACTION_NOTIFICATION_DISMISSED)
        // setPackage limits the broadcast to this app, which the NOT_EXPORTED receiver accepts.
        notificationIntent.setPackage(packageName)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                this,
                34,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
                this,
                34,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }

    /**
     * Opens the system notification settings page for the given package, and does nothing when no
     * activity handles that action.
     */
    private fun openAppNotificationSettings(context: Context){
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE,context.packageName)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    private fun initLocationRequest() {
        try {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // 定义位置监听器
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Fixes are only printed; nothing in this service stores or sends them.
                    println("pxt 轨迹上报 系统定位: ${location.latitude}, ${location.longitude}")
                }
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                }
                override fun onProviderEnabled(provider: String) {
                }
                override fun onProviderDisabled(provider: String) {
                }
            }
        }catch (exp:Exception){
            println("pxt LocationForegroundService:" + exp.message)
        }
    }

    // 启动位置更新的方法
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        try {
            // The flag is set only when a provider was enabled, so if both were off, the next
            // onStartCommand tries again.
            if (locationStarted) {
                return
            }
            // 尝试使用 GPS 提供者
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Uses a 15 s minimum interval and a 0 m minimum distance. Both providers feed the
                // same listener, and callbacks use the looper of the calling thread, which is the
                // main thread because onStartCommand calls this.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    15000,
                    0f,
                    locationListener
                )
                locationStarted = true
            }
            // 同时尝试使用网络提供者
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    15000,
                    0f,
                    locationListener
                )
                locationStarted = true
            }
        }catch (exp:Exception){
            // Also catches the error thrown when initLocationRequest failed and locationManager
            // was never assigned.
            println("pxt LocationForegroundService:" + exp.message)
        }
    }

    // 停止位置更新的方法
    private fun stopLocationUpdates() {
        try {
            // Cleared first so a later start can register again; the isInitialized checks cover
            // the case where initLocationRequest failed.
            locationStarted = false
            if (::locationManager.isInitialized && ::locationListener.isInitialized) {
                locationManager.removeUpdates(locationListener)
            }
        } catch (exp: Exception) {
            println("pxt LocationForegroundService:" + exp.message)
        }
    }
}
