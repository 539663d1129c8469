/*
 * Adapts a plain callback into a flow collector, passing each emitted HTTP result to
 * resultCallback on the collecting coroutine.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult
import kotlinx.coroutines.flow.FlowCollector

internal class LaunchNetObserverCollector<T>(
    val resultCallback: (IBaseJtHttpResult<T>) -> Unit
) : FlowCollector<IBaseJtHttpResult<T>> {

    override suspend fun emit(value: IBaseJtHttpResult<T>) {
        resultCallback.invoke(value)
    }

}
