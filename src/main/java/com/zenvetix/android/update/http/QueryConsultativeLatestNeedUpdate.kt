/*
 * Acts as a reusable predicate over a latest-consultative result: it returns true exactly when the
 * result reports success, whatever data it carries.
 */
package com.zenvetix.android.update.http

import com.zenvetix.android.http.IBaseJtHttpResult
import com.zenvetix.android.update.bean.ConsultativeBean

internal object QueryConsultativeLatestNeedUpdate :
    Function1<IBaseJtHttpResult<ConsultativeBean>, Boolean> {
    override fun invoke(result: IBaseJtHttpResult<ConsultativeBean>): Boolean {
        return result.isSuccess()
    }
}
