/*
 * Robolectric tests for MainActivity: its four tab fragments, the dashboard web view and how it
 * hands over the session, recreation, the about page actions, farm swapping and sign-out. The
 * activity keeps one fragment per tab under tags "1" to "4" and shows one by hiding the others,
 * which the hidden helper reads in tag order. Tests that need a session call signInToFarm first;
 * those without one check the session-expired and loading-overlay paths.
 */
package ag.h20.customerapp

import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.activity.PrivacyPolicyActivity
import ag.h20.customerapp.fragment.DashboardWebViewFragment
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.webview.JavaScriptInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    private fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Hidden flags of the four tab fragments in tag order; !! fails if any tag is missing.
     */
    private fun hidden(activity: MainActivity) = listOf("1", "2", "3", "4").map { activity.supportFragmentManager.findFragmentByTag(it)!!.isHidden }

    /**
     * Idling the main looper lets the work posted by the tab switch run before the caller checks
     * fragments or titles.
     */
    private fun selectTab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the about page's row that shows [title]. */
    private fun tapAboutItem(activity: MainActivity, title: String) =
        tapText(activity.supportFragmentManager.findFragmentByTag("4")!!.view!!, title)

    @Test
    fun tabsSwapTheirCachedFragmentsAndTheTokenWorkIsScheduled() {
        val activity = mainActivity()
        // On start only the dashboard fragment, tag "1", is shown.
        assertEquals(listOf(false, true, true, true), hidden(activity))
        assertEquals("Painel", activity.suppActionBar.title)

        // Alerts shows tag "3", more options tag "4" and indicators tag "2", and the first two
        // also change the action bar title.
        selectTab(activity, R.id.navigation_alerts)
        assertEquals(listOf(true, true, false, true), hidden(activity))
        assertEquals("Alertas", activity.suppActionBar.title)
        selectTab(activity, R.id.navigation_more_options)
        assertEquals(listOf(true, true, true, false), hidden(activity))
        assertEquals("Sobre", activity.suppActionBar.title)
        selectTab(activity, R.id.navigation_indicators)
        assertEquals(listOf(true, false, true, true), hidden(activity))

        // Building the activity must also enqueue exactly one entry of the unique work named
        // "Authentication Work", still in the ENQUEUED state.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("Authentication Work").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun dashboardLoadsThePanelWithTheSessionInLocalStorage() {
        signInToFarm()
        // The customer name is set here so that the third script can be checked against it.
        UserPrefModel.customer = "Fazenda Boa Vista"
        val activity = mainActivity()
        val fragment = activity.supportFragmentManager.findFragmentByTag("1") as DashboardWebViewFragment
        val webView = fragment.view!!.findViewById<WebView>(R.id.webPage)!!
        val url = "https://admin.webapp.example/main/dashboard"
        // The dashboard URL is loaded asynchronously, so the test waits for it.
        awaitUntil { shadowOf(webView).lastLoadedUrl == url }
        shadowOf(webView).pushEntryToHistory("about:blank")

        // the page has loaded: the client writes the session into localStorage, one item after another, then reloads
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Each script is read, then its callback is answered with null so the client sends the
        // next; three rounds give the idToken, database and customer items.
        val scripts = (1..3).map {
            val script = shadowOf(webView).lastEvaluatedJavascript
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null)
            script
        }
        assertEquals(listOf("localStorage.setItem('idToken','${UserPrefModel.accessToken}');",
            "localStorage.setItem('database','fazenda_boa_vista');",
            "localStorage.setItem('customer','Fazenda Boa Vista');"), scripts)
        // After the third item the page is loaded again at the same URL.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // the panel sends the same session back to its login page: no second round; a new session gets one
        val login = "https://admin.portal.example/login"
        shadowOf(webView).webViewClient.onPageFinished(webView, login)
        // With the same token as the last round, no new script is evaluated.
        assertEquals(scripts.last(), shadowOf(webView).lastEvaluatedJavascript)
        // A changed token starts a new round, beginning with the idToken item.
        UserPrefModel.accessToken = standInIdToken("5f0c1a2e-0001", "+5511987654321")
        shadowOf(webView).webViewClient.onPageFinished(webView, login)
        assertEquals("localStorage.setItem('idToken','${UserPrefModel.accessToken}');", shadowOf(webView).lastEvaluatedJavascript)

        // the page tells that it is ready, from its own thread
        val page = shadowOf(webView).getJavascriptInterface("jsInterface") as JavaScriptInterface
        // The interface calls come from another thread, which is joined before waiting, so the
        // view changes must be posted to the main thread.
        Thread { page.shouldStopLoading(); page.showToast() }.apply { start(); join() }
        awaitUntil { ShadowToast.getLatestToast() != null }
        // Once the page reports it is ready, the web view is shown and the loading wave hidden.
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.INVISIBLE, fragment.view!!.findViewById<View>(R.id.waveLoadingView)!!.visibility)
    }

    @Test
    fun recreatedMainScreenKeepsItsFragmentsAndPanels() {
        signInToFarm()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun panel(tag: String) = controller.get().supportFragmentManager.findFragmentByTag(tag) as DashboardWebViewFragment
        val url = "https://admin.webapp.example/main/dashboard"
        val webView = panel("1").view!!.findViewById<WebView>(R.id.webPage)!!
        awaitUntil { shadowOf(webView).lastLoadedUrl == url }
        shadowOf(webView).pushEntryToHistory(url) // the page has loaded
        selectTab(controller.get(), R.id.navigation_alerts)

        // Recreation must reuse the four saved fragments instead of adding new ones and must keep
        // the alerts tab shown.
        controller.recreate()
        val activity = controller.get()
        assertEquals(4, activity.supportFragmentManager.fragments.size)
        assertEquals(listOf(true, true, false, true), hidden(activity))
        selectTab(activity, R.id.navigation_dashboard)
        assertEquals(listOf(false, true, true, true), hidden(activity))
        // The dashboard's web view still holds the loaded URL, and panel "2" keeps its indicators
        // URL in admin_url.
        assertEquals(url, panel("1").view!!.findViewById<WebView>(R.id.webPage)!!.url)
        assertEquals("https://admin.webapp.example/main/indicators", panel("2").admin_url)
    }

    @Test
    fun dashboardWithoutASessionAsksToSignInAgain() {
        val activity = mainActivity()
        // Without a signed-in farm the dashboard asks for sign-in again, and OK must lead to
        // LoginActivity.
        awaitUntil { activity.getString(R.string.session_expired) in dialogTexts() }

        tapInDialog(activity.getString(android.R.string.ok))
        awaitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun aboutPageItemsOpenTheirPages() {
        val activity = mainActivity()
        val texts = texts(activity.supportFragmentManager.findFragmentByTag("4")!!.view!!)
        assertTrue("Versão 1.0.7" in texts)

        // The admin site item opens a browser through ACTION_VIEW; the privacy item starts
        // PrivacyPolicyActivity.
        tapAboutItem(activity, "Ir para site administrativo")
        val site = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals(Uri.parse("https://admin.empresa.example"), site.data)
        tapAboutItem(activity, "Política de privacidade")
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun swappingFarmWithSeveralStoresTheChoiceAndRestarts() {
        // This user has several farms, so the swap offers a chooser.
        signInToFarm("fazenda_boa_vista", "+5511912345678", "senha456")
        val activity = mainActivity()

        tapAboutItem(activity, "Trocar de fazenda")
        // The loading overlay shows at once and is hidden again when the chooser appears.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.constLayoutLoading)!!.visibility)
        awaitUntil { "Fazenda Santa Rita" in dialogTexts() }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.constLayoutLoading)!!.visibility)
        tapInDialog("Fazenda Santa Rita")

        // Choosing a farm stores its instance and customer name, finishes this activity and starts
        // a new MainActivity.
        assertEquals("fazenda_santa_rita", UserPrefModel.instance)
        assertEquals("Fazenda Santa Rita", UserPrefModel.customer)
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun swappingFarmWithOnlyOneSaysSo() {
        signInToFarm()
        val activity = mainActivity()

        tapAboutItem(activity, "Trocar de fazenda")
        awaitUntil { dialogTexts().isNotEmpty() }

        // With a single farm the dialog holds only its title and the one-customer message, and the
        // stored instance stays as it was.
        assertEquals(listOf(activity.getString(R.string.select_customer_modal), activity.getString(R.string.one_customer)), dialogTexts())
        assertEquals("fazenda_boa_vista", UserPrefModel.instance)
    }

    @Test
    fun swappingFarmWithoutASessionHidesTheLoading() {
        val activity = mainActivity()
        tapAboutItem(activity, "Trocar de fazenda")
        // Even without a session the swap must hide the loading overlay again.
        awaitUntil { activity.findViewById<View>(R.id.constLayoutLoading)!!.visibility == View.INVISIBLE }
    }

    @Test
    fun swappingFarmWhenTheSessionCannotBeRenewedHidesTheLoading() {
        withSetting("h20.cognito.endpoint", "http://localhost:1") {
            // a stored session whose renewal cannot reach the sign-in service
            val key = "CognitoIdentityProvider.YOUR_COGNITO_CLIENT_ID"
            // The SDK's shared preferences cache gets a last user, an expired id token and a
            // refresh token, so the swap tries to renew a session through the unreachable
            // endpoint.
            RuntimeEnvironment.getApplication().getSharedPreferences("CognitoIdentityProviderCache", 0).edit()
                .putString("$key.LastAuthUser", "+5511987654321").putString("$key.+5511987654321.idToken", "expired")
                .putString("$key.+5511987654321.refreshToken", "refresh").commit()
            val activity = mainActivity()
            tapAboutItem(activity, "Trocar de fazenda")
            // Up to 30 seconds for the failing network call; then the overlay must be hidden and
            // the network error dialog shown.
            awaitUntil(30_000) { activity.findViewById<View>(R.id.constLayoutLoading)!!.visibility == View.INVISIBLE }
            assertTrue(activity.getString(R.string.network_exception) in dialogTexts())
        }
    }

    @Test
    fun signOutClearsTheLoginAndOpensLogin() {
        // The user is marked as signed in so that sign-out has something to clear.
        UserPrefModel.isLoggedIn = true
        val activity = mainActivity()

        tapAboutItem(activity, "Sair")
        awaitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }

        // Sign-out clears isLoggedIn and leaves the overlay GONE, not INVISIBLE.
        assertFalse(UserPrefModel.isLoggedIn)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.constLayoutLoading)!!.visibility)
    }

    @Test
    fun privacyPolicyShowsThePolicy() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()

        // The screen shows the privacy_policy string and finishes when the home item is clicked.
        assertEquals(activity.getString(R.string.privacy_policy), activity.findViewById<TextView>(R.id.txtPrivacyPolicy)!!.text.toString())
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
