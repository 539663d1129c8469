package com.zenvetix.android.update.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.zenvetix.android.update.bean.ConsultativeBean

/**
 * Until init is called, updateSp stays null, so every save does nothing, every check returns false
 * and getLatestConsultative returns null.
 */
object SpUtils {
    private var updateSp: SharedPreferences? = null

    fun init(context: Context) {
        updateSp = context.getSharedPreferences("update_sp", Context.MODE_PRIVATE)
    }

    fun saveSkipVersion(key: String) {
        updateSp?.edit()?.putBoolean(key, true)?.apply()
    }

    fun getSkipVersion(key: String): Boolean {
        return updateSp?.getBoolean(key, false) ?: false
    }

    fun saveSkipDay(version: String, day: String) {
        // The key is the version plus "_day", e.g. "2.1.0" gives "2.1.0_day"; getSkipDay must
        // build the same key.
        updateSp?.edit()?.putString("$version" + "_day", day)?.apply()
    }

    fun getSkipDay(version: String, nowDay: String): Boolean {
        val dayKey = "$version" + "_day"
        val skipDay = updateSp?.getString(dayKey, "")
        // This is an exact string match, so the saved day and nowDay must use the same format.
        return skipDay == nowDay
    }

    /**
     * Save the skip time for the last announcement
     */
    fun saveSkipConsultativeUpdate(day: String) {
        updateSp?.edit()?.putString("consultative_time", day)?.apply()
    }

    /**
     * Whether the last posted announcement was skipped on the given day
     */
    fun getSkipConsultativeUpdate(day: String): Boolean {
        updateSp?.let {
            val localDay = it.getString("consultative_time", "")
            // A blank stored value never counts as skipped, even when day is blank too.
            if(localDay.isNullOrBlank()) return false
            return localDay == day
        }
        return false
    }

    /**
     * Save the most recent public announcement
     */
    fun saveLatestConsultative(consultativeJson: String?) {
        updateSp?.edit()?.putString("consultative_latest", consultativeJson)?.apply()
    }

    /**
     * Get the last posted announcement
     */
    fun getLatestConsultative(): List<ConsultativeBean>? {
        val data = updateSp?.getString("consultative_latest", "")
        return getDataList(data, ConsultativeBean::class.java)
    }

    private fun <T> getDataList(message: String?, cls: Class<T>): List<T>? {
        // Null, empty or blank input gives null, not an empty list.
        if (message.isNullOrBlank()) return null
        var list: ArrayList<T>? = null
        try {
            list = ArrayList()
            val array: JsonArray = JsonParser().parse(message).asJsonArray
            val gson = Gson()
            for (elem in array) {
                list.add(gson.fromJson(elem, cls))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
        return list
    }

}
