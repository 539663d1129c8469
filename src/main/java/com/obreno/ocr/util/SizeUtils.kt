package com.obreno.ocr.util

import android.content.res.Resources

object SizeUtils {
    /** dp to pixels with the display's density. */
    fun dp2px(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}
