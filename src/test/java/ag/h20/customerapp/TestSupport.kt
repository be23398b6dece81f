package ag.h20.customerapp

import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.utils.Utils
import ag.h20.standin.StandIns
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkManagerInitializer
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import java.io.File
import org.junit.After
import org.junit.Before
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Base of the app's tests: the stand-in servers run for the whole test run, the app's settings
 * point at them, and each test starts the app afresh (Koin stopped, preferences cleared after it).
 */
abstract class AppTest {
    companion object {
        val standIns: StandIns by lazy {
            StandIns(File("stubs/servers/stand-in-data.json")).also {
                val port = it.start(0).address.port
                System.setProperty("h20.cognito.endpoint", "http://localhost:$port")
                System.setProperty("h20.api.url", "http://localhost:$port/")
            }
        }
    }

    init {
        standIns
    }

    /**
     * Android starts the manifest's content providers with the app; Robolectric does not, so this
     * starts WorkManager's initializer as the manifest declares it, after dropping the WorkManager
     * that an earlier test started.
     */
    @Before
    fun startManifestProviders() {
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(WorkManagerInitializer::class.java, "ag.h20.customerapp.workmanager-init")
    }

    @After
    fun stopApp() {
        UserPrefModel.clear()
        stopKoin()
    }

    /**
     * Signs [phone] in with the Cognito stand-in through the AWS SDK, as LoginActivity does, and
     * leaves the app signed in to [farm]; the SDK keeps the session for the screens that ask for it.
     */
    fun signInToFarm(farm: String = "fazenda_boa_vista", phone: String = "+5511987654321", password: String = "senha123") {
        val authService = KoinContextHandler.get().get<AuthenticationService>()
        authService.cognitoUserPool.getUser(phone).getSession(object : AuthenticationHandler {
            override fun getAuthenticationDetails(continuation: AuthenticationContinuation, userId: String?) {
                continuation.setAuthenticationDetails(AuthenticationDetails(phone, password, null))
                continuation.continueTask()
            }
            override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) = Utils.saveToken(userSession)
            override fun onFailure(exception: Exception) = throw exception
            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {}
            override fun authenticationChallenge(continuation: ChallengeContinuation?) {}
        })
        authService.buildCredential(UserPrefModel.accessToken)
        UserPrefModel.phoneNumber = phone
        UserPrefModel.instance = farm
        UserPrefModel.isLoggedIn = true
    }

    /** Runs [block] with the app's setting (system property) [name] set to [value]. */
    fun withSetting(name: String, value: String, block: () -> Unit) {
        val before = System.getProperty(name)
        System.setProperty(name, value)
        try {
            block()
        } finally {
            System.setProperty(name, before)
        }
    }

    /** An id token of the Cognito stand-in for a user of its data file. */
    fun standInIdToken(sub: String, username: String): String = standIns.tokens.issue(ag.h20.standin.json(
        "sub" to sub, "username" to username, "token_use" to "id", "exp" to System.currentTimeMillis() / 1000 + 3600))

    /** Runs the main looper until [done] holds; the app's work goes through background threads. */
    fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The texts of the dialog shown last (title, message, list items), or none. */
    fun dialogTexts(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return texts(dialog.window!!.decorView).filter { it.isNotEmpty() }
    }

    /** Taps the row or button of the latest dialog that shows [text]. */
    fun tapInDialog(text: String) = tapText(ShadowDialog.getLatestDialog().window!!.decorView, text)

    /** Taps the view under [root] that shows [text], or the row that holds it. */
    fun tapText(root: View, text: String) {
        var view: View = textViews(root).first { it.text.toString() == text }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** The texts of each row of [list], laid out as the screen shows them. */
    fun rows(list: RecyclerView): List<List<String>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { row -> texts(list.getChildAt(row)) }
    }

    /** The texts shown under [view], in layout order. */
    fun texts(view: View): List<String> = textViews(view).map { it.text.toString() }

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
