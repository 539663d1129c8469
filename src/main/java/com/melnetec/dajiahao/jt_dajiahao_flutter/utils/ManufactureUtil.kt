/*
 * Reads Build.MANUFACTURER once, when the object is first used, and lower-cases it; each flag
 * compares it with one fixed brand name, so case is ignored but the name must match exactly.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.os.Build
import java.util.Locale

object ManufactureUtil {
    /**
     * Locale.ROOT keeps the result the same whatever the device locale is.
     */
    private val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

    val isMiui: Boolean get() = this.manufacturer == "xiaomi"

    val isHuawei: Boolean get() = this.manufacturer == "huawei"

    val isOppo: Boolean get() = this.manufacturer == "oppo"

    val isViVo: Boolean get() = this.manufacturer == "vivo"

    val isOnePlus: Boolean get() = this.manufacturer == "oneplus"

    val isHonor: Boolean get() = this.manufacturer == "honor"

    val isSamsung: Boolean get() = this.manufacturer == "samsung"

    val isMeiZu: Boolean get() = this.manufacturer == "meizu"
}
