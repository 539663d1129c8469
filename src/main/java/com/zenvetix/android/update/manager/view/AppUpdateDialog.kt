/*
 * Shows a non-cancellable app-update dialog for one VersionBean and runs the update flow from its
 * buttons. The update button opens a store link for "market" URLs, installs an APK that is already
 * complete, or downloads the APK into the external cache through the DownloadManager singleton and
 * installs it when the download completes. The flags hasSilentFile and downloadFinish decide
 * between downloading and installing, and apkFile names the download target. Dismissing the dialog
 * cancels any download for the current link and target file.
 */
package com.zenvetix.android.update.manager.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bytedance.applog.tracker.Tracker
import com.zenvetix.android.download.DownloadListener
import com.zenvetix.android.download.DownloadManager
import com.zenvetix.android.download.db.DbHolder
import com.zenvetix.android.download.db.FileInfo
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.databinding.DialogAppDialogBinding
import com.zenvetix.android.update.enum_.PlanBEnum
import com.zenvetix.android.update.manager.R
import com.zenvetix.android.update.utils.DownLoadFileUtil
import com.zenvetix.android.update.utils.SpUtils

import java.io.File
import java.math.BigDecimal

/**
 * The dialog's behaviour is set by the constructor: checkByUser turns off the strategy-based
 * cancel and skip handling, apkFilePath prefixes the APK file name, fileProviderPath overrides the
 * FileProvider authority, and downFailOpenBrowser picks what happens when a download fails.
 */
