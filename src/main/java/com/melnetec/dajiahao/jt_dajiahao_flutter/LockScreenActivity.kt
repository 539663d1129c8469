/*
 * Shows a screen that appears over the keyguard and turns the display on. The companion flag
 * running is set true on create and false on destroy, and other code can clear it. A timer checks
 * the flag every 10 seconds and finishes the activity once the flag is false.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import java.util.Timer
import java.util.TimerTask

class LockScreenActivity:FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the timer is scheduled, so the first check sees true unless other code has
        // cleared it.
        running = true

        // API 27 and later use the activity methods; older versions use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        println("dev LockScreenActivity onCreate")
        setContentView(R.layout.layout_lock_screen)
        val t = Timer()
        // 每 10 秒检查一次，不再运行时关闭页面
        t.schedule(object : TimerTask() {
            override fun run() {
                println("dev LockScreenActivity running")
                if (!running) {
                    finish()
                }
            }
        }, 10 * 1000L, 10 * 1000L)
        timer = t
    }

    override fun onDestroy() {
        println("dev LockScreenActivity onDestroy")
        super.onDestroy()
        // Cancelling stops further checks; clearing running afterwards makes the flag false even
        // if no check ever ran.
        timer?.cancel()
        running = false
    }

    companion object {
        var running = false
    }

    var timer: Timer? = null
}
