package com.zenvetix.android.log

import android.app.Application
import android.content.Context
import com.tencent.mars.xlog.Xlog
import java.io.File

/**
 * The track (event) log: events go to their own files, filesDir/jtAppTrack/<namePrefix>_track_<yyyyMMdd>.xlog,
 * with JTLog's extra, and are uploaded like JTLog's files. Until init, events go to logcat.
 */
object JTrack {

    private const val DIRECTORY_NAME = "jtAppTrack"

    private var instance: LogInstance = LogInstance(
        logImp = DebugLogImpl(),
        level = 0,
        mode = 0,
        logdir = "",
        nameprefix = "",
        cacheDays = 7
    )

    @JvmStatic
    fun init(application: Application, config: LogConfig) {
        val logPath = application.filesDir.absolutePath + File.separator + DIRECTORY_NAME
        val namePrefix = config.namePrefix + "_track"
        instance = LogInstance(Xlog(), config.level, 0, "", logPath, namePrefix, config.cacheDays)
        instance.setConsoleLogOpen(config.consoleLogOpen)
        JTLog.deleteFiles(File(logPath), config.cacheDays, namePrefix)
    }

    @JvmStatic
    fun onEvent(tag: String, msg: String) {
        instance.i(JTLog.getExtra(), tag, msg)
    }

    /**
     * Uploads the track files as JTLog.upload picks them (by date, or all but today's).
     */
    @JvmStatic
    fun upload(context: Context, date: String?, isShowTips: Boolean, isFilterToady: Boolean) {
        instance.appenderFlushSync()
        JTLog.upload(context, date, isShowTips, isFilterToady, false, DIRECTORY_NAME)
    }
}
