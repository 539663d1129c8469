/*
 * Loading dialog that shows a message over a transparent, centered, wrap-content window. The
 * message is cached because LoadingDialog sets it before show(), when the layout doesn't exist
 * yet; onCreate then applies the cached text or a default.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.widget

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.melnetec.dajiahao.jt_dajiahao_flutter.R

class LottieDialog(context: Context) : AlertDialog(context, R.style.AnimateDialog) {

    private var message: CharSequence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window is set up before the content view, giving no decor padding and no frame
        // behind the layout.
        setLayout()
        setContentView(R.layout.dialog_lottie)
        try {
            // A null message falls back to the default loading text.
            findViewById<TextView>(R.id.tvContent).text = message ?: "加载中..."
        } catch (ignore: Exception) {
        }
    }

    private fun setLayout() {
        val window = window
        if (null != window) {
            window.decorView.setPadding(0, 0, 0, 0)
            //设置背景
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val attributes = window.attributes
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes.gravity = Gravity.CENTER
            window.attributes = attributes
        }
    }

    override fun setMessage(message: CharSequence?) {
        super.setMessage(message)
        // Cached so onCreate can apply text that was set before the layout existed.
        this.message = message
        try {
            // Before onCreate the view lookup can fail; the exception is swallowed and the cached
            // message is used later.
            findViewById<TextView>(R.id.tvContent).text = message
        } catch (ignore: Exception) {
        }
    }
}
