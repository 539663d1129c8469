/*
 * Room access to stored WebAppInfo rows, looked up by their appId primary key.
 */
package com.zenvetix.android.sandbox.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WebAppDao {

    /**
     * With REPLACE, saving an app whose appId already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(element: WebAppInfo)

    @Delete
    fun delete(element: WebAppInfo)

    /**
     * 根据key，获取对应的信息
     */
    @Query("SELECT * FROM WebAppInfo WHERE appId = :appId")
    fun queryByKey(appId: String): WebAppInfo?

    /**
     * 获取全部离线缓存信息
     */
    @Query("SELECT * FROM WebAppInfo")
    fun queryAll(): MutableList<WebAppInfo>?
}
