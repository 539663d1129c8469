/*
 * Fetches many consultative records at once and gives the listener only the usable ones. Each code
 * gets its own async request in the caller's scope, and each request is sent through
 * model.executeHttp. awaitAll then waits for every request and returns the results in the same
 * order as the input codes.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.ConsultativeBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 按编号批量查询多个咨讯的信息并过滤出有效数据
 * 
 * 该函数应该在协程作用域内被调用
 *
 * @param consultativeCodeList 咨讯编号列表
 * @param listener 结果回调
 */
internal suspend fun CoroutineScope.batchQueryConsultativeInfo(
    consultativeCodeList: List<String>,
    listener: (List<ConsultativeBean>) -> Unit,
    productCode: String,
    model: TerminalViewModel
) {

    // 并发发起所有请求
    val deferredResults =
        consultativeCodeList.map { consultativeCode ->
            async {
                // sortedMapOf keeps productCode and consultativeCode in alphabetical key order
                // before map2RequestBody turns the map into a request body.
                val map = sortedMapOf<String, Any?>("productCode" to productCode, "consultativeCode" to consultativeCode)
                val body = model.map2RequestBody(map)
                model.executeHttp {
                    TerminalConsoleManager.getInstance().terminalConsoleService.queryConsultativeByCode(
                        body
                    )
                }
            }
        }
    
    // 并发等待所有请求完成
    val results = deferredResults.awaitAll()

    // Drops null results, failed results, beans without an id and beans whose presentationUrl is
    // blank. An empty code list gives an empty list.
    val list =
        results.asSequence()
            .filterNotNull()
            .filter { it.isSuccess() }
            .mapNotNull { it.data() }.filter { it.id != null && !it.presentationUrl.isNullOrBlank() }
            .toMutableList()

    // Runs only once every request has completed, and on the calling coroutine.
    listener(list)
}
