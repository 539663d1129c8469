package com.zenvetix.android.http.timeout

/**
 * Timeouts (ms) for one Retrofit method, applied by TimeoutInterceptor when isEnable.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class TIMEOUT(
    val isEnable: Boolean = true,
    val connectTimeout: Int = 15_000,
    val readTimeout: Int = 15_000,
    val writeTimeout: Int = 15_000
)
