/*
 * Wraps one LogImp instance. The constructor opens it once and keeps the handle, and every later
 * call (write, console switch, flush, release) passes that handle back to the same LogImp. Lines
 * below the configured level are dropped here, before they reach the LogImp, and appenderClose
 * releases the handle.
 */
package com.zenvetix.android.log

import android.util.Log
import com.tencent.mars.xlog.Log.LogImp

/**
 * One logger: opens a log instance of [logImp] in [logdir] with [nameprefix] and writes each line
 * at or above [level], prefixed with the caller's extra.
 */
class LogInstance(
    private val logImp: LogImp,
    private val level: Int,
    mode: Int,
    cachedir: String = "",
    logdir: String,
    nameprefix: String,
    cacheDays: Int,
    pubkey: String = ""
) {
    /**
     * Opened once per LogInstance. With DebugLogImpl the handle is 0, which its other methods
     * ignore.
     */
    private val ptr: Long = logImp.openLogInstance(level, mode, cachedir, logdir, nameprefix, cacheDays)

    fun setConsoleLogOpen(isOpen: Boolean) = logImp.setConsoleLogOpen(ptr, isOpen)

    fun v(extra: String, tag: String, msg: String?) = write(LEVEL_VERBOSE, extra, tag, msg)

    fun d(extra: String, tag: String, msg: String?) = write(LEVEL_DEBUG, extra, tag, msg)

    fun i(extra: String, tag: String, msg: String?) = write(LEVEL_INFO, extra, tag, msg)

    fun w(extra: String, tag: String, msg: String?) = write(LEVEL_WARNING, extra, tag, msg)

    fun e(extra: String, tag: String, msg: String?) = write(LEVEL_ERROR, extra, tag, msg)

    /**
     * The stack text of tr is joined to msg by two spaces and logged at error level. A null msg
     * becomes empty text.
     */
    fun printErrStackTrace(extra: String, tag: String, tr: Throwable?, msg: String?) =
        write(LEVEL_ERROR, extra, tag, (msg ?: "") + "  " + Log.getStackTraceString(tr))

    fun appenderFlush() = logImp.appenderFlush(ptr, false)

    fun appenderFlushSync() = logImp.appenderFlush(ptr, true)

    fun appenderClose() = logImp.releaseLogInstance(ptr)

    /**
     * Levels are compared by the numeric order of the LEVEL_ constants. With level LEVEL_INFO (2),
     * v (0) and d (1) are dropped, while i, w and e pass.
     */
    private fun write(lv: Int, extra: String, tag: String, msg: String?) {
        if (lv < level) return
        // An empty extra writes msg alone. Otherwise, extra "u1" and msg "hi" give "[u1] hi". A
        // null msg is written as empty text.
        logImp.log(ptr, lv, tag, if (extra.isEmpty()) msg ?: "" else "[$extra] ${msg ?: ""}")
    }

    companion object {
        const val LEVEL_VERBOSE = 0
        const val LEVEL_DEBUG = 1
        const val LEVEL_INFO = 2
        const val LEVEL_WARNING = 3
        const val LEVEL_ERROR = 4
    }
}
