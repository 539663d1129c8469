package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.content.Context
import java.net.Inet4Address
import java.net.InetAddress

object DNSUtil {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Resolves hostName with the system resolver, preferring an IPv4 address. Blocks, so it must
     * run off the main thread. Null for a null name or one that does not resolve.
     */
    fun getIp(hostName: String?): String? {
        if (hostName.isNullOrBlank()) return null
        return try {
            val addresses = InetAddress.getAllByName(hostName)
            (addresses.firstOrNull { it is Inet4Address } ?: addresses.first()).hostAddress
        } catch (e: Exception) {
            println("pxt resolveDNS $hostName: ${e.message}")
            null
        }
    }
}
