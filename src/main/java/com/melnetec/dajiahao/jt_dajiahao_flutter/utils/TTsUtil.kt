/*
 * Wraps one shared text-to-speech controller from the qcloudtts library. init configures the
 * controller from this object's fields, registers a result listener, then creates the media
 * player, and playTTs submits text for synthesis. Synthesized audio arrives in the listener, which
 * logs any subtitle data and then either queues the bytes on mediaPlayer for playback or, when
 * isPlay is false, writes them to a temp file. init must run before playTTs, which does nothing
 * while the controller is null. Status and errors reach no caller and are only printed through
 * ShowMsg.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.content.Context
import com.tencent.cloud.libqcloudtts.MediaPlayer.QCloudMediaPlayer
import com.tencent.cloud.libqcloudtts.MediaPlayer.QCloudPlayerCallback
import com.tencent.cloud.libqcloudtts.MediaPlayer.QPlayerError
import com.tencent.cloud.libqcloudtts.TtsController
import com.tencent.cloud.libqcloudtts.TtsError
import com.tencent.cloud.libqcloudtts.TtsMode
import com.tencent.cloud.libqcloudtts.TtsResultListener
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.QCloudOfflineAuthInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import org.json.JSONObject

object TTsUtil {
    /**
     * Volatile so that a thread calling playTTs sees the controller that init assigned on another
     * thread; it stays null until init runs.
     */
    @Volatile
    private var mTtsController: TtsController? = null
    /**
     * Read only once, when init passes it to the controller, so it must be set before init to take
     * effect.
     */
    internal var mTtsmode = TtsMode.ONLINE
    /**
     * Speed, volume, voice type and language are read only in init, which pushes them to the
     * controller; nothing in this object changes them afterwards.
     */
    private var mVoiceSpeed: Float = 0.0f
    private var mVoiceVolume: Float = 0.0f
    private var mVoiceType = 501001

    private var mPrimaryLanguage = 1
    private var mConnectTimeout = 15000 // 连接超时时间
    private var mReadTimeout = 30000 // 读取超时时间
    private var mCheckNetworkIntervalTime = 300

    /**
     * Set to true only by a successful offline authorization callback; a failed callback leaves
     * the earlier value unchanged.
     */
    internal var isOfflineAuth = false // 离线授权结果
    /**
     * Checked each time synthesized data arrives. playTTs forces it to true, so the save-to-file
     * branch runs only if other code sets it to false while results are still arriving.
     */
    internal var isPlay = true   // 是否播放，false只合成并保存音频到本地
    /**
     * Created at the end of init, after the controller's init call, so data callbacks that arrive
     * before it exists are dropped.
     */
    internal var mediaPlayer: QCloudMediaPlayer? = null

    /**
     * Returns silently if init has not run. Otherwise results come back through the listener
     * registered in init, and an error returned directly by synthesize is only logged.
     */
    fun playTTs(ttsText: String) {
        if (mTtsController == null) return
        isPlay = true
        val e: TtsError? = mTtsController!!.synthesize(ttsText)
        if (e != null) {
            ShowMsg("合成发生错误:" + e.message)
        }
    }
    /**
     * 初始化tts引擎
     *
     */
    fun init(context: Context){
        ShowMsg("init")
        mTtsController = TtsController.getInstance()
        mTtsController!!.setSecretId("YOUR_SECRET_ID")
        mTtsController!!.setSecretKey("YOUR_SECRET_KEY")

        mTtsController!!.setOnlineProjectId(0)   // 项目id
        mTtsController!!.setOnlineVoiceSpeed(mVoiceSpeed)
        mTtsController!!.setOnlineVoiceVolume(mVoiceVolume)
        mTtsController!!.setOnlineVoiceType(mVoiceType)
        mTtsController!!.setOnlineVoiceLanguage(mPrimaryLanguage) // 主语言

        mTtsController!!.setConnectTimeout(mConnectTimeout)
        mTtsController!!.setReadTimeout(mReadTimeout)
        mTtsController!!.setCheckNetworkIntervalTime(mCheckNetworkIntervalTime)

        // Requests subtitles, which the respJson overload of onSynthesizeData reads from
        // Response.Subtitles.
        mTtsController!!.setOnlineParam("EnableSubtitle", true)// 控制是否返回字幕

        // 初始化tts
        mTtsController!!.init(context,  mTtsmode, object : TtsResultListener {

            override fun onError(error: TtsError, utteranceId: String, text: String) {
                // Logs the server error and its raw response when there is one, otherwise the SDK
                // code and message; an attached throwable is logged in both cases. No retry or
                // state change follows.
                ShowMsg("onError: " + error.code + ":" + error.message + ":" + utteranceId)
                if (error.serviceError != null) {
                    ShowMsg("Server response error：" + error.serviceError.code + ":" + error.serviceError.message)
                    if (error.serviceError.response != null) {
                        ShowMsg("Server response :" + error.serviceError.response)
                    }
                } else {
                    ShowMsg("合成失败：" + error.code + ":" + error.message)
                }
                if (error.throwable != null) {
                    ShowMsg("Throwable err：" + error.throwable)
                }
            }

            override fun onSynthesizeData(
                bytes: ByteArray,
                utteranceId: String,
                text: String,
                engineType: Int,
                requestId: String,
                respJson: String
            ) {
                ShowMsg("success:data length=" + bytes.size + "   text = " + text +"    requestId = "+ requestId)
                try {
                    // A missing Response or Subtitles object makes getJSONObject throw; the catch
                    // only logs it, and the audio handling below still runs.
                    val body = JSONObject(respJson)
                    val subtitles = body.getJSONObject("Response").getJSONObject("Subtitles")
                    ShowMsg("Subtitles: $subtitles")
                } catch (e: Exception) {
                    ShowMsg(e.message)
                }

                if (isPlay) {
                    // Audio is discarded if the player has not been created yet.
                    if (mediaPlayer == null) return
                    val error: QPlayerError? =
                        mediaPlayer!!.enqueue(bytes, text, utteranceId, respJson)
                    if (error != null)
                        ShowMsg("mediaPlayer enqueue error" + error.getmMessage())
                } else {
                    // 保存到文件
                    try {
                        // Engine type 1 gets a .wav suffix and any other value gets .mp3;
                        // createTempFile places the file in the default temp directory under a
                        // generated unique name.
                        val file: File = if (engineType == 1) {
                            File.createTempFile("temp", ".wav")
                        } else {
                            File.createTempFile("temp", ".mp3")
                        }
                        val outputStream: OutputStream = FileOutputStream(file)
                        outputStream.write(bytes)
                        outputStream.flush()
                        outputStream.close()
                        ShowMsg("合成成功,保存音频文件路径为：$file")
                    } catch (e: IOException) {
                        ShowMsg("合成成功,保存音频文件失败：$e")
                        return
                    }
                }
            }

            // This shorter overload only logs sizes and ids; playback and saving happen only in
            // the overload that also receives requestId and respJson.
            override fun onSynthesizeData(bytes: ByteArray, utteranceId: String, text: String, engineType: Int) {
                ShowMsg("onSynthesizeData: " + bytes.size + ":" + utteranceId + ":" + text + ":" + engineType)

            }

            override fun onSynthesizeData(bytes: ByteArray, utteranceId: String, text: String, engineType: Int, requestId: String) {

            }

            // Streamed chunks are ignored.
            override fun onChunk(chunk: ByteBuffer) {

            }

            override fun onOfflineAuthInfo(offlineAuthInfo: QCloudOfflineAuthInfo) {
                offlineAuthInfo.toString()
                // Success is decided by comparing error codes with OFFLINE_AUTH_SUCCESS; both
                // branches log the expiry time, device id, response and authorized voice list.
                if (offlineAuthInfo.getError().getCode() == AuthErrorCode.OFFLINE_AUTH_SUCCESS.getCode()) {
                    isOfflineAuth = true
                    ShowMsg(
                        """
                    tts离线引擎授权成功
                    到期时间：${offlineAuthInfo.getExpireTime()}
                    deviceid：${offlineAuthInfo.getDeviceId()}
                    debug info:${offlineAuthInfo.getResponse()}
                    auth voice list:${offlineAuthInfo.getVoiceAuthList()}
                    """.trimIndent()
                    )
                } else {
                    ShowMsg("tts离线引擎授权失败:" + offlineAuthInfo.getError().getMessage()
                            + " \n                            到期时间：" + offlineAuthInfo.getExpireTime()
                            + "\n                            deviceid：" + offlineAuthInfo.getDeviceId()
                            + "\n                            debug info:" + offlineAuthInfo.getResponse()
                            + "\n                            auth voice list:" + offlineAuthInfo.getVoiceAuthList())
                }
            }
        })

        // Player callbacks only log state changes; none of them feed back into synthesis or into
        // the flags above.
        mediaPlayer =
            QCloudMediaPlayer(object : QCloudPlayerCallback {
                override fun onTTSPlayStart() {
                    ShowMsg("开始播放")
                }

                override fun onTTSPlayWait() {
                    ShowMsg("播放完成，等待音频数据")
                }

                override fun onTTSPlayResume() {
                    ShowMsg("恢复播放")
                }

                override fun onTTSPlayPause() {
                    ShowMsg("暂停播放")
                }

                override fun onTTSPlayNext(text: String, utteranceId: String) {
                    ShowMsg("即将播放:$utteranceId:$text")
                }

                override fun onTTSPlayStop() {
                    ShowMsg("播放停止或手动取消")
                }

                override fun onTTSPlayError(error: QPlayerError) {
                    ShowMsg("播放器发生异常:" + error.getmCode() + ":" + error.getmMessage())
                }

                override fun onTTSPlayProgress(currentWord: String, currentIndex: Int) {
                    ShowMsg("onTTSPlayProgress:|$currentWord|$currentIndex")
                }
            })
    }




    /**
     * A null message, such as one from an exception that has no message, prints as the text null
     * after the tag prefix.
     */
    fun ShowMsg(msg: String?) {
        println("pxt tts:$msg")
    }
}
