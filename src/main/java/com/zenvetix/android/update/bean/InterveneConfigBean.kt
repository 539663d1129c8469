package com.zenvetix.android.update.bean

/**
 * The intervene (remote switch) config of an application: each item is a switch by its code.
 */
data class InterveneConfigBean(
    var interveneVersion: Int? = null,
    var list: List<Item>? = null
) {
    data class Item(
        var interveneCode: String? = null,
        var interveneName: String? = null,
        /** "1" on, anything else off. */
        var status: String? = null
    ) {
        fun enable(): Boolean = status == "1"
    }
}
