@file:JvmName("LogPlanKt")

package com.melnetec.dajiahao.jt_dajiahao_flutter

/**
 * The body is empty, so messages are discarded. Java callers reach it as LogPlanKt.printDebug.
 */
fun printDebug(msg: Any?) {
}
