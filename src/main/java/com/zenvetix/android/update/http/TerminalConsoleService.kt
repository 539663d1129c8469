/*
 * Declares the console endpoints as suspend functions for Retrofit, grouped by path prefix:
 * version checks and history, consultative queries and records, advertising, announcements, start
 * page, feedback, documents and intervene configuration. Most calls take a prebuilt RequestBody
 * that is sent as given. Two calls take a Map that the configured converter serialises. Every
 * reply is parsed into the TerminalHttpResult envelope, whose data type differs per call. A
 * non-2xx HTTP status makes a suspend call throw Retrofit's HttpException, so the envelope's own
 * code is only seen on 2xx replies.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.update.bean.AdsBean
import com.zenvetix.android.update.bean.AnnouncementBean
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeDetailBean
import com.zenvetix.android.update.bean.DocumentDetailBean
import com.zenvetix.android.update.bean.DocumentListBean
import com.zenvetix.android.update.bean.HistoryVersionBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.SplashPageBean
import com.zenvetix.android.update.bean.VersionBean
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The console API: every call is a POST of a JSON body, relative to the console base URL.
 */
interface TerminalConsoleService {
    @POST("versionManagement/versionCheck")
    suspend fun versionCheck(@Body body: RequestBody): TerminalHttpResult<VersionBean>

    @POST("versionManagement/getNewestVersion")
    suspend fun getNewestVersion(@Body body: RequestBody): TerminalHttpResult<VersionBean>

    /**
     * data is one page of HistoryVersionBean records rather than a plain list.
     */
    @POST("versionManagement/versionHistory")
    suspend fun versionHistory(@Body body: RequestBody): TerminalHttpResult<TerminalHttpPageResult<HistoryVersionBean>>

    @POST("consultativeManagement/queryConsultativeByCode")
    suspend fun queryConsultativeByCode(@Body body: RequestBody): TerminalHttpResult<ConsultativeBean>

    /**
     * data is typed Any, so its shape is whatever the converter makes of the JSON.
     */
    @POST("consultativeManagement/saveConsultativeOperationRecord")
    suspend fun saveConsultativeOperationRecord(@Body body: RequestBody): TerminalHttpResult<Any>

    @POST("consultativeManagement/queryConsultativeByProductCode")
    suspend fun queryConsultativeByProductCode(@Body body: RequestBody): TerminalHttpResult<List<ConsultativeDetailBean>>

    @POST("consultativeManagement/batchQueryConsultativeInfo")
    suspend fun batchQueryConsultativeInfo(@Body body: Map<String, @JvmSuppressWildcards Any>): TerminalHttpResult<List<ConsultativeBean>>

    @POST("consultativeManagement/queryConsultativeLatest")
    suspend fun queryConsultativeLatest(@Body body: Map<String, @JvmSuppressWildcards Any>): TerminalHttpResult<List<ConsultativeBean>>

    @POST("advertisingManagement/getAdvertisingByCode")
    suspend fun getAdvertisingByCode(@Body body: RequestBody): TerminalHttpResult<AdsBean>

    @POST("announcementManagement/getAnnouncementInfoByCode")
    suspend fun getAnnouncementInfoByCode(@Body body: RequestBody): TerminalHttpResult<List<AnnouncementBean>>

    @POST("startPageManagement/getStartPageInfo")
    suspend fun getStartPageInfo(@Body body: RequestBody): TerminalHttpResult<SplashPageBean>

    @POST("problemFeedback/saveProblemFeedback")
    suspend fun saveProblemFeedback(@Body body: RequestBody): TerminalHttpResult<Boolean>

    @POST("documentManagement/queryDocumentList")
    suspend fun queryDocumentList(@Body body: RequestBody): TerminalHttpResult<List<DocumentListBean>>

    @POST("documentManagement/queryDocumentDetail")
    suspend fun queryDocumentDetail(@Body body: RequestBody): TerminalHttpResult<DocumentDetailBean>

    @POST("interveneManagement/queryInterveneConfigList")
    suspend fun queryInterveneConfigList(@Body body: RequestBody): TerminalHttpResult<InterveneConfigBean>
}
