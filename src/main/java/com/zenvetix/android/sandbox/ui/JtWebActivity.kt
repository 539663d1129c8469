/*
 * Hosts one web view that loads a URL passed in the launching intent. The companion start method
 * stores the URL under URL_KEY and picks how to launch. The base class then binds the view model,
 * attaches the progress bar, styles the system bars, and finally loads the URL through Tracker.
 * Back presses go to the web view first.
 */
package com.zenvetix.android.sandbox.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.bytedance.applog.tracker.Tracker
import com.gyf.immersionbar.ImmersionBar
import com.zenvetix.android.sandbox.R
import com.zenvetix.android.sandbox.databinding.ActivityJtWebContainerBinding

class JtWebActivity : BaseWebActivity<ActivityJtWebContainerBinding, JtWebViewModel>(
    ActivityJtWebContainerBinding::inflate
) {

    private lateinit var viewModel: JtWebViewModel

    companion object {
        fun start(context: Context, url: String, requestCode: Int? = null) {
            val intent = Intent(context, JtWebActivity::class.java)
            intent.putExtra(URL_KEY, url)
            // Only an Activity can start for a result, and without a request code it starts
            // normally. Other contexts need FLAG_ACTIVITY_NEW_TASK.
            if (context is Activity) {
                requestCode?.let {
                    context.startActivityForResult(intent, it)
                } ?: let {
                    context.startActivity(intent)
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }

        const val URL_KEY = "URL_KEY"
        const val JT_NATIVE_CALL_H5_API = "jtNativeCallH5Api"
    }

    override fun initViewModel() {
        // Set before the view model is bound so that observable data in the layout follows this
        // activity's lifecycle.
        binding.lifecycleOwner = this
        viewModel =
            ViewModelProvider(this).get(JtWebViewModel::class.java)
        binding.viewModel = viewModel
    }

    override fun initView() {
        binding.jtWv.setProgressBar(binding.jtWvProgress)
        setTheme()
    }

    fun setTheme(
        isFullScreen: Boolean = false,
        isDarkFont: Boolean = true,
        navigationBarColor: Int = R.color.navigation_white
    ) {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .fitsSystemWindows(!isFullScreen)
            .navigationBarColor(navigationBarColor)
            .statusBarDarkFont(isDarkFont)
            .init()
    }

    override fun initData() {
        // A missing extra becomes an empty string, which is still passed on to load.
        val url = intent.getStringExtra(URL_KEY)?:""
        Tracker.loadUrl(binding.jtWv, url)
    }

    override fun onBackPressed() {
        binding.jtWv.onBack {
            Log.i("JtWebSandboxClient", "onBackPressed $it")
            // The activity's default back behaviour runs only when the callback reports false.
            if (!it) super.onBackPressed()
        }
    }

}
