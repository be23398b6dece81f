/*
 * Fragment that shows an admin panel page in a WebView. onCreateView inflates the layout and
 * configures the WebView. A fresh start then opens the Cognito session on a background thread and
 * loads admin_url on the UI thread. A recreation instead restores the saved WebView state and
 * shows the page at once. A 15-second coroutine shows the page if it is still on admin_url, and
 * onPause cancels it. Pull-to-refresh reloads the current page through JavaScript.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.R
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.utils.EnableHTML5
import ag.h20.customerapp.webview.H20WebViewClient
import ag.h20.customerapp.webview.JavaScriptInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.itangqi.waveloadingview.WaveLoadingView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.koin.android.ext.android.inject

/**
 * Shows the Admin Panel
 */
@Suppress("DEPRECATION")
class DashboardWebViewFragment : Fragment() {

    private lateinit var mWebView: WebView
    private var pageReady = false
    private lateinit var refreshSwipe: WaveSwipeRefreshLayout
    /**
     * Kept so onPause can cancel the pending reveal started by startTimeout.
     */
    private var timeoutJob : Job? = null
    private lateinit var waveLoading: WaveLoadingView
    internal val authService: AuthenticationService by inject()
    private var firstLoad = true

    /**
     * newInstance appends its endpoint to this base, so endpoint "x" gives the base followed by
     * "x".
     */
    var admin_url = "https://admin.webapp.example/main/"

    companion object {

        /**
         * Instantiates DashboardWebViewFragment from an endpoint string and returns it
         */
        fun newInstance(endpoint: String): DashboardWebViewFragment{
            var frag = DashboardWebViewFragment()
            frag.admin_url += endpoint
            return frag
        }
    }

    override fun onCreateView (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (activity as MainActivity).suppActionBar.setTitle("Painel")
        // A fragment rebuilt through the no-argument constructor has lost the appended endpoint,
        // so the saved value replaces the bare base.
        savedInstanceState?.getString("admin_url")?.let { admin_url = it }
        val rootLayout = inflater.inflate(R.layout.fragment_dashboard, container, false)

        refreshSwipe = rootLayout.findViewById(R.id.refreshSwipe)
        waveLoading  = rootLayout.findViewById(R.id.waveLoadingView)
        mWebView     = rootLayout.findViewById(R.id.webPage)

        // Must follow the findViewById calls and the restore above, because setupWebView reads all
        // three views and hands admin_url to the client.
        setupWebView(rootLayout)

        // Restoring skips authentication and shows the page immediately with the loader hidden.
        if (savedInstanceState != null){
            mWebView.restoreState(savedInstanceState)
            waveLoading.visibility = View.INVISIBLE
            mWebView.visibility = View.VISIBLE
        } else {
            authenticateUser()
        }

        return rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refreshSwipe.setColorSchemeColors(Color.WHITE, Color.WHITE)
        refreshSwipe.setWaveColor(Color.argb(255, 0, 157, 219))

        // Allows the swipe only when the WebView is scrolled to the top, so pulling down inside a
        // scrolled page scrolls it instead of refreshing.
        refreshSwipe.viewTreeObserver.addOnScrollChangedListener {
            refreshSwipe.isEnabled = mWebView.scrollY == 0
        }

        refreshSwipe.setOnRefreshListener {
            // Reload webview and clean actual page content
            waveLoading.clearAnimation()
            waveLoading.visibility = View.INVISIBLE
            mWebView.visibility = View.INVISIBLE
            // Reloads whatever page is open rather than returning to admin_url.
            mWebView.evaluateJavascript("location.reload()", null)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Reapplies the title from onCreateView each time the fragment is shown again after being
        // hidden.
        if (!hidden) (activity as MainActivity).suppActionBar.title = "Painel"
    }

    override fun onSaveInstanceState(outState: Bundle){
        // Saves the WebView history together with the URL, and onCreateView reads both back.
        mWebView.saveState(outState)
        outState.putString("admin_url", admin_url)
        super.onSaveInstanceState(outState)
    }


    /**
     * Sets up mWebView with its JavaScript interface, settings and client
     */
    private fun setupWebView(rootLayout: View) {
        // Add JavaScript interfaces to Webview
        mWebView.addJavascriptInterface(
            JavaScriptInterface(activity!!, mWebView, waveLoading, refreshSwipe),
            "jsInterface"
        )

        // Configure WebView settings
        val settings: WebSettings = mWebView.settings
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.userAgentString = "WebView"

        // The client receives admin_url as it is at this call, so later changes to the field do
        // not reach it.
        mWebView.webViewClient = H20WebViewClient(mWebView, activity!!, admin_url)

        EnableHTML5.enable(settings, activity)
    }


    /**
     * Query user credentials and authenticate, to load his/her data
     */
    private fun authenticateUser() {

        startTimeout()

        doAsync {
            // getSession blocks this background thread, and the uiThread block runs only once it
            // returns.
            authService.cognitoUserPool.currentUser.getSession(authenticationHandler())

            uiThread {
                // Load the provided URL
                mWebView.loadUrl(admin_url)
            }
        }

    }

    private fun startTimeout(){
        // Runs on Dispatchers.Main so it may touch the views; the delay is 15000 ms.
        timeoutJob = GlobalScope.launch(Dispatchers.Main){
            delay(15000)
            // If the WebView has moved to any other URL, the views are left as they are.
            if (mWebView.url == admin_url){
                mWebView.visibility = View.VISIBLE
                waveLoading.visibility = View.INVISIBLE
            }
        }
    }


    override fun onPause() {
        // No new timeout starts on resume, because only authenticateUser starts one and it runs
        // only from onCreateView without saved state.
        timeoutJob?.cancel()
        waveLoading.visibility = View.INVISIBLE

        super.onPause()
    }

    internal fun authenticationHandler(): AuthenticationHandler {
        // The handler receives this fragment so it can act on it during authentication.
        return DashboardWebViewFragmentAuthenticationHandlerAuthClosure(this)
    }

}
