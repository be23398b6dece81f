/*
 * Exposes methods that page JavaScript can call through @JavascriptInterface. These calls arrive
 * on a WebView background thread, so each method posts its view changes to the main dispatcher
 * with GlobalScope. shouldStopLoading hides the wave loader, ends the swipe refresh and shows the
 * WebView. showToast shows the WebView and a toast.
 */
package ag.h20.customerapp.webview

import android.content.Context
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.itangqi.waveloadingview.WaveLoadingView

class JavaScriptInterface
    (
    private val context: Context,
    private val webView: WebView,
    private val waveView: WaveLoadingView,
    private val swipeRefreshLayout: WaveSwipeRefreshLayout
) {
    @JavascriptInterface
    fun showToast() {
        // Posted to the main thread like shouldStopLoading, as views and toasts need it.
        GlobalScope.launch(Dispatchers.Main) {
            webView.setVisibility(View.VISIBLE)
            Toast.makeText(context, "Hello", Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun shouldStopLoading() {
        GlobalScope.launch(Dispatchers.Main) {
            // INVISIBLE keeps the loader's layout space, unlike GONE.
            waveView.setVisibility(View.INVISIBLE)
            swipeRefreshLayout.setRefreshing(false)
            webView.setVisibility(View.VISIBLE)
        }
    }
}
