/*
 * Builds the on-disk locations for offline web assets. It uses one root folder under the app's
 * internal files directory, created on demand, with new, cur and temp subfolders for each app id.
 * Each path getter goes through getOfflineFile, so the root exists before a subpath is formed. The
 * subfolders themselves are only named here, not created.
 */
package com.zenvetix.android.sandbox.offline

import android.content.Context
import java.io.File

object OfflineHelper {

    const val OFFLINE_APP_ID = "offlineAppId"
    const val OFFLINE_WEB_FOLDER_NAME = "JtOfflineWebAssets"
    const val OFFLINE_INDEX_HTML = "index.html"

    const val OFFLINE_PATH_NEW = "new"
    const val OFFLINE_PATH_CUR = "cur"
    const val OFFLINE_PATH_TEMP = "temp"

    fun getOfflineFile(context: Context): File {

        var offlineFile = File(context.filesDir, OFFLINE_WEB_FOLDER_NAME)
        if (!offlineFile.exists()) {
            offlineFile.mkdir()
        }
        return offlineFile
    }

    fun getNewFile(context: Context, appId: String): File {
        // For appId "a1" this yields filesDir/JtOfflineWebAssets/a1/new, with appId joined as
        // given.
        return File(getOfflineFile(context).absolutePath + File.separator + appId + File.separator + OFFLINE_PATH_NEW)
    }

    fun getCurFile(context: Context, appId: String): File {
        return File(getOfflineFile(context).absolutePath + File.separator + appId + File.separator + OFFLINE_PATH_CUR)
    }

    fun getTempFile(context: Context, appId: String): File {
        return File(getOfflineFile(context).absolutePath + File.separator + appId + File.separator + OFFLINE_PATH_TEMP)
    }

}
