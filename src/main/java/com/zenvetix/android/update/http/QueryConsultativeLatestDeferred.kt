/*
 * Holds one product and consultative code pair for a latest-record lookup. query builds a sorted
 * two-key map from them, lets the model turn it into a body, and returns whatever result
 * executeHttp produces.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.ConsultativeBean

internal class QueryConsultativeLatestDeferred(
    val productCode: String, val consultativeCode: String, val model: TerminalViewModel
) {

    suspend fun query(): IBaseJtHttpResult<ConsultativeBean> {
        val map = sortedMapOf("productCode" to productCode, "consultativeCode" to consultativeCode)
        val body = model.map2RequestBody(map)
        return model.executeHttp {
            TerminalConsoleManager.getInstance().terminalConsoleService.queryConsultativeLatest(
                body
            )
        }
    }

}
