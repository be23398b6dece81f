/*
 * Writes session data into a WebView's localStorage before loading a target URL. onPageFinished
 * starts the injection in two cases: on the first finished page, and when the login page finishes
 * while the stored access token differs from the last one injected. setLocalStorageItemsAndLoadUrl
 * sets idToken, database and customer from UserPrefModel one after another. Each write runs in the
 * callback of the previous evaluateJavascript. Only after the last write does it clear isFirstLoad
 * and load url. That load fires onPageFinished again, which injects again only if one of the two
 * cases holds anew.
 */
package ag.h20.customerapp.webview

import ag.h20.customerapp.model.UserPrefModel
import android.content.Context
import android.graphics.Bitmap
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class H20WebViewClient(
    webView: WebView, private val context: Context, url: String
) : WebViewClient() {
    private var mWebView: WebView? = webView
    private var url: String = url
    /**
     * Stays true until the whole chain completes, so a page finishing meanwhile starts the
     * injection again.
     */
    private var isFirstLoad: Boolean = true
    /**
     * The token used by the last injection, compared with the current one to decide whether the
     * login page needs a fresh injection.
     */
    private var injectedToken: String? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * Tokens are injected on the first page and whenever the login page comes back with a token
     * not injected yet, then the target URL is reloaded so it starts with them present.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        if (isFirstLoad || (url == "https://admin.portal.example/login" && injectedToken != UserPrefModel.accessToken)) {
            setLocalStorageItemsAndLoadUrl()
        }
        super.onPageFinished(view, url)
    }

    private fun setLocalStorageItemsAndLoadUrl(){
        // Recorded before the scripts run, so a login page finishing mid-chain with the same token
        // does not start a second chain.
        injectedToken = UserPrefModel.accessToken
        mWebView!!.evaluateJavascript(
            "localStorage.setItem('idToken','${UserPrefModel.accessToken}');",
            object : ValueCallback<String> {
                override fun onReceiveValue(s: String?) {
                    // Nesting in callbacks keeps the order, so the target URL loads only after all
                    // three items are set.
                    mWebView!!.evaluateJavascript(
                        "localStorage.setItem('database','${UserPrefModel.instance}');",
                        object : ValueCallback<String> {
                            override fun onReceiveValue(s: String?) {
                                mWebView!!.evaluateJavascript(
                                    "localStorage.setItem('customer','${UserPrefModel.customer}');",
                                    object : ValueCallback<String> {
                                        override fun onReceiveValue(s: String?) {
                                            isFirstLoad = false
                                            mWebView!!.loadUrl(url)
                                        }
                                    })
                            }
                        })
                }
            })
    }
}
