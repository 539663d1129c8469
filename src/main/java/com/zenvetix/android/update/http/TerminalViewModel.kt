/*
 * Wraps each call on the terminal console service for the views: a method gathers its request
 * fields into a sorted map, turns it into a JSON body and runs the call in viewModelScope, so the
 * request is cancelled when the view model is cleared. Most methods go through launchNetObserver,
 * which runs executeHttp and hands the result to parseResult, which calls the listener's onSuccess
 * or onFailed and then onComplete. executeHttp turns a thrown failure into a result with code -1,
 * so listeners see network errors as ordinary failures. The two batch queries skip the callback
 * class and call their lambda only for a successful, non-empty list.
 */
package com.zenvetix.android.update.http

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.zenvetix.android.http.IBaseJtHttpResult
import com.zenvetix.android.update.AbsTerminalHttpCallback
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.AdsBean
import com.zenvetix.android.update.bean.AnnouncementBean
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeDetailBean
import com.zenvetix.android.update.bean.ConsultativeRecordReq
import com.zenvetix.android.update.bean.DocumentDetailBean
import com.zenvetix.android.update.bean.DocumentListBean
import com.zenvetix.android.update.bean.HistoryVersionBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.SplashPageBean
import com.zenvetix.android.update.bean.UpdateOptionReq
import com.zenvetix.android.update.bean.VersionBean

