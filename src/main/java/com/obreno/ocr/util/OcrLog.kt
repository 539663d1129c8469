/*
 * Wraps the Orhanobut Logger behind static-style calls for debug, info, error, verbose, warning,
 * JSON, XML and wtf messages. init installs the single Android adapter whose tag and on/off switch
 * later calls share. The tag overloads only set a one-shot tag through Logger.t for that one
 * message.
 */
package com.obreno.ocr.util

import android.text.TextUtils
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy

/**
 * 日志
 */
object OcrLog {
    /**
     * The TAG name for log
     */
    private const val TAG = "http-->"

    @JvmOverloads
    fun init(openDebug: Boolean, tag: String? = "") {
        var logTag = tag
        // An empty or null tag falls back to TAG.
        if (TextUtils.isEmpty(logTag)) {
            logTag = TAG
        }
        // Clearing first means calling init again replaces the adapter instead of printing each
        // message twice.
        Logger.clearLogAdapters()
        val formatStrategy = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(false)
            .methodCount(0)
            .tag(logTag!!)
            .build()
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            override fun isLoggable(
                priority: Int,
                tag: String?
            ): Boolean {
                // Every priority is gated by the same flag, so openDebug false silences errors as
                // well as debug output.
                return openDebug
            }
        })
    }

    /**
     * 调试开发时的日志
     */
    fun d(message: String?) {
        Logger.d(message)
    }

    fun d(
        message: String?,
        vararg args: Any?
    ) {
        // The !! makes a null message throw NullPointerException here, in the other vararg d
        // overload and in every e, v, w and wtf method.
        Logger.d(message!!, *args)
    }

    fun d(tag: String?, message: String?) {
        Logger.t(tag).d(message)
    }

    fun d(
        tag: String?,
        message: String?,
        vararg args: Any?
    ) {
        Logger.t(tag).d(message!!, *args)
    }

    /**
     * 信息日志
     */
    fun i(message: String?) {
        // Info messages go out at debug priority through Logger.d.
        Logger.d(message)
    }

    fun i(tag: String?, message: String?) {
        Logger.t(tag).d(message)
    }

    /**
     * 错误日志
     */
    fun e(message: String?) {
        Logger.e(message!!)
    }

    fun e(
        message: String?,
        vararg args: Any?
    ) {
        Logger.e(message!!, *args)
    }

    fun e(tag: String?, message: String?) {
        Logger.t(tag).e(message!!)
    }

    fun e(
        tag: String?,
        message: String?,
        vararg args: Any?
    ) {
        Logger.t(tag).e(message!!, *args)
    }

    /**
     * 详细日志
     */
    fun v(message: String?) {
        Logger.v(message!!)
    }

    fun v(tag: String?, message: String?) {
        Logger.t(tag).v(message!!)
    }

    /**
     * 警告日志
     */
    fun w(message: String?) {
        Logger.w(message!!)
    }

    fun w(tag: String?, message: String?) {
        Logger.t(tag).w(message!!)
    }

    /**
     * JSON格式的日志
     */
    fun json(json: String?) {
        Logger.json(json)
    }

    fun json(tag: String?, json: String?) {
        Logger.t(tag).json(json)
    }

    /**
     * XML格式的日志
     */
    fun xml(xml: String?) {
        Logger.xml(xml)
    }

    /**
     * wtf 级别日志
     */
    fun wtf(wtf: String?) {
        Logger.wtf(wtf!!)
    }
}
