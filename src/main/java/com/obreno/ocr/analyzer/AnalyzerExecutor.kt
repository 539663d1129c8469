/*
 * Runs analysis on a single-thread pool whose one max-priority thread is named AnalyzerExecutor,
 * sending uncaught task errors to the optional callback's onLog. Each getInstance call builds a
 * new executor and pool, so callers wanting one shared thread must keep the returned instance.
 */
package com.obreno.ocr.analyzer

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class AnalyzerExecutor(private val callBack: ScanErrorCallBack? = null) : Executor {
    private val mService: ExecutorService
    override fun execute(command: Runnable) {
        try {
            // A rejection after shutdown is only printed, so that command never runs.
            mService.execute(command) //忽略线程池shutdown抛出异常
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private object InstanceHolder {
        fun getInstance(callBack: ScanErrorCallBack? = null): AnalyzerExecutor =
            AnalyzerExecutor(callBack)
    }

    companion object {
        fun getInstance(callBack: ScanErrorCallBack? = null): AnalyzerExecutor {
            return InstanceHolder.getInstance(callBack)
        }
    }

    init {
        mService =
            Executors.newSingleThreadExecutor(
                ThreadFactory { r ->
                    val THREAD_NAME = "AnalyzerExecutor"
                    Thread(
                        r,
                    ).apply {
                        priority = Thread.MAX_PRIORITY
                        name = THREAD_NAME
                        // Only exceptions escaping a task reach here; with a null callback they
                        // are dropped silently.
                        uncaughtExceptionHandler =
                            Thread.UncaughtExceptionHandler { _, e -> callBack?.onLog(e, "$THREAD_NAME ") }
                    }
                })
    }
}
