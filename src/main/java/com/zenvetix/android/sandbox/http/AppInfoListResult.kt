/*
 * Pairs a product code with that product's application version entries.
 */
package com.zenvetix.android.sandbox.http

data class AppInfoListResult(
    val productCode: String?,
    val applications: List<AppInfo>?
)
