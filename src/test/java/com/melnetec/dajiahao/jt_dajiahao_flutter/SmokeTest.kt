package com.melnetec.dajiahao.jt_dajiahao_flutter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest : AppHarness() {
    @Test
    fun smoke() {
        assertEquals("", call("getDeviceId"))
        println("SMOKE init: " + call("init", millis = 3000).let { if (it === NO_REPLY) "no reply" else it })
        println("SMOKE id " + call("getDeviceId"))
        println("SMOKE env " + call("getCurrentEnv"))
        println("SMOKE received " + backEnd.received().map { it.method + " " + it.path })
    }
}
