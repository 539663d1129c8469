package com.zenvetix.android.update.bean

/**
 * An advertising slot and its carousel items.
 */
data class AdsBean(
    var advertisingCode: String? = null,
    var advertisingName: String? = null,
    var figureList: List<AdvertisingFigure>? = null
)
