package com.zenvetix.android.update.bean

import com.zenvetix.android.update.enum_.PlanBEnum

/**
 * The console client's settings: the app's key and code, its version, the product, this device,
 * the signing secret, and how the update dialog downloads (apkFilePath is the APK file-name prefix).
 */
data class TerminalOptionsBean(
    var appKey: String = "",
    var appCode: String = "",
    var version: String? = null,
    var productCode: String = "",
    var deviceNumber: String? = null,
    var appSecret: String = "",
    var apkFilePath: String = "update",
    var fileProviderPath: String? = null,
    var downFailOpenBrowser: PlanBEnum = PlanBEnum.NONE,
    var customMarketPackage: String? = null
) {
    /** Copies this bean's values into target. */
    fun assignment(target: TerminalOptionsBean) {
        target.appKey = appKey
        target.appCode = appCode
        target.version = version
        target.productCode = productCode
        target.deviceNumber = deviceNumber
        target.appSecret = appSecret
        target.apkFilePath = apkFilePath
        target.fileProviderPath = fileProviderPath
        target.downFailOpenBrowser = downFailOpenBrowser
        target.customMarketPackage = customMarketPackage
    }
}
