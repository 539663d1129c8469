/*
 * A process-wide logging facade. Every level method formats its message and forwards it, together
 * with the shared extra string, to whichever log instance is current, so calls made before init
 * still reach the default instance. init swaps that default for an Xlog-backed instance writing
 * under filesDir/jtAppLog and starts a background purge of old .xlog files. Uploads pick .xlog
 * files by date and hand them, with the publicField set by init, to the current engine, which
 * setEnv replaces.
 */
package com.zenvetix.android.log

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.zenvetix.android.log.env.CountryHost
import com.zenvetix.android.log.upload.LogUploadEngine
import com.tencent.mars.xlog.Xlog
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic

object JTLog {

    private const val DIRECTORY_NAME = "jtAppLog"

    var application: Application? = null
        private set

    private val TAG = JTLog::class.java.simpleName

    /**
     * Replaced by setEnv; both upload overloads use whichever engine is current when they are
     * called.
     */
    private var uploadEngine = LogUploadEngine()

    /**
     * In use until init builds the Xlog-backed instance, and still in use if init throws before
     * the swap; it has empty prefix and paths.
     */
    private var instance: LogInstance = LogInstance(
        logImp = DebugLogImpl(),
        level = 0,
        mode = 0,
        nameprefix = "",
        logdir = "",
        pubkey = "",
        cacheDays = 7
    )

    /**
     * Sent with every upload; it stays empty until init gets past the instance swap.
     */
    private var publicField: LogPublicField = LogPublicField("", "")

    private var env: Int = 2

    private var countryHost: CountryHost = CountryHost.CN

    /**
     * Passed as the first argument of each log call; setExtra stores null as an empty string.
     */
    private var extra: String = ""

    /**
     * Formatted on each use, so it follows the clock past midnight.
     */
    private val todayDate
        get() = SimpleDateFormat("yyyyMMdd").format(Date())

    fun getEnv(): Int {
        return this.env
    }

    @JvmStatic
    fun setEnv(env: Int) {
        this.env = env
        // A new engine is built on every env change and replaces the previous one for later
        // uploads.
        uploadEngine = LogUploadEngine()
    }

    fun getCountryHost(): CountryHost {
        return this.countryHost
    }

    /**
     * 初始化
     *
     * 根据 app_key 的 hashCode 值过滤子进程；
     * 但如果需要在子进程保留日志，设定 isSupportMoreProcess 参数也可以
     *
     */
    @JvmStatic
    fun init(
        application: Application,
        config: LogConfig,
        publicField: LogPublicField,
        env: Int = 2,
        countryHost: CountryHost = CountryHost.CN,
        isSupportMoreProcess: Boolean = false
    ) {
        /**
         * intercept more processes
         */
        if (!isSupportMoreProcess && getProcessNameHashCode() != Math.abs(publicField.app_key.hashCode()).toString()) {
            // Both sides are Math.abs of a String hashCode written in decimal, so init goes on
            // only in a process whose name hashes like publicField.app_key, such as one named
            // exactly app_key; other processes keep every field and the default instance.
            return
        }

        // These three fields are set before anything can throw, so they hold even when the rest of
        // init fails.
        this.application = application
        this.env = env
        this.countryHost = countryHost
        try {
            // c++_shared is loaded before marsxlog, which links against it. A missing library is
            // only reported here: an Xlog that needs it then throws on its first native call into
            // the catch below, and the previous instance stays in use; one that needs none logs on.
            try {
                System.loadLibrary("c++_shared")
                System.loadLibrary("marsxlog")
            } catch (error: UnsatisfiedLinkError) {
                Log.w(TAG, "xlog native libraries not loaded: ${error.message}")
            }
            // This is the same directory the directory upload reads by default.
            val logPath = application.filesDir.absolutePath + File.separator + DIRECTORY_NAME
            val cachePath = ""
            // For a config prefix "app" this gives "app_log", which deleteFiles strips from each
            // file name before reading its date.
            val namePrefix = config.namePrefix + "_log"
            val xlog: Xlog = Xlog()
            // The instance is replaced only once Xlog() has been constructed; an exception before
            // this line leaves the earlier instance in use.
            instance = LogInstance(
                xlog,
                config.level,
                0,
                cachePath,
                logPath,
                namePrefix,
                config.cacheDays
            )
            instance.setConsoleLogOpen(config.consoleLogOpen)
            // This is updated only after the new instance is in place, so a failure above keeps
            // the old value for uploads.
            this.publicField = publicField
            i(TAG, "log init success , publicField is $publicField")
            JTrack.init(application, config)
            // Starts a background thread and returns at once; the purge uses the directory and
            // prefix the new instance writes with.
            deleteFiles(File(logPath), config.cacheDays, namePrefix)
        } catch (error: Throwable) {
            printErrStackTrace(TAG, error, "log init error")
        }
    }

