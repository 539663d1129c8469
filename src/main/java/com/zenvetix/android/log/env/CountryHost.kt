package com.zenvetix.android.log.env

/**
 * The log server of each country: [proHost] for env 2 (production), [testHost] otherwise.
 */
enum class CountryHost(val proHost: String, val testHost: String) {
    CN("https://applog.example.cn/", "https://applog-test.example.cn/");

    fun host(env: Int): String = if (env == 2) proHost else testHost
}
