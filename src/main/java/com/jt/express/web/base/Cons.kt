/*
 * Method names used on the plugin and web view channels.
 */
package com.jt.express.web.base

object Cons {

    object Message {
        const val OPEN_WEB_VIEW = "openWebView"
        const val CALL_H5 = "callH5"
        const val PAGE_FINISH = "FinishPageChannel"
        const val CLEAN_CACHE = "clearCache"
        const val BACK_PRESS = "backPress"
    }
}
