/*
 * Room database of WebAppInfo rows, shared as one instance whose DAO serves all reads and writes.
 */
package com.zenvetix.android.sandbox.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zenvetix.android.sandbox.JtWebSandboxClient

@Database(entities = [WebAppInfo::class], version = 1)
abstract class WebAppDb : RoomDatabase() {

    abstract val webAppDao: WebAppDao

    companion object {
        const val DB_NAME = "JT_WEB_OFFLINE_INFO_DATA.db"
        fun getInstance(): WebAppDb = InstanceHolder.sSingle
    }

    private object InstanceHolder {
        /**
         * Built on the first getInstance call, so the client's context must exist by then; version
         * changes wipe stored data instead of migrating it.
         */
        val sSingle: WebAppDb =
            Room.databaseBuilder(
                JtWebSandboxClient.getInstance().context,
                WebAppDb::class.java, DB_NAME
            )
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
    }
}
