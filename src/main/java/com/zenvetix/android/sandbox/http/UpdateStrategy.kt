/*
 * Code, id and name of the update strategy an AppInfo entry carries.
 */
package com.zenvetix.android.sandbox.http

data class UpdateStrategy(
    val code: String,
    val id: String,
    val name: String
)
