/*
 * Robolectric tests for signing in through LoginActivity and for the token handling behind it.
 * Most tests type a phone number and a password, tap login, wait for either a dialog or the next
 * started activity, and then check what UserPrefModel holds. Failures come from statuses queued in
 * the backend's failNext list or from a setting pointed at an endpoint that cannot be reached. The
 * last tests drive the authentication worker, the user service and Utils.saveToken directly.
 */
package ag.h20.customerapp

import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.service.AuthenticationWorker
import ag.h20.customerapp.service.UserService
import ag.h20.customerapp.utils.Utils
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoRefreshToken
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    /**
     * Builds a new login screen, fills both fields and taps login; the caller waits for the
     * outcome itself.
     */
    private fun signIn(phone: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.txtInputPhoneNumber.setText(phone)
        activity.txtInputPassword.setText(password)
        activity.btnLogin.performClick()
        return activity
    }

    /**
     * Peeking leaves the intent queued, so later checks in the same test can read it again.
     */
    private fun nextStarted(activity: LoginActivity): Intent? = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun firstSignInWithOneFarmRegistersThePhoneAndOpensTheMainScreen() {
        // A stored push token together with firstLogin set to true makes this sign-in register the
        // phone as a device.
        UserPrefModel.fcmToken = "fcm-token-1"
        UserPrefModel.firstLogin = true

        val activity = signIn("11987654321", "senha123")
        // The 11 typed digits are shown formatted, with the area code in parentheses and a hyphen.
        assertEquals("(11) 98765-4321", activity.txtInputPhoneNumber.text.toString())
        awaitUntil { nextStarted(activity) != null }

        // The main screen starts, firstLogin is cleared and the phone number is stored with the
        // +55 prefix, along with the user's sub, instance and customer.
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(UserPrefModel.isLoggedIn)
        assertFalse(UserPrefModel.firstLogin)
        assertEquals("+5511987654321", UserPrefModel.phoneNumber)
        assertEquals("5f0c1a2e-0001", UserPrefModel.cognitoSub)
        assertEquals("fazenda_boa_vista", UserPrefModel.instance)
        assertEquals("Fazenda Boa Vista", UserPrefModel.customer)
        // The last registered device carries the push token and links to the user resource ending
        // in /users/1.
        val device = standIns.backend.phoneDevices.last()
        assertEquals("fcm-token-1", device["fcmToken"].asString)
        assertTrue(device["user"].asString.endsWith("/users/1"))
    }

    @Test
    fun signInWithSeveralFarmsStoresTheChosenOne() {
        val activity = signIn("11912345678", "senha456")
        awaitUntil { dialogTexts().isNotEmpty() }

        // the "dont-show" group is left out of the chooser
        assertEquals(listOf(activity.getString(R.string.select_customer_modal), "Fazenda Boa Vista", "Fazenda Santa Rita"),
            dialogTexts())
        // Choosing a farm in the dialog stores it and completes the sign-in.
        tapInDialog("Fazenda Santa Rita")
        awaitUntil { nextStarted(activity) != null }

        assertEquals("fazenda_santa_rita", UserPrefModel.instance)
        assertEquals("Fazenda Santa Rita", UserPrefModel.customer)
        assertTrue(UserPrefModel.isLoggedIn)
    }

    @Test
    fun emptyFieldsShowTheirErrorsAndSendNothing() {
        val activity = signIn("", "")

        // Both field errors are set at once, the button stays visible and no phone number is
        // stored.
        assertEquals(activity.getString(R.string.msg_empty_phone_number), activity.txtInputPhoneNumber.error)
        assertEquals(activity.getString(R.string.msg_empty_password), activity.txtInputPassword.error)
        assertEquals(View.VISIBLE, activity.btnLogin.visibility)
        assertEquals("", UserPrefModel.phoneNumber)
    }

    @Test
    fun wrongPasswordShowsUserNotFoundAndStopsLoading() {
        val activity = signIn("11987654321", "errada")
        // The progress bar shows while the request runs; after the user-not-found dialog the
        // button is back and the user is not signed in.
        assertEquals(View.VISIBLE, activity.pbLogin.visibility)
        awaitUntil { dialogTexts().isNotEmpty() }

        assertTrue(activity.getString(R.string.user_not_found) in dialogTexts())
        assertEquals(View.VISIBLE, activity.btnLogin.visibility)
        assertFalse(UserPrefModel.isLoggedIn)
    }

    @Test
    fun unreachableSignInServiceShowsTheNetworkDialog() {
        // The sign-in endpoint points at a port nothing listens on, and the failure can take a
        // while to surface, hence the 30 second wait.
        withSetting("h20.cognito.endpoint", "http://localhost:1") {
            val activity = signIn("11987654321", "senha123")
            awaitUntil(30_000) { dialogTexts().isNotEmpty() }
            assertTrue(activity.getString(R.string.network_exception) in dialogTexts())
        }
    }

    @Test
    fun failingDeviceRegistrationShowsTheServerError() {
        UserPrefModel.fcmToken = "fcm-token-2"
        UserPrefModel.firstLogin = true

        // this user has no record in the backend, so findByCognitoSub fails
        val activity = signIn("31988887777", "senha000")
        awaitUntil { dialogTexts().isNotEmpty() }

        // Server error dialog, no activity started, and the user is not signed in.
        assertTrue(activity.getString(R.string.server_error) in dialogTexts())
        assertNull(nextStarted(activity))
        assertFalse(UserPrefModel.isLoggedIn)
    }

    @Test
    fun deviceRegistrationRefusedOnEveryTryShowsTheServerError() {
        UserPrefModel.fcmToken = "fcm-token-4"
        UserPrefModel.firstLogin = true
        // Eight pairs make sixteen queued answers, one found user and one refused save per try;
        // the empty queue checked below shows that every pair was used before the server error
        // showed.
        repeat(8) { standIns.backend.failNext.addAll(listOf(200, 500)) } // the user is found, the device refused

        val activity = signIn("11987654321", "senha123")
        awaitUntil { dialogTexts().isNotEmpty() }

        assertTrue(activity.getString(R.string.server_error) in dialogTexts())
        assertTrue(standIns.backend.failNext.isEmpty())
        // The button is back and the user is not signed in.
        assertEquals(View.VISIBLE, activity.btnLogin.visibility)
        assertFalse(UserPrefModel.isLoggedIn)
    }

    @Test
    fun signedInUserGoesStraightToTheMainScreen() {
        // A stored sign-in lets the login screen skip its form.
        UserPrefModel.isLoggedIn = true
        UserPrefModel.accessToken = "stored-id-token"

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // The main screen starts and the login screen finishes during setup itself, without any
        // waiting.
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)
        // The authentication service taken from Koin must hold a provider and credentials whose
        // only login is the stored token.
        val authService = KoinContextHandler.get().get<AuthenticationService>()
        assertNotNull(authService.provider)
        assertEquals("stored-id-token", authService.credentials!!.logins.values.single())
    }

    @Test
    fun forgotPasswordIsUnderlinedAndOpensTheBrowser() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val text = activity.btnForgotPassword.text as Spanned
        // The forgot-password text carries exactly one underline span, and tapping it opens a
        // browser intent.
        assertEquals(1, text.getSpans(0, text.length, UnderlineSpan::class.java).size)

        activity.btnForgotPassword.performClick()

        val intent = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://admin.vendor.example/forgot"), intent.data)
    }

    @Test
    fun workerRefreshesTheTokenWithTheStoredRefreshTokenAndFailsWhenRefused() {
        // A real sign-in comes first so that a refresh token is stored.
        val activity = signIn("11987654321", "senha123")
        awaitUntil { nextStarted(activity) != null }
        val signInToken = UserPrefModel.accessToken
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // Each call enqueues a new one-time request, waits until its state is finished and returns
        // that final state.
        fun runWorker(): WorkInfo.State {
            val request = OneTimeWorkRequest.Builder(AuthenticationWorker::class.java).build()
            workManager.enqueue(request)
            awaitUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
            return workManager.getWorkInfoById(request.id).get().state
        }

        // A successful refresh replaces the id token with one for the same sub and sets lastSync.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        val refreshed = UserPrefModel.accessToken
        assertTrue(refreshed != signInToken)
        assertEquals("5f0c1a2e-0001", standIns.tokens.check(refreshed)!!["sub"].asString)
        assertTrue(UserPrefModel.lastSync.isNotEmpty())

        // With a refresh token the service refuses, the worker fails and both the id token and
        // lastSync stay as they were.
        UserPrefModel.refreshToken = "revoked"
        UserPrefModel.lastSync = ""
        assertEquals(WorkInfo.State.FAILED, runWorker())
        assertEquals(refreshed, UserPrefModel.accessToken)
        assertEquals("", UserPrefModel.lastSync)
    }

    @Test
    fun superAdminSeesEveryPoolGroupButTheHiddenOnes() {
        // Setting up the login screen leaves a Koin context from which the services are taken.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val koin = KoinContextHandler.get()
        val userService = koin.get<UserService>()
        assertTrue(userService.getGroups("+5521999990000").isEmpty()) // no credentials yet: no provider

        // Once credentials are built from an id token for this phone number, the group list names
        // both farms and leaves the hidden group out.
        koin.get<AuthenticationService>().buildCredential(standInIdToken("5f0c1a2e-0003", "+5521999990000"))

        assertEquals(listOf("Fazenda Boa Vista", "Fazenda Santa Rita"),
            userService.userGroupsString(userService.getGroups("+5521999990000")))
    }

    @Test
    fun saveTokenStoresTheIdTokenAndKeepsWhatASessionLacks() {
        // A full session stores both the id token and the refresh token.
        Utils.saveToken(CognitoUserSession(CognitoIdToken("id-1"), CognitoAccessToken("access-1"), CognitoRefreshToken("refresh-1")))
        assertEquals("id-1", UserPrefModel.accessToken)
        assertEquals("refresh-1", UserPrefModel.refreshToken)

        // A session without a refresh token keeps the stored one, and a null session changes
        // nothing.
        Utils.saveToken(CognitoUserSession(CognitoIdToken("id-2"), CognitoAccessToken("access-2"), null))
        Utils.saveToken(null)
        assertEquals("id-2", UserPrefModel.accessToken)
        assertEquals("refresh-1", UserPrefModel.refreshToken)
    }
}