import java.util.SortedMap

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class TerminalViewModel: ViewModel() {
    fun checkUpdate(reqData: ReqVersionBean?, listener: AbsTerminalHttpCallback<VersionBean>){
        // The request map comes from the manager, built from reqData, and is logged first;
        // logCallBack is nullable, so logging is skipped when none is set.
        val req =  TerminalConsoleManager.getInstance().getVersionCheckReqMap(reqData)
        TerminalConsoleManager.getInstance().logCallBack?.invoke("检测更新,本次请求参数,$req")
        launchNetObserver( {
            // The manager's map goes through the same JSON conversion as the maps built locally in
            // the other methods.
            TerminalConsoleManager.getInstance().getTerminalConsoleService().versionCheck(map2RequestBody(req))
        }, {
            parseResult(it,listener)
        })
    }

    fun getNewestVersion(applicationCode : String, listener: AbsTerminalHttpCallback<VersionBean>){
        // sortedMapOf keeps keys in alphabetical order, so Gson writes the JSON fields in that
        // order, not in the order they are listed here.
        val map =
            sortedMapOf<String, Any?>(
                Pair("applicationCode", applicationCode),
            )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().getNewestVersion(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun queryConsultativeByCode(productCode : String?,consultativeCode :String?, listener: AbsTerminalHttpCallback<ConsultativeBean>){
        // Both codes are nullable; with a default Gson, a map entry whose value is null is left
        // out of the JSON, so a null productCode sends only consultativeCode.
        val map =
            sortedMapOf<String, Any?>(
                Pair("productCode", productCode),
                Pair("consultativeCode",consultativeCode),
            )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().queryConsultativeByCode(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun getAdvertisingByCode(advertisingCode : String, applicationCode : String, productCode : String, listener: AbsTerminalHttpCallback<AdsBean>){
        val map =
            sortedMapOf<String, Any?>(
                Pair("advertisingCode", advertisingCode),
                Pair("applicationCode",applicationCode),
                Pair("productCode",productCode),
            )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().getAdvertisingByCode(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    /**
     * The listener is nullable because parseResult checks it before every call, so this record can
     * be saved with no listener at all.
     */
    fun saveConsultativeOperationRecord(productCode : String, list : List<ConsultativeRecordReq>, listener: AbsTerminalHttpCallback<Any>?){
        val map =
            sortedMapOf<String, Any?>(
                Pair("productCode", productCode),
                Pair("list",list),
            )
        // Gson writes the list as a JSON array of the record objects, nested under the "list" key.
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().saveConsultativeOperationRecord(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun versionHistory(applicationCode : String, current: Int, size: Int, updateOption: UpdateOptionReq ?= null, listener: AbsTerminalHttpCallback<TerminalHttpPageResult<HistoryVersionBean>>){
        val map =
            sortedMapOf<String, Any?>(
                Pair("applicationCode", applicationCode),
                Pair("current",current),
                Pair("size",size),
            )
        // The four filter keys are added only when updateOption is given. The map stays sorted, so
        // the body reads applicationCode, current, grayLevelStrategy, grayScopeStrategy, size,
        // updateStrategy, upgradeStatus; any null filter value is dropped by Gson.
        updateOption?.let {
            map["upgradeStatus"] = it.upgradeStatus
            map["updateStrategy"] = it.updateStrategy
            map["grayLevelStrategy"] = it.grayLevelStrategy
            map["grayScopeStrategy"] = it.grayScopeStrategy
        }

        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().versionHistory(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun getAnnouncementInfoByCode(applicationCode : String, productCode : String, listener: AbsTerminalHttpCallback<List<AnnouncementBean>>){
        val map =
            sortedMapOf<String, Any?>(
                Pair("applicationCode", applicationCode),
                Pair("productCode",productCode),
            )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().getAnnouncementInfoByCode(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun getStartPageInfo(applicationCode : String, listener: AbsTerminalHttpCallback<SplashPageBean>){
        val map =
            sortedMapOf<String, Any?>(
                Pair("applicationCode", applicationCode),
            )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().getStartPageInfo(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun saveProblemFeedback(applicationCode : String, productCode : String,problemType: String,
                            respondentsId: String,respondentsTime: String,
                            problemTitle: String, problemDetail: String, listener: AbsTerminalHttpCallback<Boolean>){
        // Because the map is sorted, the JSON order is applicationCode, problemDetail,
        // problemTitle, problemType, productCode, respondentsId, respondentsTime, whatever the
        // parameter order.
        val map =
            sortedMapOf<String, Any?>(
                Pair("applicationCode", applicationCode),
                Pair("problemType",problemType),
                Pair("productCode",productCode),
                Pair("respondentsId",respondentsId),
                Pair("respondentsTime",respondentsTime),
                Pair("problemTitle",problemTitle),
                Pair("problemDetail",problemDetail),
            )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().saveProblemFeedback(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun queryConsultativeByProductCode(productCode: String, listener: AbsTerminalHttpCallback<List<ConsultativeDetailBean>>){
        val map = sortedMapOf<String, Any?>(
            Pair("productCode", productCode)
        )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().queryConsultativeByProductCode(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun queryDocumentList(productCode: String, listener: AbsTerminalHttpCallback<List<DocumentListBean>>){
        val map = sortedMapOf<String, Any?>(
            Pair("productCode", productCode)
        )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().queryDocumentList(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun queryDocumentDetail(productCode: String, documentCode : String, listener: AbsTerminalHttpCallback<DocumentDetailBean>){
        val map = sortedMapOf<String, Any?>(
            Pair("productCode", productCode),
            Pair("documentCode", documentCode),
        )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().queryDocumentDetail(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    fun queryInterveneConfigList(applicationCode: String, interveneVersion: Int, listener: AbsTerminalHttpCallback<InterveneConfigBean>){
        // interveneVersion is an Int, so it is written as a JSON number rather than a string.
        val map = sortedMapOf<String, Any?>(
            Pair("applicationCode", applicationCode),
            Pair("interveneVersion",interveneVersion),
        )
        launchNetObserver({
            TerminalConsoleManager.getInstance().getTerminalConsoleService().queryInterveneConfigList(map2RequestBody(map))
        },{
            parseResult(it,listener)
        })
    }

    /**
     * Unlike the methods above, this passes a plain mutable map straight to the service instead of
     * a JSON body from map2RequestBody. The listener runs only when the call succeeds and returns
     * a non-empty list; a failure, a null list and an empty list all end with no call, so the
     * caller cannot tell them apart.
     */
    fun batchQueryConsultativeInfo(productCode: String,consultativeCodeList: List<String>,listener: (List<ConsultativeBean>) -> Unit) {
        viewModelScope.launch {
            executeHttp { TerminalConsoleManager.getInstance().getTerminalConsoleService().batchQueryConsultativeInfo(mutableMapOf(Pair("productCode" ,productCode ),Pair("consultativeCodeList",consultativeCodeList))) }
                ?.takeIf { it.isSuccess() }
                ?.takeIf { !it.data().isNullOrEmpty() }
                ?.let {
                    // The !! cannot throw here, because the check just above rejected a null list.
                    listener(it.data()!!)
                }
        }
    }

    /**
     * Follows the same pattern as batchQueryConsultativeInfo against a different endpoint: a raw
     * map, and a lambda called only for a successful, non-empty list.
     */
    fun queryConsultativeLatest(productCode: String,consultativeCodeList: List<String>,listener: (List<ConsultativeBean>) -> Unit) {
        viewModelScope.launch {
            executeHttp { TerminalConsoleManager.getInstance().getTerminalConsoleService().queryConsultativeLatest(mutableMapOf(Pair("productCode" ,productCode ),Pair("consultativeCodeList",consultativeCodeList))) }
                ?.takeIf { it.isSuccess() }
                ?.takeIf { !it.data().isNullOrEmpty() }
                ?.let {
                    listener(it.data()!!)
                }
        }
    }

    /**
     * A new Gson instance is made on each call, and the body is sent with the application/json
     * media type.
     */
    internal fun map2RequestBody(map : SortedMap<String,Any?>) : RequestBody {
        return Gson().toJson(map).toRequestBody("application/json".toMediaType())
    }

    // Any failure of the request is turned into an error result instead of being thrown
    internal suspend fun <T> executeHttp(block: suspend () -> IBaseJtHttpResult<T>): IBaseJtHttpResult<T>? {
        // onSuccess and onFailure are inline, so the returns inside them leave executeHttp itself:
        // the block's own result is returned as is, and a thrown exception becomes the error
        // result from handleHttpError.
        runCatching {
            block()
        }.onSuccess {
            return it
        }.onFailure {
            return handleHttpError(it)
        }
        return null
    }

    /**
     * The stack trace is printed, then a result is built that reports failure with code -1. msg()
     * is the exception's message, which can be null, and data() is null.
     */
    private fun <T> handleHttpError(e: Throwable): IBaseJtHttpResult<T> {
        e.printStackTrace()
        return object : IBaseJtHttpResult<T> {
            override fun isSuccess(): Boolean = false
            override fun code(): Int = -1
            override fun msg(): String? = e.message
            override fun data(): T? = null
        }
    }

    /**
     * A null result calls nothing on the listener, not even onComplete. Otherwise exactly one of
     * onSuccess or onFailed runs, then onComplete. onSuccess can receive null when the server
     * reports success with no data.
     */
    private fun <T> parseResult(result: IBaseJtHttpResult<T>?,listener: AbsTerminalHttpCallback<T>?) {
        result?.let {
            if(it.isSuccess()){
                listener?.onSuccess(it.data())
            }else {
                listener?.onFailed(it.code(), it.msg())
            }
            listener?.onComplete()
        }
    }

    /**
     * The flow emits exactly one value, the output of executeHttp, and collect hands it to
     * resultCallback. Both run in viewModelScope, whose dispatcher is the main thread, so listener
     * callbacks arrive on the main thread.
     */
    private fun <T> launchNetObserver(
        requestBlock: suspend () -> IBaseJtHttpResult<T>,
        resultCallback: (IBaseJtHttpResult<T>?) -> Unit
    ) {
        viewModelScope.launch {
            flow {
                emit(executeHttp(requestBlock))
            }.collect {
                resultCallback(it)
            }
        }
    }
}
