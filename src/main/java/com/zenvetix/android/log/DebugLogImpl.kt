package com.zenvetix.android.log

import android.util.Log
import com.tencent.mars.xlog.Log.LogImp

/**
 * The logger before (or without) xlog: every line goes to logcat, none to a file.
 */
class DebugLogImpl : LogImp {
    private var console = true

    override fun openLogInstance(level: Int, mode: Int, cacheDir: String?, logDir: String?, nameprefix: String?, cacheDays: Int): Long = 0

    override fun log(logInstancePtr: Long, level: Int, tag: String?, log: String?) {
        if (console) Log.println(level + Log.VERBOSE, tag, log ?: "")
    }

    override fun appenderFlush(logInstancePtr: Long, isSync: Boolean) {}

    override fun releaseLogInstance(logInstancePtr: Long) {}

    override fun setConsoleLogOpen(logInstancePtr: Long, isOpen: Boolean) {
        console = isOpen
    }
}
