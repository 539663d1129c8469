/*
 * Singleton that builds the HTTP client for the console backend and forwards app queries to the
 * backend, filling in appCode, productCode and deviceNumber from the stored TerminalOptionsBean.
 * init must run first: options is lateinit, and both service getters throw until init has built
 * Retrofit. setDebug and setCurrentEnv only affect the client if they are called before init,
 * because init reads isDebug and baseUrl once. Every request goes through a TerminalViewModel
 * scoped to the caller's FragmentActivity. The update checks and the agreement (consultative)
 * prompts also read and write skip markers and a cached agreement list through SpUtils, which init
 * initializes.
 */
package com.zenvetix.android.update

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.zenvetix.android.update.bean.AdsBean
import com.zenvetix.android.update.bean.AnnouncementBean
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.ConsultativeDetailBean
import com.zenvetix.android.update.bean.ConsultativeRecordReq
import com.zenvetix.android.update.bean.DocumentDetailBean
import com.zenvetix.android.update.bean.DocumentListBean
import com.zenvetix.android.update.bean.HistoryVersionBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.SplashPageBean
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.zenvetix.android.update.bean.UpdateOptionReq
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.http.TerminalConsoleService
import com.zenvetix.android.update.http.TerminalHeaderInterceptor
import com.zenvetix.android.update.http.TerminalHttpPageResult
import com.zenvetix.android.update.http.TerminalViewModel
import com.zenvetix.android.update.utils.SpUtils
import com.zenvetix.android.update.utils.TimeDateUtil
import com.zenvetix.android.update.view.ConsultativeUpdateDialog
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.SortedMap
import java.util.concurrent.TimeUnit

class TerminalConsoleManager private constructor() {

    /**
     * Both stay null until init runs; the public getters below wrap them in checkNotNull, so any
     * use before init throws IllegalStateException with the "Please init first" message.
     */
    private var mRetrofit: retrofit2.Retrofit? = null
    private var mTerminalConsoleService: TerminalConsoleService? = null

    /**
     * The options read by every request method and by getSignKey and getAppKey. Reading it before
     * init throws UninitializedPropertyAccessException.
     */
    lateinit var options: TerminalOptionsBean
    /**
     * Read only inside init, to pick the HTTP log level and to decide whether the fileProvider
     * warning is printed.
     */
    private var isDebug: Boolean = false
    private var currentEnv: Int = 2
    /**
     * Named option sets. init stores a copy under KEY_OPTIONS_MAIN, and addOptions stores copies
     * under any other key.
     */
    private val subOptions = HashMap<String, TerminalOptionsBean>()

    /**
     * 扩展使用，无需使用
     */
    var logCallBack : ((info:String) -> Unit)? = null

    /**
     * 基础url
     */
    private var mBaseUrl = "https://console.example/"
    /**
     * init passes this value to Retrofit only when the jt.backend.url system property is unset, so
     * changing the environment later does not move an already built client.
     */
    val baseUrl: String
        get() = mBaseUrl

    /**
     * 使用此api 进行接口请求
     */
    @get:JvmName("terminalConsoleService")
    val terminalConsoleService: TerminalConsoleService
        get() = checkNotNull(mTerminalConsoleService) { "mTerminalConsoleService is null,Please init first" }
    /**
     * Same value as the terminalConsoleService property, so it also throws before init.
     */
    fun getTerminalConsoleService(): TerminalConsoleService = terminalConsoleService

    /**
     * 外部接口可通过此retrofit进行呼叫
     */
    val retrofit: retrofit2.Retrofit
        get() = checkNotNull(mRetrofit) { "mRetrofit is null,Please init first" }

