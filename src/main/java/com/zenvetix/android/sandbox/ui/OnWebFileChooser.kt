package com.zenvetix.android.sandbox.ui

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * 文件选择接口
 */
interface OnWebFileChooser {

    /**
     * <p>Tell the client to show a file chooser.</p>
     *
     * <p>This is called to handle HTML forms with 'file' input type, in response
     * to the user pressing the "Select File" button.
     * To cancel the request, or to handle the request elsewhere,
     * call {@code filePathCallback.onReceiveValue(null)} and return true.</p>
     *
     * <p>To select a different set of files,call
     * {@code filePathCallback.onReceiveValue(filePaths)}with a Uri array
     * containing the paths to be uploaded,or null to cancel the request.</p>
     *
     * <p>The WebView may request that certain files be made accessible to it.
     * The host application should perform the following:
     *
     * <ul>
     * <li>Verify that the requested files do not violate any
     * security policy of the application.For example, when handling a <em>content:</em>
     * URI, the application should verify that the underlying file is allowed to be read.</li>
     * </ul>
     * </p>
     *
     * <p>The application must allow read access to each URI in <em>filePaths</em>.</p>
     *
     * <p>If {@code mode} is {@code FileChooserParams.MODE_OPEN_MULTIPLE},
     * multiple files are available to read,otherwise,only a single file is available
     * to read.</p>
     *
     * @param webView The WebView instance that is initiating the request.
     * @param filePathCallback Invoke this callback to supply the list of paths to files
     * to be uploaded, or null to cancel.
     * @param fileChooserParams Describes the mode of file chooser to be opened, and options
     * to be used with it.
     * @return true if {@code filePathCallback} will be invoked, false to use default logic
     * (i.e.the WebView request will be cancelled.
     */
    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>?>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean

}
