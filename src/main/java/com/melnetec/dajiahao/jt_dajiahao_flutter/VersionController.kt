/*
 * Connects the app to an update and terminal SDK and to a web-view plugin, and holds the helpers
 * that query versions, privacy agreements and intervention switches. init registers a log listener
 * and configures the plugin with an environment mode, the channel names it intercepts, and
 * terminal options built from build config and the device ID. The update and agreement calls pick
 * production or test codes by whether the build flavor contains "pro". getAllPlan stores the
 * fetched switch list in the shared config field, and the four switch methods read it, returning
 * their defaults until a fetch has filled it.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter

import android.content.Context

import com.zenvetix.android.update.AbsTerminalHttpCallback
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.bean.InterveneConfigBean
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.zenvetix.android.update.manager.JtUpdateManager
import com.jt.express.web.JtWebViewPlugin
import com.melnetec.dajiahao.jt_dajiahao_flutter.utils.U

import io.flutter.plugin.common.MethodChannel

object VersionController {

    fun init(context: Context) {
        TerminalConsoleManager.getInstance().setLogCallBackListener {
            printDebug("logCallBack: $it")
        }
        JtWebViewPlugin.instance.init(
            context, isDebug = false,
            envMode = if (BuildConfig.FLAVOR.contains("pro")) {
                // The flavor test is a substring match: any flavor name containing "pro" selects
                // mode 2, and every other flavor gets mode 1.
                2
            } else {
                1
            },
            interceptMessageList = listOf(
                "ThemeSettingChannel",// 主题设置
                "FinishPageChannel",  // 退出H5页面
                "LogoutChannel",      // 账号注销
                "FaceVerifyChannel",  // 人脸验证
                "UploadChannel",      // 上传资料
                "NavigationChannel",  // H5跳转app端或者web
                "nativeHideMenuChannel",// 是否隐藏H5右上角菜单
                "SettingEnvChannel",  // 配置环境
                "VersionChannel",     // 版本升级
                "PositionChannel",    // 获取定位信息
                "LogChannel",          // 输出日志
                "APPVersionChannel",   // 获取app版本号
                "RequestPermissionChannel", // 基础权限的获取
                "reportChannel", // 记录埋点信息
                "TaskChannel",          // 任务中心
                "EnterSandyPage",
                "ExitSandyPage" ,
                "OpenFileChannel",         // 打开文件
                "OrientationChannel",       //设置屏幕方向
                "CurrentPageChannel"
            ),
            TerminalOptionsBean(
                appKey = "YOUR_TERMINAL_KEY",
                appCode = BuildConfig.AppCode,
                version = BuildConfig.VERSION_NAME,
                productCode = "jt_DJH_driver",
                deviceNumber = U.generateUniqueDeviceId(context),
                "YOUR_ZIP_PASSWORD_1",
                "YOUR_ZIP_PASSWORD_2"
            )
        )
    }

    fun checkUpdate(activity: MainActivity, userName: String? = "xxxxxxx", hand: Boolean = false){
        println("pxt checkUpdate")
        // Skipped entirely while the update manager reports that its dialog is showing.
        if (!JtUpdateManager.updateDialogIsShowing){
            // For VERSION_NAME "1.2.3" this sends "V1.2.3".
            val versionCode = "V" + BuildConfig.VERSION_NAME
            var updateBean = ReqVersionBean()
            updateBean.versionCode = versionCode
            // The gray key joins the device ID and user name with a comma, and a null userName
            // appears in it as the text "null".
            updateBean.grayCoded = U.generateUniqueDeviceId(activity) + "," + userName
            JtUpdateManager.checkUpdate(activity, updateBean, hand)
        }
    }


    fun checkUpdatePrivacy(activity: MainActivity, userName: String?=""){/*新版本检查*/
        println("pxt checkUpdatePrivacy")
        // Both agreement codes are sent in one request, and userName.toString() turns a null name
        // into the text "null".
        TerminalConsoleManager.getInstance().queryLatestConsultative(
            activity,
            userName = userName.toString(),
            mutableListOf(
                if (BuildConfig.FLAVOR.contains("pro")) "XYBMFEWSRAVQD6" else "XYBMU9XMBACXZH",   //正式环境 或者测试环境
                if (BuildConfig.FLAVOR.contains("pro")) "XYBM0TO81W8RKA" else "XYBMUW6HT5DECC"   //正式环境 或者测试环境
            ),

        )
    }

    fun savePrivacyReadRecord(activity: MainActivity, userName: String?="" , page: String?="" ){
        println("pxt uploadPrivacyReadRecord")
        // Records a reading of the same two agreement codes, with page passed as the operation
        // type, and null arguments become the text "null".
        TerminalConsoleManager.getInstance().recordLoginOrRegisterReadConsultative(
            activity,
            userName = userName.toString(),
            operationType = page.toString(),
             mutableListOf(
                if (BuildConfig.FLAVOR.contains("pro")) "XYBMFEWSRAVQD6" else "XYBMU9XMBACXZH",   //正式环境 或者测试环境
                if (BuildConfig.FLAVOR.contains("pro")) "XYBM0TO81W8RKA" else "XYBMUW6HT5DECC"   //正式环境 或者测试环境
            ),
        )
    }


    fun checkUpdateOnly(activity: MainActivity, callback: MethodChannel.Result){
        println("pxt checkUpdateOnly")
        val versionCode = "V" + BuildConfig.VERSION_NAME
        var updateBean = ReqVersionBean()
        updateBean.versionCode = versionCode
        updateBean.grayCoded = U.generateUniqueDeviceId(activity)
        // Unlike checkUpdate, this sends only the device ID as the gray key, has no dialog check,
        // and passes the SDK's state straight back to the Flutter result.
        TerminalConsoleManager.getInstance().checkUpdateOnly(
            activity,
            updateBean
        ) { state ->
            callback.success(state)
        }
    }
    fun getPrivacy(activity: MainActivity){
        println("pxt getPrivacy")
        try {
            // Only the first agreement code is queried and the response is only logged, and an
            // exception thrown while starting the query is caught and ignored.
            TerminalConsoleManager.getInstance().queryConsultativeByCode(
                activity,
                consultativeCode = if (BuildConfig.FLAVOR.contains("pro")) "XYBMFEWSRAVQD6" else "XYBMU9XMBACXZH",   //正式环境 或者测试环境
                object : AbsTerminalHttpCallback<ConsultativeBean?>() {
                    override fun onSuccess(data: ConsultativeBean?) {
                        println("pxt getPrivacy ${data?.updateTime}")
                    }
                }
            )
        } catch (e: Exception) {
        }
    }



    /**
     * 开关资料配置
     */
    private var config: InterveneConfigBean? = null
    /**
     * Fetches the switch list for this app code into config for the switch methods below. onFinish
     * runs after both success and failure, but not when the query throws before returning, where
     * only the message is logged.
     */
    fun getAllPlan(activity: MainActivity, onFinish: (() -> Unit)? = null) {
        printDebug("pxt getAllPlan");
        try {
            TerminalConsoleManager.getInstance().queryInterveneConfigList(
                activity, BuildConfig.AppCode, listener = object : AbsTerminalHttpCallback<InterveneConfigBean?>(){
                    override fun onSuccess(data: InterveneConfigBean?) {
                        printDebug("pxt getAllPlan：${data}")
                        // A null response also replaces any earlier list, putting every switch
                        // back on its default.
                        config = data
                        onFinish?.invoke()
                    }
                    override fun onFailed(errorCode: Int?, errorMsg: String?) {
                        printDebug("pxt getAllPlan：${errorCode}:${errorMsg}")
                        onFinish?.invoke()
                    }
                }
            )
        } catch (e: Exception) {
            printDebug("pxt getAllPlan：${e.message}")
        }
    }

    // 干预开关：未取到配置或无匹配编码时返回默认值
    fun uploadTodayLog(): Boolean = (config?.list?.firstOrNull { it.interveneCode == "GY93900461" || it.interveneCode == "GY28853894" })?.enable() ?:true
    /**
     * This switch is inverted: an enabled matching entry makes it false, while no config or no
     * match yields true, like the others.
     */
    fun uploadHuoShanLog(): Boolean = !((config?.list?.firstOrNull{ it.interveneCode == "GY06733857" || it.interveneCode == "GY48981334"})?.enable() ?: false)
    fun dropLowTrustLevel(): Boolean = (config?.list?.firstOrNull { it.interveneCode == "GY05132082" || it.interveneCode == "GY54598504"})?.enable() ?: true
    fun dropCacheType(): Boolean = (config?.list?.firstOrNull { it.interveneCode == "GY60255699" || it.interveneCode == "GY42672976"})?.enable() ?: true

}
