package com.zenvetix.android.update

/**
 * Result of one console request, called on the main thread: onSuccess or onFailed, then onComplete.
 */
abstract class AbsTerminalHttpCallback<in T> {
    abstract fun onSuccess(data: T?)

    open fun onFailed(errorCode: Int?, errorMsg: String?) {}

    open fun onComplete() {}
}
