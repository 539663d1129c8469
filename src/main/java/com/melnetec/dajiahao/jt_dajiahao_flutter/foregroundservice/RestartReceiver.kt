/*
 * Restarts LocationForegroundService through one AlarmManager broadcast aimed at this receiver.
 * setRestartAlarm cancels the pending alarm before setting a new one, so only one stays pending.
 * Each time the alarm fires, onReceive first arms the next alarm 60 s ahead and then starts the
 * service. This chain continues until the service's teardown calls cancelRestartAlarm.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.foregroundservice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        println("pxt LocationForegroundService RestartReceiver onReceive")
        // Any failure of the start is dropped silently, but the 60 s alarm below is re-armed
        // first, so a refused start is tried again.
        context ?: return
        runCatching {
            println("pxt LocationForegroundService RestartReceiver startForegroundService")
            setRestartAlarm(context, 1000 * 60)
            // On Android 8 and later, startForegroundService requires the service to call
            // startForeground soon; its onStartCommand does so on every start.
            startForegroundService(context)
        }
    }

    private fun startForegroundService(context: Context) {
        val intent = Intent(context, LocationForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    companion object {

        /**
         * A fixed request code makes every call build an equal PendingIntent, which lets
         * cancelRestartAlarm remove an alarm set earlier.
         */
        private const val SET_RESTART_SERVICE_ALARM = 300

        fun setRestartAlarm(context: Context, millis: Int) {
            println("pxt LocationForegroundService setRestartAlarm")
            cancelRestartAlarm(context)

            try {
                // The trigger is wall-clock time, to match RTC_WAKEUP. For example, millis 5000
                // fires five seconds from now and wakes the device.
                val triggerAtMillis = System.currentTimeMillis() + millis
                val pendingIntent = getRestartAlarmPendingIntent(context)

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                // An exact, idle-allowed alarm is used only on Android 12 and later when the app
                // may schedule exact alarms. Otherwise, including on all older versions, a plain
                // set is used, which Android may defer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
                }else{
                    alarmManager[AlarmManager.RTC_WAKEUP, triggerAtMillis] = pendingIntent
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun cancelRestartAlarm(context: Context) {
            try {
                val pendingIntent = getRestartAlarmPendingIntent(context)
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Any failure is ignored, so callers cannot tell whether an alarm was removed.
                alarmManager.cancel(pendingIntent)
            } catch (e: Exception) {
            }
        }

        private fun getRestartAlarmPendingIntent(context: Context): PendingIntent {

            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // FLAG_MUTABLE meets Android 12's requirement to state mutability;
                // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val intent = Intent(context, RestartReceiver::class.java)
            // The explicit component plus the package keeps the alarm broadcast aimed at this
            // receiver only.
            intent.setPackage(context.packageName)
            return PendingIntent.getBroadcast(
                context,
                SET_RESTART_SERVICE_ALARM,
                intent,
                flags
            )
        }
    }
}
