/*
 * Holds a test URL and flag parsed from WebAppInfo's testConfig JSON.
 */
package com.zenvetix.android.sandbox.db

data class TestConfig(
    val url: String?, val enable: Boolean? = false
)
