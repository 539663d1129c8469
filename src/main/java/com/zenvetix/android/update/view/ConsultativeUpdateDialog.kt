package com.zenvetix.android.update.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bytedance.applog.tracker.Tracker
import com.zenvetix.android.update.R
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.ConsultativeBean
import com.zenvetix.android.update.databinding.DialogAppConsultativeUpdateBinding
import kotlin.system.exitProcess

/**
 * This dialog blocks the user: they either agree, or the process exits.
 */
class ConsultativeUpdateDialog(private val context: Context, private val resultList: List<ConsultativeBean>, submitCallBack: () -> Unit) :
    Dialog(context, R.style.UpdateAppDialogStyle) {
    private val viewBinding by lazy { DialogAppConsultativeUpdateBinding.inflate(LayoutInflater.from(context)) }

    init {
        setContentView(viewBinding.root)
        window?.apply {
            this.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            this.setGravity(Gravity.CENTER)
        }
        setCanceledOnTouchOutside(false)
        // Neither the back key nor a touch outside closes it, so only the two buttons can.
        setCancelable(false)
        val title = getTitle()
        val content = getTextContent()
        viewBinding.tvTitle.text = title
        viewBinding.tvContent.movementMethod = LinkMovementMethod.getInstance()
        val htmlSpannable = Html.fromHtml(content)
        val spannableStringBuilder = SpannableStringBuilder(htmlSpannable)
        // 获取内容中所有的链接
        val urlSpans = htmlSpannable.getSpans(0, htmlSpannable.length, URLSpan::class.java)
        var index = 0
        // Each link is paired with a list item by position. The n-th link takes the n-th item's
        // name as its page title. This relies on getTextContent writing exactly one link per item,
        // in list order.
        for (urlSpan in urlSpans) {
            val url = urlSpan.url
            val customSpan = CustomUrlSpan(resultList[index++].consultativeName, url)
            spannableStringBuilder.setSpan(customSpan, htmlSpannable.getSpanStart(urlSpan),
                htmlSpannable.getSpanEnd(urlSpan),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.removeSpan(urlSpan)
        }
        viewBinding.tvContent.text = spannableStringBuilder

        viewBinding.tvCancel.setOnClickListener {
            Tracker.onClick(it)
            TerminalConsoleManager.getInstance().logCallBack?.invoke("协议更新弹框，用户点击了不同意")
            // Declining ends the whole process with status 0. The decline is logged only when a
            // log callback is set.
            exitProcess(0)
        }

        viewBinding.tvSubmit.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
            submitCallBack.invoke()
        }
    }

    private fun getTitle(): String {
        val tag = StringBuilder()
        resultList.forEach {
            // For example, items named A and B give "[A][B]" followed by the hint string.
            tag.append("[${it.consultativeName}]")
        }
        val hint = context.getString(R.string.update_consultative_dialog_title_hint)
        return tag.append(hint).toString()
    }

    private fun getTextContent(): String {
        val builder = StringBuilder("<p>")
        resultList.forEach {
            // Items A (url u1) and B (url u2) give <p><a href="u1" ...>[A]</a><a href="u2"
            // ...>[B]</a>hint</p>.
            builder.append("<a href=\"${it.presentationUrl}\" target=\"_blank\">")
            builder.append("[${it.consultativeName}]")
            builder.append("</a>")
        }
        val hint = context.getString(R.string.update_consultative_dialog_content_hint)
        return builder.append(hint).append("</p>").toString()
    }

    private inner class CustomUrlSpan constructor(
        var title: String?,
        var url: String
    ) :
        ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            // This sets a fixed link colour with no underline in place of the default link style.
            ds.color = Color.parseColor("#175BEF") // 设置链接文本颜色
            ds.isUnderlineText = false // 设置是否显示下划线
        }

        override fun onClick(widget: View) {
            // The page opens in the app's own WebView screen. A null name becomes an empty title.
            CommonWebviewActivity.openActivity(context, title ?: "", url)
        }
    }
}