    fun getExtra(): String {
        return this.extra
    }

    @JvmStatic
    fun setExtra(extra: String?) {
        this.extra = extra ?: ""
        i(TAG, "log set extra , extra is $extra")
    }

    @JvmStatic
    fun e(tag: String, format: String?, vararg obj: Any?) {
        // The message is formatted only when arguments are given and format is non-null: ("%d
        // items", 3) gives "3 items", while a lone "50%" passes unchanged. d, i, w, v and
        // printErrStackTrace follow the same rule, and a format that does not fit its arguments
        // throws from String.format into the caller.
        instance.e(
            extra,
            tag,
            if (obj.isNotEmpty() && format != null) String.format(format, *obj) else format
        )
    }

    @JvmStatic
    fun w(tag: String, format: String?, vararg obj: Any?) {
        instance.w(
            extra,
            tag,
            if (obj.isNotEmpty() && format != null) String.format(format, *obj) else format
        )
    }

    @JvmStatic
    fun i(tag: String, format: String?, vararg obj: Any?) {
        instance.i(
            extra,
            tag,
            if (obj.isNotEmpty() && format != null) String.format(format, *obj) else format
        )
    }

    @JvmStatic
    fun d(tag: String, format: String?, vararg obj: Any?) {
        instance.d(
            extra,
            tag,
            if (obj.isNotEmpty() && format != null) String.format(format, *obj) else format
        )
    }

    @JvmStatic
    fun v(tag: String, format: String?, vararg obj: Any?) {
        instance.v(
            extra,
            tag,
            if (obj.isNotEmpty() && format != null) String.format(format, *obj) else format
        )
    }


    @JvmStatic
    fun printErrStackTrace(tag: String, tr: Throwable?, format: String?, vararg obj: Any?) {
        instance.printErrStackTrace(
            extra,
            tag,
            tr,
            if (obj.isNotEmpty() && format != null) String.format(format, *obj) else format
        )
    }

    /**
     * 异步刷新磁盘
     */
    @JvmStatic
    fun appenderFlush() {
        instance.appenderFlush()
    }

    /**
     * 同步刷新磁盘
     */
    @JvmStatic
    fun appenderFlushSync() {
        instance.appenderFlushSync()
    }

    /**
     * 关闭日志写入
     */
    @JvmStatic
    fun appenderClose() {
        instance.appenderClose()
    }

