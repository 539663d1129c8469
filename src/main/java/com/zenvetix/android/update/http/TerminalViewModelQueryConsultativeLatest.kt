/*
 * Fetches one consultative record per code concurrently via the model, awaits them all, and passes
 * the listener only records with data, a non-null id and a non-blank presentationUrl.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult
import com.zenvetix.android.update.bean.ConsultativeBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.queryConsultativeLatest(
    consultativeCodeList: List<String>,
    listener: ((List<ConsultativeBean>) -> Unit),
    productCode: String,
    model: TerminalViewModel
) {
    val deferredResults: List<Deferred<IBaseJtHttpResult<ConsultativeBean>?>> =
        consultativeCodeList.map { code -> async { model.fetchConsultative(productCode, code) } }
    // If any fetch throws, awaitAll rethrows and the listener is skipped; an empty code list gives
    // it an empty list.
    val results = deferredResults.awaitAll()
    val value = results
        .asSequence()
        .filterNotNull()
        .filter { it.data() != null }
        .mapNotNull { it.data() }
        .filter { it.id != null && !it.presentationUrl.isNullOrBlank() }
        .toMutableList()
    listener.invoke(value)
}