    companion object {
        /**
         * Reserved key for the set saved by init. addOptions and removeOptions refuse it, so only
         * init can write it.
         */
        const val KEY_OPTIONS_MAIN = "terminal_main_options"

        @JvmStatic
        @get:JvmName("instance")
        val instance: TerminalConsoleManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            return@lazy TerminalConsoleManager()
        }
        @JvmStatic
        fun getInstance(): TerminalConsoleManager = instance
    }

    /**
     * 关于sub options的操作
     * */
    fun addOptions(key: String, options: TerminalOptionsBean) {
        // The rejection is only logged, with a stack trace so the call site is visible. Nothing is
        // thrown, so the caller gets no signal that the set was not stored.
        if (key == KEY_OPTIONS_MAIN) {
            Log.e(
                this.javaClass.name,
                Log.getStackTraceString(
                    RuntimeException("$key Can't be equal KEY_OPTIONS_MAIN:\"$KEY_OPTIONS_MAIN\"")
                )
            )
        } else {
            // A key that is already present is overwritten by the new copy.
            subOptions[key] = options.copy()
        }
    }

    /**
     * If the key is unknown, only a warning is logged and options stays as it is. If an entry
     * exists but init has not run, reading this.options throws.
     */
    fun changeOptions(key: String) {
        val sub = subOptions[key]
        if (sub != null) {
            sub.assignment(this.options)
        } else {
            Log.w(this.javaClass.name, "change failed, subOptions[$key] is empty")
        }
    }

    /**
     * Works only after init, because init is what stores the main entry. Before init this just
     * logs the missing-key warning.
     */
    fun changeMainOptions() {
        changeOptions(KEY_OPTIONS_MAIN)
    }

    fun removeOptions(key: String) {
        // The main set cannot be removed, so changeMainOptions keeps working. Removing a key that
        // is not present does nothing.
        if (key == KEY_OPTIONS_MAIN) {
            Log.e(
                this.javaClass.name,
                Log.getStackTraceString(RuntimeException("can't remove the main configuration"))
            )
        } else {
            subOptions.remove(key)
        }
    }

    /**
     * 初始化方法，请求发送前先调用此方法
     */
    fun init(context: Context, options: TerminalOptionsBean) {
        // The copy is saved under the main key before the live options are assigned. SpUtils is
        // initialized here because the update and agreement flows read it.
        subOptions[KEY_OPTIONS_MAIN] = options.copy()
        this.options = options
        SpUtils.init(context)
        val builder = OkHttpClient.Builder()
        //日志拦截器
        val logInterceptor: HttpLoggingInterceptor =
            HttpLoggingInterceptor().apply { level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE }
        //请求头拦截器
        val httpClient = builder.addNetworkInterceptor(logInterceptor)
            .addInterceptor(TerminalHeaderInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        // The jt.backend.url system property takes priority over the environment URL. Retrofit
        // requires a base URL that ends in "/", and all the built-in URLs do.
        mRetrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("jt.backend.url") ?: baseUrl)
            //实体解析器
            .addConverterFactory(GsonConverterFactory.create())
            //请求类型
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
        // Reads through the retrofit getter, which is non-null at this point because mRetrofit was
        // assigned just above.
        mTerminalConsoleService = retrofit.create(TerminalConsoleService::class.java)
        // The warning banner is printed only in debug mode, and only when fileProviderPath is null
        // or empty.
        if (isDebug) {
            //未设置自定义fileProvider
            if (options.fileProviderPath.isNullOrEmpty()) {
                Log.w(this.javaClass.name, "==================================================")
                Log.w(this.javaClass.name, "=             未设置自定义fileProvider             =")
                Log.w(this.javaClass.name, "=           确保你没有自定义的FileProvider          =")
                Log.w(this.javaClass.name, "=           如未自定义FileProvider请忽略            =")
                Log.w(this.javaClass.name, "==================================================")
            }
        }
    }

    /**
     * Replaces any earlier callback. Passing null stops all logCallBack messages from the update
     * and agreement flows.
     */
    fun setLogCallBackListener(logCallBack: ((String) -> Unit)? = null) {
        this.logCallBack = logCallBack
    }

    /**
     * 设置日志开关，默认关闭
     */
    fun setDebug(debug: Boolean = false) {
        // Takes effect only for a client built by a later init call.
        this.isDebug = debug
    }

    /**
     * 设置请求环境 0 测试 1 uat 其他 生产环境
     */
    fun setCurrentEnv(env: Int) {
        // Example: env 0 gives the http test URL, env 1 gives the https uat URL, and any other
        // value, such as 2 or -1, gives production. Only a later init uses the new URL.
        currentEnv = env
        //uat 或 生产环境前缀为https
        mBaseUrl =
            when (env) {
                0 -> "http://test-api.example/"
                1 -> "https://uat-api.example/"
                else -> "https://api.example/"
            }
    }

    /**
     * 获取签名key
     */
    fun getSignKey(): String {
        // Both key getters read options, so they throw if init has not run yet.
        return options.appSecret
    }

    /**
     * 获取appKey
     */
    fun getAppKey(): String {
        return options.appKey
    }

    /**
     * 检测版本升级
     * @param clickByUser 是否是用户点击
     * @param showUpdateDialog 需要显示弹框时调用 [showUpdateDialog]
     * @param downloadSilent 当升级策略为静默下载时调用
     * @param completeListener 最终完成监听
     */
    fun checkUpdate(
        context: FragmentActivity,
        reqData: ReqVersionBean? = null,
        clickByUser: Boolean = false,
        showUpdateDialog: ((VersionBean) -> Unit)? = null,
        downloadSilent: ((VersionBean) -> Unit)? = null,
        completeListener: (() -> Unit)? = null
    ) {
        // When the user clicked, a null result means the app is already newest and a toast is
        // shown; any non-null result opens the dialog whatever its strategy. For an automatic
        // check, the strategy code decides what happens.
        getViewModel(context).checkUpdate(reqData, object : AbsTerminalHttpCallback<VersionBean>() {
            override fun onSuccess(data: VersionBean?) {
                //用户主动触发
                if (clickByUser) {
                    if (data == null) logCallBack?.invoke("用户主动更新,已为最新版本")
                    if (data == null) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.update_dialog_newest_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        showUpdateDialog?.invoke(data)
                    }
                } else {
                    if (data == null) logCallBack?.invoke("系统自身检测更新,已为最新版本")
                    if (data == null) return
                    // A null strategy, or a null code, falls into the else branch and shows the
                    // dialog.
                    when (data.updateStrategy?.code) {
                        //升级策略中 不提示升级
                        "3" -> {
                            logCallBack?.invoke("系统自身检测更新,升级策略,不提示升级")
                        }
                        //升级策略为 弱提示
                        //判断：当前版本是否被跳过、当天是否被弹出
                        "2" -> {
                            // A null versionCode becomes "". The skipped-version check is then
                            // bypassed, but the skipped-day check still runs with "" as its
                            // version key.
                            val versionCode = data.versionCode.orEmpty()
                            if (!versionCode.isNullOrBlank()) {
                                if (SpUtils.getSkipVersion(versionCode)) {
                                    logCallBack?.invoke("系统自身检测更新,升级策略,弱提示,当前版本跳过更新")
                                    return
                                }
                            }
                            val today = TimeDateUtil.getToday()
                            if (SpUtils.getSkipDay(versionCode, today)) {
                                logCallBack?.invoke("系统自身检测更新,升级策略,弱提示,当天跳过更新")
                                return
                            }
                            // The day is marked before the dialog is shown. Example: the first
                            // automatic check today shows the dialog and saves the marker, so a
                            // second check today with the same versionCode returns early even if
                            // the dialog was dismissed.
                            SpUtils.saveSkipDay(versionCode, today)
                            showUpdateDialog?.invoke(data)
                        }
                        //升级策略为 静默下载
                        "4" -> {
                            logCallBack?.invoke("系统自身检测更新,升级策略,静默下载")
                            downloadSilent?.invoke(data)
                        }
                        //其他升级策略
                        else -> {
                            showUpdateDialog?.invoke(data)
                        }
                    }
                }
            }

            // The toast appears only for user-initiated checks. Automatic checks report the
            // failure only through logCallBack.
            override fun onFailed(errorCode: Int?, errorMsg: String?) {
                if (clickByUser) {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                }
                logCallBack?.invoke("接口异常,异常code:$errorCode,异常提示:$errorMsg")
            }

            // completeListener is called from this callback's onComplete, which the other two
            // wrappers do not override.
            override fun onComplete() {
                completeListener?.invoke()
            }
        })
    }

    /**
     * 用于查询产品有无有新版本，并不处理升级
     */
    fun checkUpdateOnly(
        context: FragmentActivity,
        reqData: ReqVersionBean? = null,
        listener: (isNeedUpdate: Boolean) -> Unit
    ) {
        // Unlike checkUpdate, this ignores the skipped-day marker and shows nothing. A weak prompt
        // counts as needing an update unless its version was skipped, and a failure reports false.
        getViewModel(context).checkUpdate(reqData, object : AbsTerminalHttpCallback<VersionBean>() {
            override fun onSuccess(data: VersionBean?) {
                if (data == null) {
                    listener.invoke(false)
                    return
                }
                when (data.updateStrategy?.code) {
                    //升级策略中 不提示升级
                    "3" -> {
                        listener.invoke(false)
                    }
                    //升级策略为 弱提示
                    //判断：当前版本是否被跳过
                    "2" -> {
                        // Kept nullable here, so a null or blank versionCode skips the
                        // skipped-version lookup and reports true.
                        val versionCode = data.versionCode
                        if (!versionCode.isNullOrBlank()) {
                            if (SpUtils.getSkipVersion(versionCode)) {
                                listener.invoke(false)
                                return
                            }
                        }
                        listener.invoke(true)
                    }
                    //升级策略为 静默下载
                    "4" -> {
                        listener.invoke(true)
                    }
                    //其他升级策略
                    else -> {
                        listener.invoke(true)
                    }
                }
            }

            override fun onFailed(errorCode: Int?, errorMsg: String?) {
                Log.d(this.javaClass.name, "$errorCode : $errorMsg")
                listener.invoke(false)
            }

        })
    }

    /**
     * 用于获取最新版本信息
     */
    fun checkUpdateOnlyStatus(
        context: FragmentActivity,
        reqData: ReqVersionBean? = null,
        listener: (VersionBean?) -> Unit
    ) {
        // Returns null when the data, its versionCode or its updateStrategy is missing, or when
        // the request fails. Skip markers are not consulted.
        getViewModel(context).checkUpdate(reqData, object : AbsTerminalHttpCallback<VersionBean>() {
            override fun onSuccess(data: VersionBean?) {
                if (data == null || TextUtils.isEmpty(data.versionCode) || data.updateStrategy == null) {
                    listener.invoke(null)
                } else {
                    listener.invoke(data)
                }
            }

            override fun onFailed(errorCode: Int?, errorMsg: String?) {
                Log.d(this.javaClass.name, "$errorCode : $errorMsg")
                listener.invoke(null)
            }

        })
    }

    /**
     * 通过产品标识和协议编码查询协议详情接口
     */
    fun queryConsultativeByCode(
        context: FragmentActivity,
        consultativeCode: String?,
        listener: AbsTerminalHttpCallback<ConsultativeBean>
    ) {
        // The product code comes from the current options; consultativeCode is passed through as
        // given, even if null.
        getViewModel(context).queryConsultativeByCode(options.productCode, consultativeCode, listener)
    }

    /**
     * 获取下载地址
     */
    fun getDownloadUrl(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<VersionBean>
    ) {
        // Uses the same newest-version request with the appCode from options, and leaves the
        // result to the caller's listener.
        getViewModel(context).getNewestVersion(options.appCode, listener)
    }

    /**
     * 获取app广告接口
     * @param adCode 广告编码
     */
    fun getAppAdList(
        context: FragmentActivity,
        adCode: String,
        listener: AbsTerminalHttpCallback<AdsBean>
    ) {
        // The caller supplies only the ad code; the app and product codes come from the current
        // options.
        getViewModel(context).getAdvertisingByCode(adCode, options.appCode, options.productCode, listener)
    }

    /**
     * 保存协议编码、查看时间、查询方式
     * @param list 协议操作记录列表
     */
    fun saveConsultativeOperationRecord(
        context: FragmentActivity,
        list: List<ConsultativeRecordReq>,
        listener: AbsTerminalHttpCallback<Any>? = null
    ) {
        // The caller's request objects are changed in place, and each one gets the current
        // deviceNumber before sending.
        for (i in list) {
            i.deviceId = options.deviceNumber
        }
        // The listener may be null; when called from the agreement flows, no result is observed.
        getViewModel(context).saveConsultativeOperationRecord(options.productCode, list, listener)
    }

    /**
     * 查询APP历史版本信息
     * @param current 当前页码
     * @param size 查询条数
     */
    fun versionHistory(
        context: FragmentActivity,
        current: Int = 1,
        size: Int = 10,
        updateOption: UpdateOptionReq? = null,
        listener: AbsTerminalHttpCallback<TerminalHttpPageResult<HistoryVersionBean>>
    ) {
        // Paging defaults to page 1 with 10 rows. updateOption is passed through unchanged,
        // including null.
        getViewModel(context).versionHistory(options.appCode, current, size, updateOption, listener)
    }

    /**
     * 获取app公告信息
     */
    fun getAnnouncementInfoByCode(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<List<AnnouncementBean>>
    ) {
        getViewModel(context).getAnnouncementInfoByCode(options.appCode, options.productCode, listener)
    }

    /**
     * 获取app启动页信息
     */
    fun getStartPageInfo(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<SplashPageBean>
    ) {
        getViewModel(context).getStartPageInfo(options.appCode, listener)
    }

    /**
     * app问题反馈保存接口
     * @param problemType 问题类型
     * @param respondentsId 问题反馈人、工号
     * @param respondentsTime 问题反馈时间
     * @param problemTitle 问题标题
     * @param problemDetail 问题详情
     */
    fun saveProblemFeedback(
        context: FragmentActivity,
        problemType: String,
        respondentsId: String,
        respondentsTime: String,
        problemTitle: String,
        problemDetail: String,
        listener: AbsTerminalHttpCallback<Boolean>
    ) {
        // Only the app and product codes are added; all feedback fields are sent exactly as the
        // caller gave them.
        getViewModel(context).saveProblemFeedback(
            options.appCode,
            options.productCode,
            problemType,
            respondentsId,
            respondentsTime,
            problemTitle,
            problemDetail,
            listener
        )
    }

    /**
     * 根据产品标识查询协议接口
     */
    fun queryConsultativeByProductCode(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<List<ConsultativeDetailBean>>
    ) {
        getViewModel(context).queryConsultativeByProductCode(options.productCode, listener)
    }

    /**
     * 查询文档资料
     */
    fun queryDocumentList(
        context: FragmentActivity,
        listener: AbsTerminalHttpCallback<List<DocumentListBean>>
    ) {
        getViewModel(context).queryDocumentList(options.productCode, listener)
    }

    /**
     * 查询文档资料详情
     * @param documentCode 文档资料编码
     */
    fun queryDocumentDetail(
        context: FragmentActivity,
        documentCode: String,
        listener: AbsTerminalHttpCallback<DocumentDetailBean>
    ) {
        getViewModel(context).queryDocumentDetail(options.productCode, documentCode, listener)
    }

    /**
     * 查询干预配置
     * @param applicationCode 应用标识 默认当前应用
     * @param interveneVersion 干预版本号，不传则为-1
     */
    fun queryInterveneConfigList(
        context: FragmentActivity,
        applicationCode: String? = null,
        interveneVersion: Int? = null,
        listener: AbsTerminalHttpCallback<InterveneConfigBean>
    ) {
        // Example: calling with no arguments queries the current appCode with interveneVersion -1.
        getViewModel(context).queryInterveneConfigList(
            applicationCode ?: options.appCode,
            interveneVersion ?: -1,
            listener
        )
    }

    /**
     * 登录或注册后记录协议
     *
     * @param userName 用户名
     * @param operationType 操作类型
     * @param consultativeCodeList 协议编码列表
     */
    fun recordLoginOrRegisterReadConsultative(
        context: FragmentActivity,
        userName: String,
        operationType: String,
        consultativeCodeList: List<String>
    ) {
        // All records in one call share a single timestamp in TimeDateUtil.YMDHMS format.
        val list = ArrayList<ConsultativeRecordReq>()
        val dateTime = TimeDateUtil.getToday(TimeDateUtil.YMDHMS)
        for (consultativeCode in consultativeCodeList) {
            list.add(
                ConsultativeRecordReq(userName, dateTime, consultativeCode, operationType)
            )
        }
        // The skip marker is saved before either request starts, so queryLatestConsultative stops
        // prompting even if those requests fail.
        SpUtils.saveSkipConsultativeUpdate(TimeDateUtil.getToday())
        //保存协议记录
        saveConsultativeOperationRecord(context, list)
        //重新保存一份最新的数据
        batchQueryAndSaveConsultativeInfo(context, consultativeCodeList)
    }

    /**
     * 保存本地协议信息，直接调用接口查询最新协议数据
     *
     * @param consultativeCodeList 协议编码列表
     */
    private fun batchQueryAndSaveConsultativeInfo(context: FragmentActivity, consultativeCodeList: List<String>) {
        //保存一份列表信息
        getViewModel(context).batchQueryConsultativeInfo(options.productCode, consultativeCodeList) {
            // Each returned entry is trimmed to code, name, version and id. This trimmed JSON is
            // the cache that queryLatestConsultative later compares ids against.
            val simpleList = ArrayList<ConsultativeBean>()
            for (i in it) {
                simpleList.add(
                    ConsultativeBean(
                        consultativeCode = i.consultativeCode,
                        consultativeName = i.consultativeName,
                        version = i.version,
                        id = i.id
                    )
                )
            }
            val json = Gson().toJson(simpleList)
            SpUtils.saveLatestConsultative(json)
        }
    }

    /**
     * 查询最新协议
     *
     * @param userName
     * @param consultativeCodeList 协议编码列表
     */
    fun queryLatestConsultative(context: FragmentActivity, userName: String, consultativeCodeList: List<String>) {
        // Flow: if the skip marker matches today, return; if the cache is empty, fill it without
        // prompting; otherwise ask the server for the latest entries and prompt only for those
        // with newer ids.
        val today = TimeDateUtil.getToday()
        //有效期限内
        if (SpUtils.getSkipConsultativeUpdate(today)) {
            logCallBack?.invoke("当前小时已同意过协议更新，不再调用接口")
            return
        }
        //拿到本地编码
        val latestConsultative = SpUtils.getLatestConsultative()
        //没有查到 刷新下数据
        if (latestConsultative.isNullOrEmpty()) {
            // An empty cache can only be filled here. No dialog is shown, because there is nothing
            // to compare against.
            logCallBack?.invoke("本地协议缓存为空，不查询更新接口，直接获取最新数据进行缓存")
            batchQueryAndSaveConsultativeInfo(context, consultativeCodeList)
        } else {
            getViewModel(context).queryConsultativeLatest(options.productCode, consultativeCodeList) { resultList ->
                //没有需要更新的数据
                if (resultList.isEmpty()) {
                    // An empty result also marks the skip, so a failed or empty query stops
                    // further checks for the rest of the marker's period.
                    SpUtils.saveSkipConsultativeUpdate(TimeDateUtil.getToday())
                    logCallBack?.invoke("推送更新接口查询返回为空或接口请求出现了异常")
                    return@queryConsultativeLatest
                }
                //去比对 如果没有版本更新的就过滤掉 最终需要更新或有新数据的 存到新列表
                val list = ArrayList<ConsultativeBean>()
                // Each returned entry is matched by code against every cached entry, and a null id
                // counts as 0. Example: cached id 5 and returned id 7 adds the entry; 7 and 7
                // skips it. A returned code missing from the cache is never added.
                for (current in resultList) {
                    for (j in latestConsultative) {
                        if (j.consultativeCode == current.consultativeCode ) {
                            //本地id不小于返回id 代表无更新 可直接跳过
                            if ((j.id?:0) >= (current.id?:0)) {
                                continue
                            }

                            list.add(current)
                        }
                    }
                }
                // When nothing is newer, the skip is recorded so later calls in the same period
                // return before any request.
                if (list.isEmpty()) {
                    SpUtils.saveSkipConsultativeUpdate(TimeDateUtil.getToday())
                    logCallBack?.invoke("推送更新接口返回数据，与本地缓存数据比对后，发现无需提示协议更新")
                    return@queryConsultativeLatest
                }
                //显示需要更新的协议
                ConsultativeUpdateDialog(context, list){
                    logCallBack?.invoke("协议更新弹框后，用户点击了同意")
                    val recordList = ArrayList<ConsultativeRecordReq>()
                    val dateTime = TimeDateUtil.getToday(TimeDateUtil.YMDHMS)
                    for (j in list) {
                        recordList.add(ConsultativeRecordReq(userName, dateTime, j.consultativeCode?:"", "更新"))
                    }
                    //记录同意操作
                    SpUtils.saveSkipConsultativeUpdate(TimeDateUtil.getToday())
                    //保存协议记录
                    saveConsultativeOperationRecord(context, recordList)
                    //重新保存一份最新的数据
                    batchQueryAndSaveConsultativeInfo(context, consultativeCodeList)
                }.show()
            }
        }
    }

    /**
     * 获取检测更新的请求参数
     */
    fun getVersionCheckReqMap(reqData: ReqVersionBean? = null): SortedMap<String, Any?> {
        // Fields given in reqData take priority over the options. The keys are sorted in natural
        // String order, so iteration order is fixed.
        val versionCode = reqData?.versionCode ?: options.version
        val applicationCode = reqData?.appCode ?: options.appCode
        val abis = Build.SUPPORTED_64_BIT_ABIS
        // Example: a device that reports any 64-bit ABI gives bitType 1; a null or empty array
        // gives 0. systemVersion has no space, for example "Android13".
        val bitType = if (abis != null && abis.isNotEmpty()) 1 else 0
        //指定排序使用
        return sortedMapOf(
            "versionCode" to versionCode,
            "applicationCode" to applicationCode,
            "systemType" to "Android",
            "deviceNumber" to options.deviceNumber,
            "bitType" to bitType,
            "systemVersion" to "Android" + Build.VERSION.RELEASE,
            "unitType" to "${Build.BRAND}_${Build.MODEL}",
            "grayCoded" to reqData?.grayCoded,
            "mobileNumber" to reqData?.mobileNumber,
            "networkType" to reqData?.networkType,
            "ipAddress" to reqData?.ipAddress,
            "latitudeAndLongitude" to reqData?.latitudeAndLongitude
        )
    }

    /**
     * The provider is scoped to the activity, so calls from the same activity share one
     * TerminalViewModel while it lives. NewInstanceFactory needs a no-argument constructor.
     */
    private fun getViewModel(context: FragmentActivity): TerminalViewModel {
        return ViewModelProvider(context, ViewModelProvider.NewInstanceFactory())[TerminalViewModel::class.java]
    }
}