    @JvmStatic
    fun getProcessNameHashCode(): String {
        // From API 28 the framework reports the process name directly, while older versions read
        // it from /proc for this pid; both return the absolute hash as a decimal string, the form
        // init compares with app_key.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Math.abs(Application.getProcessName().hashCode()).toString()
        } else {
            Math.abs(getProcessName(Process.myPid()).hashCode()).toString()
        }
    }

    private fun getProcessName(pid: Int): String {
        var name = ""
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            name = reader.readLine()
            name = if (!TextUtils.isEmpty(name)) {
                // cmdline ends in NUL bytes that readLine keeps; trimming every char up to ' '
                // removes them along with spaces.
                name.trim { it <= ' ' }
            } else
                name
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            // Any failure to open or read the file makes the name "main".
            name = "main"
        } finally {
            try {
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

        }
        return name
    }

    /**
     * 上传指定日期日志
     * @param date 指定日期，格式：年月日（如：20231019），为空：无日期条件 ，非空过滤指定日期的日志文件，不受{@param isFilterToady}影响
     * @param isFilterToady 为null或空，是否过滤掉当天日志,
     */
    @JvmStatic
    fun upload(
        context: Context,
        date: String? = null,
        isShowTips: Boolean = false,
        isFilterToady: Boolean = true,
        isDecodeLog: Boolean = false,
        directoryName: String = DIRECTORY_NAME
    ) {
        // The synchronous flush comes first so that lines still buffered reach the files before
        // the directory is listed.
        appenderFlushSync()
        // 目录下日志
        val directoryDir = File(context.filesDir, directoryName)
        if (!directoryDir.exists()) {
            showToast(context, "无日志文件", isShowTips)
            return
        }
        // list() returns null when the path is not a readable directory, which is handled the same
        // as an empty one.
        val children = directoryDir.list()
        if (children.isNullOrEmpty()) {
            showToast(context, "无日志文件", isShowTips)
            return
        }
        val filterList = mutableListOf<File>()
        // With today 20231019 and the file "app_log_20231019.xlog", date "20231019" includes it
        // whatever isFilterToady is, and date "20231018" excludes it. A null or empty date
        // excludes it only while isFilterToady is true. Matching is by substring, so date "202310"
        // picks every file from that month.
        children.forEach { nodeFileName ->
            // 日志文件
            if (nodeFileName.endsWith(".xlog")) {
                if (date.isNullOrEmpty()) {
                    // 过滤当天
                    if (isFilterToady) {
                        if (nodeFileName.contains(todayDate)) {
                            Log.d(
                                TAG,
                                "${nodeFileName} 文件符合条件-> 无日期，被过滤, today date is $todayDate"
                            )
                        } else {
                            Log.d(
                                TAG,
                                "${nodeFileName} 文件符合条件-> 无日期，没有被过滤, today date is $todayDate"
                            )
                            filterList.add(File(directoryDir, nodeFileName))
                        }
                    }
                    else {
                        Log.d(TAG, "${nodeFileName} 文件符合条件-> 无日期")
                        filterList.add(File(directoryDir, nodeFileName))
                    }
                } else {
                    // 符合日期
                    if (nodeFileName.contains(date)) {
                        filterList.add(File(directoryDir, nodeFileName))
                        Log.d(TAG, "${nodeFileName} 文件符合该日期->  $date")
                    } else {
                        // 不符合日期
                        Log.d(TAG, "${nodeFileName} 文件不符合该日期->  $date")
                    }
                }
            } else {
                // 不是日志文件
                Log.d(TAG, "${nodeFileName} 文件格式不符合")
            }
        }
        if (filterList.isEmpty()) {
            showToast(context, if (date.isNullOrEmpty()) "没有可上传的文件" else "此日期【$date】没有日志文件", isShowTips)
            return
        }
        // Only the matching .xlog files are sent, each as a File under directoryDir.
        uploadEngine.upload(filterList, publicField, isShowTips, isDecodeLog)
    }

    private fun showToast(
        context: Context,
        string: String?,
        isShowTips: Boolean
    ) {
        // Toast.makeText needs a thread with a Looper, so calls with isShowTips set must come from
        // one; without tips the text goes to logcat.
        if (isShowTips) {
            Toast.makeText(context, string.orEmpty(), Toast.LENGTH_SHORT).show()
        } else {
            Log.d("JTLog", string.orEmpty())
        }
    }

    /**
     * 上传指定文件
     */
    @JvmStatic
    fun upload(file: File, isShowTips: Boolean = true, isDecodeLog: Boolean = false) {
        // A missing file is skipped silently, with no toast even when isShowTips is true, and no
        // flush runs before this upload.
        if (file.exists()) {
            uploadEngine.upload(file, publicField, isShowTips, isDecodeLog)
        }
    }

    /**
     * 删除 cacheDays 天前的日志
     * @param file 日志文件夹
     */
    fun deleteFiles(file: File, cacheDays: Int, namePrefix: String) {
        // Runs on a new thread, so init does not wait for the directory scan.
        thread {
            try {
                if (!file.exists()) {
                    Log.d(TAG, "${file.name} 文件夹不存在")
                    return@thread
                }
                val children = file.list()
                if (children.isNullOrEmpty()) {
                    Log.d(TAG, "${file.name} 文件夹内无日志文件")
                    return@thread
                }
                val calendar: Calendar = Calendar.getInstance()
                // The cutoff is cacheDays before now as a yyyyMMdd integer, which orders the same
                // way the dates do: today 20231019 with cacheDays 7 gives 20231012.
                calendar.add(Calendar.DATE, -cacheDays)
                val todayDate =
                    SimpleDateFormat("yyyyMMdd").format(calendar.time).toInt()
                children.forEach { nodeFileName ->
                    // 日志文件
                    if (nodeFileName.endsWith(".xlog")) {
                        // For the prefix "app_log", "app_log_20231012.xlog" becomes "20231012" and
                        // is deleted when it is at or before the cutoff, which with cacheDays 0
                        // includes today's file. Names that do not reduce to digits are kept.
                        val dateString =
                            nodeFileName.replace(".xlog", "").replace(namePrefix, "").replace("_", "")
                        val date = dateString.toIntOrNull()
                        if (date != null && date <= todayDate) {
                            Log.d(TAG, "${nodeFileName} 文件符合删除条件->  $todayDate")
                            val nodeFile = File(file, nodeFileName)
                            // The delete result is not checked; a file left behind is tried again
                            // on the next init.
                            nodeFile.delete()
                        } else {
                            // 不符合日期
                            Log.d(TAG, "${nodeFileName} 文件不符合删除条件->  $todayDate")
                        }
                    } else {
                        // 不是日志文件
                        Log.d(TAG, "${nodeFileName} 文件不是日志文件")
                    }
                }
            } catch (e: Throwable) {
                // Files deleted before a failure stay deleted, and the rest wait for the next
                // init.
                Log.e(TAG, "删除 error: ${e.message}")
            }
        }
    }
}
