/*
 * Web view client for the link screen. It records the URL being loaded, mirrors page start and
 * finish into the view model's loading flag, and turns SSL errors and main-frame load errors into
 * the custom error view. Load errors are also reported through errorHandler, and some of them
 * finish the hosting activity, which is held only through a weak reference.
 */
package com.raltetia.roktsdk.internal.linkscreen

import android.app.Activity
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.raltetia.roktsdk.internal.util.Constants.DiagnosticsErrorType
import com.raltetia.roktsdk.internal.util.Constants.DiagnosticsErrorType.WEBVIEW
import com.raltetia.roktsdk.internal.viewmodel.LinkViewModel

import java.lang.ref.WeakReference

@Suppress("DEPRECATION")
internal class LinkWebViewClient(
    private val activity: WeakReference<Activity>,
    private val linkViewModel: LinkViewModel,
    private val errorHandler: (type: DiagnosticsErrorType, exception: Exception) -> Unit,
) : WebViewClient() {

    /**
     * Holds the last URL seen by shouldOverrideUrlLoading. It stays empty until then, so
     * onReceivedError falls back to the web view's current URL.
     */
    private var url: String = ""
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        this.url = url
        return linkViewModel.shouldOverrideUrlLoading(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Stays true from page start until onPageFinished sets it back to false.
        linkViewModel.loadingStatusLiveData.value = true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        linkViewModel.loadingStatusLiveData.value = false
    }

    /**
     * Any certificate error replaces the page with the custom error view and reports nothing
     * through errorHandler.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        view?.showCustomError()
    }

    /**
     * Reports main-frame load errors, shows the custom error page and closes the
     * activity when the error calls for it.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        val brokenUrl = if (url == "") {
            view?.url
        } else {
            url
        }

        // Only main-frame failures are handled, and isForMainFrame needs API 21, so subresource
        // errors and older devices fall through without action.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request?.isForMainFrame == true) {

            view?.showCustomError()

            // From API 23 the error description is available and is included in the report.
            if (SDK_INT >= Build.VERSION_CODES.M) {
                errorHandler.invoke(
                    WEBVIEW,
                    Exception(
                        "${linkViewModel.errorDetails}  ,brokenUrl: $brokenUrl " +
                            "${error?.description}"
                    )
                )
                // A null description closes the activity. Otherwise the activity closes only when
                // errorShouldCloseBrowser returns true for the description text.
                error?.description?.let {

                    if (errorShouldCloseBrowser(it.toString())) {
                        finishActivitySafely()
                    }
                } ?: finishActivitySafely()
            } else {
                // Below API 23 only the error's toString is reported, and the activity is always
                // finished.
                errorHandler.invoke(
                    WEBVIEW,
                    Exception(
                        "${linkViewModel.errorDetails}  ,brokenUrl: $brokenUrl error " +
                            "message is not eligible to be collected on version 23 or " +
                            "below: ${error?.toString()}"
                    )
                )
                finishActivitySafely()
            }
        }
    }

    /**
     * Does nothing when the activity has already been collected.
     */
    private fun finishActivitySafely() {
        activity.get()?.finish()
    }
}
