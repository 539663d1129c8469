/*
 * Schedules and runs position reports through WorkManager: startWorker and startOneTimeTask
 * enqueue unique work so repeated calls do not pile up, and stopWoker cancels both names. Each run
 * calls doLocation, which takes one AMap fix through takeFix, asks the API for an address, adds
 * the point to the points cached by LocalUtil and uploads them all under the stored username. The
 * cache is cleared after a confirmed upload and rewritten otherwise; @Synchronized keeps two runs
 * from reading and writing it at the same time.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.worker

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.google.gson.Gson
import com.melnetec.dajiahao.jt_dajiahao_flutter.App
import com.melnetec.dajiahao.jt_dajiahao_flutter.LogPlan
import com.melnetec.dajiahao.jt_dajiahao_flutter.retrofit.RetrofitFormNetwork
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.LocalUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reports the driver's position: one fix, reverse-geocoded and uploaded with the points that
 * earlier uploads failed to send. Runs every 15 minutes as periodic work, once as one-time work
 * when tracking starts, and from the location service's timer.
 */
class Minute15Worker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Success is returned even when the fix or upload fails, so WorkManager never retries; unsent
     * points wait in the cache for the next run instead.
     */
    override fun doWork(): Result {
        doLocation()
        return Result.success()
    }

    companion object {
        val gson = Gson()

        private const val PERIODIC_WORK = "Minute15Worker"
        private const val ONE_TIME_WORK = "Minute15WorkerOnce"

        fun startWorker() {
            // KEEP leaves an already scheduled periodic request and its timing untouched, so
            // calling this again does not restart the 15-minute cycle.
            val request = PeriodicWorkRequest.Builder(Minute15Worker::class.java, 15, TimeUnit.MINUTES).build()
            workManager().enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun stopWoker() {
            workManager().cancelUniqueWork(PERIODIC_WORK)
            workManager().cancelUniqueWork(ONE_TIME_WORK)
        }

        fun startOneTimeTask() {
            val request = OneTimeWorkRequest.Builder(Minute15Worker::class.java).build()
            // REPLACE cancels a pending or running one-time request of the same name before
            // queuing this one.
            workManager().enqueueUniqueWork(ONE_TIME_WORK, ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Blocks (up to 20 s for the fix), so it runs off the main thread. A failed upload keeps
         * all points in LocalUtil's location queue for the next call.
         */
        @Synchronized
        fun doLocation() {
            // A null fix means no callback arrived within the 20-second wait.
            val fix = takeFix(App.instance)
            if (fix == null || fix.errorCode != 0) {
                LogPlan.track("轨迹上报", "定位失败:${fix?.errorCode},${fix?.errorInfo}")
                return
            }
            val api = RetrofitFormNetwork.getApiManager()
            // Any geocoding failure, or an address that is not a String, gives an empty address;
            // the point is still uploaded.
            val address = runCatching {
                api.getAddress("${fix.longitude},${fix.latitude}").execute().body()?.regeocode?.formatted_address as? String
            }.getOrNull() ?: ""
            // The new fix goes after the cached points, so a failed upload carries it forward
            // together with them.
            val points = LocalUtil.readLocationData() + mapOf(
                "longitude" to fix.longitude,
                "latitude" to fix.latitude,
                "address" to address,
                "locationTime" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(fix.time))
            )
            // The upload counts as sent only on an HTTP success whose body data is exactly true;
            // an exception counts as not sent.
            val sent = runCatching {
                val response = api.uploadLocation(mapOf("staffNo" to LocalUtil.readUsername(), "locations" to points)).execute()
                response.isSuccessful && response.body()?.data == true
            }.getOrDefault(false)
            // Null clears the cache after a success; otherwise the whole list, new point included,
            // is stored as JSON for the next call.
            LocalUtil.saveLocationData(if (sent) null else gson.toJson(points))
            LogPlan.track("轨迹上报", if (sent) "上报成功:${points.size}" else "上报失败,缓存:${points.size}")
        }

        private fun takeFix(context: Context): AMapLocation? {
            val done = CountDownLatch(1)
            var fix: AMapLocation? = null
            // The privacy notice is marked as shown and agreed before the client is built.
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
            val client = AMapLocationClient(context)
            client.setLocationListener {
                fix = it
                done.countDown()
            }
            // Only one fix is asked for, without an SDK address, since the address comes from the
            // separate geocoding call.
            client.setLocationOption(AMapLocationClientOption().setOnceLocation(true).setNeedAddress(false))
            client.startLocation()
            // The result of await is ignored: on timeout fix simply stays null.
            done.await(20, TimeUnit.SECONDS)
            // The client is destroyed whether or not a fix arrived.
            client.onDestroy()
            return fix
        }

        /**
         * WorkManager set up on first use: this build has no manifest merger to add WorkManager's
         * own start-up provider.
         */
        private fun workManager(): WorkManager {
            return try {
                WorkManager.getInstance(App.instance)
            } catch (e: IllegalStateException) {
                WorkManager.initialize(App.instance, Configuration.Builder().build())
                WorkManager.getInstance(App.instance)
            }
        }
    }
}
