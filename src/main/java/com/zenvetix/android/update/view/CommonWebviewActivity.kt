package com.zenvetix.android.update.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.applog.tracker.Tracker
import com.zenvetix.android.update.databinding.DialogAppCommonWebviewActivityBinding

class CommonWebviewActivity: AppCompatActivity() {
    companion object {
        /**
         * No new-task flag is added, so context should be an Activity.
         */
        fun openActivity(context: Context, title: String, url: String) {
            val intent = Intent(context, CommonWebviewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    private val binding by lazy {
        DialogAppCommonWebviewActivityBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")
        // A missing "title" extra leaves the title empty.
        binding.tvTitle.text = title
        binding.llBack.setOnClickListener {
            Tracker.onClick(it)
            finish()
        }
        binding.webview.apply {
            settings.apply {
                javaScriptEnabled = true
                setSupportZoom(true)
                setBuiltInZoomControls(false)
                defaultFontSize = 16
                domStorageEnabled = true
            }
        }
        // Nothing is loaded when the "url" extra is missing.
        url?.let {
            Tracker.loadUrl(binding.webview, it)
        }
    }

    override fun onDestroy() {
        binding.webview.apply {
            // The cache is cleared while the WebView still exists, before super.onDestroy.
            clearCache(true)
        }
        super.onDestroy()
    }

}
