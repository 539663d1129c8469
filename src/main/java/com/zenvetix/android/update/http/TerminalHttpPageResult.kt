package com.zenvetix.android.update.http

/**
 * One page of a paged console reply: records of page current (from 1) of size, out of total.
 */
data class TerminalHttpPageResult<T>(
    var records: List<T>? = null,
    var total: Long? = null,
    var current: Int? = null,
    var size: Int? = null
)
