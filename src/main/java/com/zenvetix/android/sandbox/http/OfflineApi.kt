/*
 * Retrofit service that posts a caller-built body to list a product's application versions. Being
 * a suspend function, it must be called from a coroutine.
 */
package com.zenvetix.android.sandbox.http

import com.zenvetix.android.update.http.TerminalHttpResult
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface OfflineApi {
    @POST("applicationManagement/listApplicationVersionByProduct")
    suspend fun queryAppList(@Body body: RequestBody): TerminalHttpResult<AppInfoListResult>
}
