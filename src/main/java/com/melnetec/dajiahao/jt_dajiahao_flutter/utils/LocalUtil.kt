/*
 * Keeps app settings in one private SharedPreferences file named "language", and init must run
 * before any other call because every member reads the lateinit sp. A saved language tag drives
 * localisation: switchAppLanguage stores a tag taken from the locale_list array, changeAppLanguage
 * pushes the matching Locale into the process defaults and the application resources, and
 * updateContext returns a context built for that Locale. The same store also holds the token,
 * username, first-run flags, JSON location records and timing values. The save methods write with
 * blocking commit, while setVersionNotFirstRun and the property setters use asynchronous apply.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import com.google.gson.reflect.TypeToken
import com.melnetec.dajiahao.jt_dajiahao_flutter.R
import com.melnetec.dajiahao.jt_dajiahao_flutter.worker.Minute15Worker
import java.util.Locale

/**
 * LocalUtil
 * */
class LocalUtil {
    companion object {
        /**
         * sp
         * */
        private lateinit var sp: SharedPreferences

        /**
         * 初始化 sp
         * */
        fun init(context: Context) {
            sp = context.getSharedPreferences(
                "language", Context.MODE_PRIVATE
            )
        }

        /**
         * 国际化语言 key
         * */
        private const val KEY_CURRENT_LANGUAGE = "current_language"

        /**
         * 保存当前国际化语言
         * */
        private fun saveLocalName(local: String) {
            // commit blocks until the write finishes, so getCurrentLocal already sees the new tag
            // when switchAppLanguage moves on to changeAppLanguage.
            sp.edit().putString(KEY_CURRENT_LANGUAGE, local).commit()
        }

        /**
         * 读取当前语言标识, 提供默认值 def
         * */
        fun getLocalName(def: String = "zh"): String {
            // An absent key already yields def, and the elvis operator also covers a stored null.
            return sp.getString(KEY_CURRENT_LANGUAGE, def) ?: def
        }

        /**
         * 读取当前语言标识的大写形式, 提供默认值 def
         * */
        fun getLocalNameUpper(def: String = "zh"): String {
            var name = getLocalName(def)
            // Only this spelling is rewritten, so "idn" gives "ID" and "en" gives "EN";
            // uppercasing uses the default locale, which changeAppLanguage may have replaced.
            if (name == "idn") name = "id"
            return name.uppercase(Locale.getDefault())
        }

        /**
         * currentLocal
         * */
        private var currentLocal: Locale? = null

        /**
         * 根据保存的语言标识获取 Locale
         * */
        private fun getCurrentLocal(): Locale {
            // Any tag not listed falls back to the current JVM default, which is whatever locale
            // was last set as the default.
            return when (getLocalName()) {
                "en" -> Locale("en")
                "my" -> Locale("my")
                "th" -> Locale("th")
                "vn" -> Locale("vn")
                "zh" -> Locale("zh")
                "idn" -> Locale("idn")
                else -> Locale.getDefault()
            }
        }

        /**
         * 切换App语言
         * */
        fun switchAppLanguage(index: Int, activity: Activity, clazz: Class<out Activity>? = null) {
            // index must lie within the array, or an ArrayIndexOutOfBoundsException is thrown
            // before anything is saved.
            val arrays = activity.resources.getStringArray(R.array.locale_list)
            saveLocalName(arrays[index])

            val context: Context = activity
            changeAppLanguage(context)
            // The context that updateContext returns is dropped here, so its main effect is to set
            // Locale.setDefault again.
            updateContext(context)

            // With clazz given, that activity starts a new task and the old back stack is cleared;
            // with null, the current activity is recreated so it reloads its resources.
            clazz?.let {
                val intent = Intent(context, it)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } ?: activity.recreate()
        }

        /**
         * 改变App语言
         * */
        fun changeAppLanguage(context: Context) {
            val currentLocal = getCurrentLocal()
            Locale.setDefault(currentLocal)

            //更新配置
            val resources = context.applicationContext.resources
            val dm = resources.displayMetrics

            // The application's own Configuration object is changed in place, then
            // updateConfiguration applies it, so later resource lookups through the application
            // context use the new locale.
            val config = resources.configuration
            config.locale = currentLocal
            val localeList = LocaleList(currentLocal)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            Locale.setDefault(currentLocal)
            resources.updateConfiguration(config, dm)
        }

        /**
         * 返回使用 currentLocal 的上下文
         * */
        fun updateContext(ctx: Context): Context {
            // If currentLocal is null, the Locale is built again from the saved tag.
            val locale: Locale = currentLocal ?: getCurrentLocal()
            Locale.setDefault(locale)

            val res: Resources = ctx.resources
            // Copying the configuration leaves ctx's resources unchanged; only the new context
            // from createConfigurationContext uses the locale.
            val config = Configuration(res.configuration)
            config.setLocale(locale)
            return ctx.createConfigurationContext(config)
        }

        fun saveToken(token: String?) {
            sp.edit().putString("token", token).commit()
        }

        fun readToken() = sp.getString("token", null)

        fun saveFirstRun() {
            sp.edit().putBoolean("firstRun", false).commit()
        }

        /**
         * Returns true until saveFirstRun has stored false.
         */
        fun readFirstRun() = sp.getBoolean("firstRun", true)

        fun saveUsername(username: String?) {
            sp.edit().putString("username", username).commit()
        }

        fun readUsername() = sp.getString("username", null)

        fun saveLocationData(data: String?) {
            sp.edit().putString("LocationData", data).commit()
        }

        @Suppress("UNCHECKED_CAST")
        fun readLocationData(): List<Map<String, Any>> {
            // A missing key reads as "[]", which parses to an empty list.
            val data = sp.getString("LocationData", "[]") ?: "[]"
            var list: List<Map<String, Any>> = ArrayList()
            val result = kotlin.runCatching {
                list = Minute15Worker.gson.fromJson(
                    data, object : TypeToken<List<Map<String, Any>>>() {}.type
                )
            }
            // Any parse failure, such as malformed JSON, returns an empty list and not an
            // exception.
            return if (result.exceptionOrNull() != null) ArrayList() else list
        }

        fun getVersionFirstRun(version: String): Boolean {
            // The version string itself is the key, so it shares one namespace with the other keys
            // in this file.
            return sp.getBoolean(version, true)
        }

        fun setVersionNotFirstRun(version: String) {
            sp.edit().putBoolean(version, false).apply()
        }

        /**
         * The getters fall back to false, 0 or an empty string when the key has never been
         * written.
         */
        var lastAppStatus: Boolean
            get() = sp.getBoolean("AppStatus", false)
            set(value) {
                sp.edit().putBoolean("AppStatus", value).apply()
            }

        var appLiveTime: Long
            get() = sp.getLong("LiveTime", 0)
            set(value) {
                sp.edit().putLong("LiveTime", value).apply()
            }

        var pauseTime: Long
            get() = sp.getLong("PauseTime", 0)
            set(value) {
                sp.edit().putLong("PauseTime", value).apply()
            }

        var lastAddress: String?
            get() = sp.getString("LaseAddress", "")
            set(value) {
                sp.edit().putString("LaseAddress", value).apply()
            }

        var lastAddressTime: Long
            get() = sp.getLong("LaseAddressTime", 0)
            set(value) {
                sp.edit().putLong("LaseAddressTime", value).apply()
            }
    }
}