class AppUpdateDialog(
    private val updateDialogFragment: AppUpdateDialogFragment,
    private val data: VersionBean,
    private val checkByUser:Boolean = false,
    private val apkFilePath:String = "",
    private val fileProviderPath:String? = null,
    private val downFailOpenBrowser: PlanBEnum = PlanBEnum.NONE,
    private val customMarketPackage:String? = null,
) : Dialog(updateDialogFragment.requireContext(), R.style.UpdateAppDialogStyle) {

    private lateinit var viewBinding:DialogAppDialogBinding
    private var mTaskId:Long? = null
    /**
     * Set only by the download's complete() callback; once true, the update button installs
     * instead of downloading again.
     */
    private var downloadFinish:Boolean = false
    /**
     * Stays null when there is no external cache directory, and then apkFile is never assigned.
     */
    private var pathRoot:String? = null
    private var apkFile:File? = null
    private val tag = "AppUpdateDialog"

    /**
     * True when a silent-download file for this version exists and its database record shows its
     * full size reached.
     */
    private var hasSilentFile:Boolean = false

    /**
     * State of the "skip this version" toggle, which is only shown for strategy code "2".
     */
    private var skipSelect:Boolean = false

    init {
        viewBinding = DialogAppDialogBinding.inflate(LayoutInflater.from(context))
        setContentView(viewBinding.root)
        window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.CENTER)
        }

        // The user can leave only through the dialog's own buttons, because both the hosting
        // fragment and the dialog are made non-cancelable.
        updateDialogFragment.isCancelable = false
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Clears the shared DownloadManager before this dialog starts any download of its own.
        DownloadManager.getInstance().clear()

        context?.let {
            initFilePath(it)
            initView(it)
        }
    }

    /**
     * Cancels the download keyed by the link and target path before closing, so closing
     * mid-download stops it; this also runs for the cancel button.
     */
    override fun dismiss() {
        DownloadManager.getInstance().cancel(data.downloadLink,apkFile?.absolutePath)
        super.dismiss()
    }

    private fun initFilePath(context: Context){
        pathRoot = context.externalCacheDir?.absolutePath
        if(pathRoot?.isNotBlank() == true){
            // For example, with apkFilePath "app" and versionCode "1.2.0", the target becomes
            // <externalCache>/ApkFile/app_1.2.0.apk.
            val path = pathRoot!! + "/ApkFile/"
            if(!File(path).exists()){
                File(path).mkdirs()
            }

            apkFile = File(path+ apkFilePath + "_" + data.versionCode+ ".apk")
            Log.d(tag,apkFile?.path ?: "")
        }
    }

    private fun initView(context: Context){
        viewBinding.tvVersion.text = data.versionCode
        // Tapping the version label opens the download link in whatever app handles ACTION_VIEW;
        // failures are only logged.
        viewBinding.tvVersion.setOnClickListener {
            Tracker.onClick(it)
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(data.downloadLink)
                context.startActivity(intent)
            }catch (e:Throwable){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("用户点击版本号跳转浏览器下载报错,报错的原因,${e.message}")
                e.printStackTrace()
            }
        }

        viewBinding.tvContent.let {
            it.text = data.updatePresentation
            it.movementMethod = ScrollingMovementMethod.getInstance()
        }

        viewBinding.btnCancel.setOnClickListener {
            Tracker.onClick(it)
            TerminalConsoleManager.getInstance().logCallBack?.invoke("用户取消更新")
            // The skipped version is saved only when the dialog was not opened by the user, the
            // strategy code is "2" and the skip toggle is on.
            if(!checkByUser && data.updateStrategy?.code.equals("2") && skipSelect){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("用户取消更新,并勾选了弱提示跳过当前版本更新")
                data.versionCode?.let { versionCode -> SpUtils.saveSkipVersion(versionCode) }
            }
            dismiss()
        }

        val file = DownLoadFileUtil.getSilentFile(context,apkFilePath,data.versionCode)
        if(file.exists()){
            val db = DbHolder(context)
            // The record is looked up by the digest of the link joined with the file's absolute
            // path, so a file downloaded from a different link does not match.
            val fileInfo: FileInfo? = db.getFileInfo(DownloadManager.digest(data.downloadLink + file.absolutePath))
            // A file counts as complete only when the stored download position equals the stored
            // size; a partial file leaves the download flow in place.
            if(fileInfo != null && fileInfo.downloadLocation == fileInfo.size){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("本地已存在该文件，当前认定${this.data.versionCode}已经静默下载完成")
                Log.d(tag,"本地已存在该文件，当前认定${this.data.versionCode}已经静默下载完成")
                hasSilentFile = true
                viewBinding.btnCancel.text = context.getString(R.string.update_dialog_install_skip)
                viewBinding.btnUpdate.text = context.getString(R.string.update_dialog_install_rightnow)
                viewBinding.tvSilentHint.visibility = View.VISIBLE
            }
        }

        viewBinding.btnUpdate.setOnClickListener {
            Tracker.onClick(it)
            // A blank link stops here before any market, download or install step is tried.
            if(this.data.downloadLink.isNullOrBlank()){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("下载连接返回为空,无法下载")
                return@setOnClickListener
            }
            if(this.data.downloadLink?.startsWith("market") == true){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("当前版本为跳转谷歌市场")
                goGoogleMarket()
                return@setOnClickListener
            }
            // A silent file or a finished download skips the network and installs straight away.
            if (!hasSilentFile && !downloadFinish) {
                update()
            } else {
                TerminalConsoleManager.getInstance().logCallBack?.invoke("已下载完成,直接安装,不再进行下载")
                installApk()
            }
        }
        // Code "0" with no user check hides the cancel button and its divider, so the user can
        // only update.
        if(!checkByUser && data.updateStrategy?.code.equals("0")){
            hideCancel()
        }else{
            if(!checkByUser &&data.updateStrategy?.code.equals("2")){
                viewBinding.llSkip.visibility = View.VISIBLE
                viewBinding.llSkip.setOnClickListener {
                    Tracker.onClick(it)
                    skipSelect = !skipSelect
                    viewBinding.llSkipIvBg.setBackgroundResource(if(skipSelect) R.drawable.update_dialog_cb_select else R.drawable.update_dialog_cb_nor)
                    viewBinding.ivSkip.visibility = if(skipSelect) View.VISIBLE else View.GONE
                }
            }
        }
    }

    private fun goGoogleMarket(){
        try {
            val uri = Uri.parse(data.downloadLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A blank customMarketPackage falls back to the default store package; setting a
            // package means the intent fails when that app is missing, and the failure is reported
            // in a toast.
            if(customMarketPackage.isNullOrBlank()){
                intent.setPackage("com.android.vending")
            }else{
                intent.setPackage(customMarketPackage)
            }

            // NEW_TASK lets the start succeed even when the dialog's context is not an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context?.startActivity(intent)
        }catch (e:Exception){
            TerminalConsoleManager.getInstance().logCallBack?.invoke("跳转谷歌应用市场报错,原因:${e.message}")
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideCancel(){
        viewBinding.btnCancel.visibility = View.GONE
        viewBinding.viewLine.visibility = View.GONE
    }


    @SuppressLint("SetTextI18n")
    private fun update(){
        // A link whose path exists but does not end in ".apk" is rejected
        if (data.downloadLink.isNullOrBlank() || (data.downloadLink?.let { Uri.parse(it).path?.endsWith(".apk") == false } == true) ){
            Toast.makeText(context,context?.getString(R.string.update_dialog_url_error),Toast.LENGTH_SHORT).show()
            TerminalConsoleManager.getInstance().logCallBack?.invoke("链接配置异常,无法更新")
            return
        }
        // Checked after the link test, so a bad link shows the URL error even when offline.
        if(!getNetStatus(context)){
            Toast.makeText(context,context?.getString(R.string.update_dialog_network_error),Toast.LENGTH_SHORT).show()
            TerminalConsoleManager.getInstance().logCallBack?.invoke("网络异常,无法更新")
            return
        }

        viewBinding.tvProgress.text = "0"

        // The button row is swapped for the progress view; onFail and complete swap them back.
        viewBinding.llUpdateBtn.visibility = View.GONE
        viewBinding.llLoading.visibility = View.VISIBLE
        DownloadManager.getInstance().download(
            context,
            data.downloadLink,
            apkFile?.absolutePath,
            object : DownloadListener {
                override fun onProgress(total: Long, progress: Long) {
                    Log.e(tag, "$total,$progress")
                    // Progress is a whole percentage from Long division: total 1000 and progress 5
                    // give 500/1000 = 0, shown as "0".
                    if (total > 0) {
                        viewBinding.tvProgress.text = round((progress * 100 / total).toString())
                    }
                }

                override fun onFail(errorInfo: String?) {
                    viewBinding.llUpdateBtn.visibility = View.VISIBLE
                    viewBinding.llLoading.visibility = View.GONE
                    Log.e(tag, errorInfo ?: "下载失败")
                    when(downFailOpenBrowser){
                        PlanBEnum.NONE ->{
                            TerminalConsoleManager.getInstance().logCallBack?.invoke("下载失败,吐司提示,失败原因:${errorInfo}")
                            Toast.makeText(context, errorInfo ?: context?.getString(R.string.update_dialog_download_error),Toast.LENGTH_SHORT).show()
                        }
                        PlanBEnum.DIALOG_HINT ->{
                            // The browser dialog appears only when the shown percentage is still
                            // "0", for example when the download fails before reaching 1%.
                            if(viewBinding.tvProgress.text.toString() == "0"){
                                TerminalConsoleManager.getInstance().logCallBack?.invoke("下载失败,触发弹框提示跳转浏览器预案")
                                context?.let { AppUpdateOpenBrowserDialog(it, data).show() }
                            }
                        }
                        else ->{}
                    }

                }

                override fun repeat() {
                    Log.e(tag, "下载重复")
                }

                // Marks the download finished and installs right away; a later update tap also
                // installs, because downloadFinish is now true.
                override fun complete() {
                    TerminalConsoleManager.getInstance().logCallBack?.invoke("下载成功")
                    Log.e(tag, "下载完成")
                    mTaskId = null
                    downloadFinish = true
                    viewBinding.llUpdateBtn.visibility = View.VISIBLE
                    viewBinding.llLoading.visibility = View.GONE
                    viewBinding.btnUpdate.text = context.getString(R.string.update_dialog_install_rightnow)
                    installApk()
                }

            })
    }

    /**
     * Returns false when the service, the active network or its capabilities are missing, and
     * otherwise whether that network has the internet capability.
     */
    private fun getNetStatus(context: Context?): Boolean{
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.let {
            val capabilities = it.activeNetwork?.let { network -> it.getNetworkCapabilities(network) }
            capabilities?.let {cap ->
                cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        } ?: false
    }

    /**
     * A string without "." is returned unchanged; otherwise it is rounded half-up to two places,
     * so "12.345" becomes "12.35".
     */
    private fun round(v: String):String{
        if(!v.contains(".")){
            return v
        }
        val bg = BigDecimal(v)
        return bg.setScale(2, BigDecimal.ROUND_HALF_UP).toString()
    }

    /**
     * Public so the owner can call it again, for example after returning from the unknown-sources
     * settings screen opened below.
     */
    fun installApk(){

        // The silent file wins over apkFile whenever hasSilentFile is set.
        val file = if(hasSilentFile){
            DownLoadFileUtil.getSilentFile(context,apkFilePath,data.versionCode)
        }else{
            apkFile
        }
        if(file == null){
            TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:目标文件找不到")
        }
        file?.let{ tempFile ->
            try{
                context?.packageManager?.let { pm ->
                    val info = pm.getPackageArchiveInfo(tempFile.absolutePath, 0)
                    info?.let {
                        val pkName = it.packageName
                        // Only an APK with the same package name as the running app is installed;
                        // any other is refused and logged.
                        if(!TextUtils.equals(pkName,context.packageName)){
                            TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:包名不匹配")
                            Log.e(tag,"包名不对，下载的包名${pkName}，应用自身包名${context.packageName}")
                            return
                        }
                        // Only API levels O up to, but not including, R check the install
                        // permission here; on those levels, when it is missing, the settings
                        // screen is started through the fragment and installation stops.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !pm.canRequestPackageInstalls()){
                            val uri: Uri = Uri.parse("package:" + context.packageName)
                            val intent: Intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri
                            )
                            updateDialogFragment.startActivityForResult(intent, APP_UPDATE_INSTALL_REQ)
                            TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:未知应用权限未打开")
                            return
                        }
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        // The authority defaults to "<packageName>.fileprovider" and must match a
                        // provider declared for the app, or getUriForFile throws and the catch
                        // below logs it.
                        val uri = FileProvider.getUriForFile(context,if(fileProviderPath.isNullOrEmpty()) context.packageName + ".fileprovider" else fileProviderPath ?: "",tempFile)
                        intent.setDataAndType(uri, "application/vnd.android.package-archive")
                        context.startActivity(intent)
                    }
                }

            }catch (e:Throwable){
                TerminalConsoleManager.getInstance().logCallBack?.invoke("安装报错,报错原因:${e.message}")
                e.printStackTrace()
            }
        }
    }

    companion object{

        /**
         * Request code passed to startActivityForResult when the unknown-sources settings screen
         * is opened.
         */
        const val APP_UPDATE_INSTALL_REQ = 911

    }
}
