package com.zenvetix.android.update.bean

/**
 * Filters of the version history query; a null field is left out.
 */
data class UpdateOptionReq(
    var upgradeStatus: String? = null,
    var updateStrategy: String? = null,
    var grayLevelStrategy: String? = null,
    var grayScopeStrategy: String? = null
)
