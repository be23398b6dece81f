/*
 * Login screen that signs a user in by phone number and password against a Cognito user pool,
 * stores what it learns in the UserPrefModel singleton, and then opens MainActivity. A button tap
 * or the keyboard's Done action runs checkAuth, which validates both fields and, if they pass,
 * calls auth to open a Cognito session off the main thread. The later steps (fetching groups,
 * saving the Cognito sub, registering the phone device, signIn) are internal methods, and the
 * handler and closure objects built here are given this activity as an argument. A user already
 * marked as logged in skips the form and goes straight to signIn.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.rest.H20ApiClient
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.service.UserService
import ag.h20.customerapp.utils.validate
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.services.cognitoidentityprovider.model.GroupType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.koin.android.ext.android.inject

class LoginActivity : AppCompatActivity() {

    internal val MAX_TRY_COUNT: Int = 7

    lateinit var builder: AlertDialog.Builder

    internal val authService: AuthenticationService by inject()
    internal val userService: UserService by inject()
    /**
     * Built lazily, so the API client is only created the first time savePhoneDevice queries the
     * backend.
     */
    internal val client by lazy { H20ApiClient.create(baseContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the layout exists; if the user is logged in,
        // signIn starts MainActivity and calls finish, but onCreate still continues and inflates
        // the layout, since finish only schedules teardown.
        checkIfHasUserToStartActivity()
        super.onCreate(savedInstanceState)
        builder = AlertDialog.Builder(this)
        setContentView(R.layout.activity_login)

        underlineForgotPasswordText()

        setListeners()
    }

    private fun showSoftKeyboard(view: View) {
        // requestFocus returns false when the view cannot take focus, and in that case no keyboard
        // is requested.
        if (view.requestFocus()) {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun setListeners() {
        btnLogin.setOnClickListener { checkAuth() }

        btnForgotPassword.setOnClickListener { openForgotPasswordLink() }

        // Returning true consumes the touch, so the field's own touch handling does not run and
        // focus and the keyboard are handled here instead.
        txtInputPhoneNumber.setOnTouchListener { view, event ->
            showSoftKeyboard(view)
            true
        }

        txtInputPassword.setOnTouchListener { view, event ->
            showSoftKeyboard(view)
            true
        }

        // Tapping anywhere on the background layout dismisses the keyboard.
        constraintLayoutLogin.setOnTouchListener { _, _ ->
            hideKeyboard()
            return@setOnTouchListener true
        }

        // Only Done is handled; any other action returns false and is left to the system.
        txtInputPassword.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard()
                    checkAuth()
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
    }

    private fun checkAuth() {
        if (validateFields()) {
            // Prefix the Brazilian country code
            UserPrefModel.phoneNumber = "+55" + txtInputPhoneNumber.rawText
            auth(UserPrefModel.phoneNumber, txtInputPassword.text.toString())
        }
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager =
            baseContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0 /* flags */)
    }

    private fun openForgotPasswordLink() {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.vendor.example/forgot"))
        startActivity(browserIntent)
    }

    private fun underlineForgotPasswordText() {
        val content = SpannableString(btnForgotPassword.text)
        // The span covers the whole label, from index 0 to its length, with no span flags.
        content.setSpan(UnderlineSpan(), 0, btnForgotPassword.text.length, 0)
        btnForgotPassword.text = content
    }

    private fun checkIfHasUserToStartActivity() {
        if (UserPrefModel.isLoggedIn) {
            authService.buildCredential(UserPrefModel.accessToken)
            signIn()
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so the progress bar swaps
     * in without shifting other views.
     */
    internal fun startLoading(shouldStart: Boolean) {
        if (shouldStart) {
            btnLogin.visibility = View.INVISIBLE
            pbLogin.visibility = View.VISIBLE
        } else {
            btnLogin.visibility = View.VISIBLE
            pbLogin.visibility = View.INVISIBLE
        }
    }

    private fun auth(txtPhoneNumber: String, txtPassword: String) {
        startLoading(true)

        val cognitoUser: CognitoUser = authService.cognitoUserPool.getUser(txtPhoneNumber)
        // getSession is the blocking Cognito call, so it runs inside doAsync on a background
        // thread, and its handler callbacks run on that thread too.
        doAsync {
            cognitoUser.getSession(
                authenticationHandler(
                    txtPhoneNumber,
                    txtPassword,
                    cognitoUser
                )
            )
        }
    }

    private fun authenticationHandler(
        txtPhoneNumber: String,
        txtPassword: String,
        cognitoUser: CognitoUser
    ): AuthenticationHandler {
        return LoginActivityAuthenticationHandlerAuthClosure(this, txtPhoneNumber, txtPassword, cognitoUser)
    }

    internal fun getUserGroups() {
        // GlobalScope is not tied to this activity's lifecycle, so the coroutine keeps running
        // even if the activity finishes.
        GlobalScope.launch(block = LoginActivityGetUserGroupsClosure(this))
    }

    internal fun showUserGroups(groups: List<GroupType>) {
        // Posts to the UI thread so the closure can touch views when called from a background
        // thread or coroutine.
        runOnUiThread(LoginActivityShowUserGroupsClosure(this, groups))
    }

    internal fun saveUserCognitoSub(cognitoUser: CognitoUser) {
        cognitoUser.getDetails(userDetails())
    }

    internal fun saveDataAndSignIn(instance: GroupType) {
        saveInstance(instance)
        // The device registration starts with a try count of 0.
        savePhoneDevice(0)
    }

    private fun saveInstance(groupType: GroupType) {
        UserPrefModel.instance = groupType.groupName
        UserPrefModel.customer = groupType.description
    }

    internal fun savePhoneDevice(tryCount: Int) {
        val cognitoSub = UserPrefModel.cognitoSub
        val fcmToken = UserPrefModel.fcmToken
        // The backend lookup by Cognito sub happens only on first login; the request runs on the
        // io scheduler and its results arrive on the main thread, and tryCount is passed on to the
        // success closure.
        if (UserPrefModel.firstLogin) {
            client.findByCognitoSub(cognitoSub)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    LoginActivitySavePhoneDeviceClosure(this, fcmToken, tryCount),
                    LoginActivitySavePhoneDeviceErrorClosure(this)
                )
        } else {
            signIn()
        }
    }

    private fun userDetails(): GetDetailsHandler {
        return LoginActivityUserDetailsDetailsHandlerClosure(this)
    }

    internal fun signIn() {
        // Setting these flags makes the next launch go through checkIfHasUserToStartActivity, and
        // finish removes the login screen from the back stack.
        UserPrefModel.isLoggedIn = true
        UserPrefModel.firstLogin = false
        startActivity(intentFor<MainActivity>())
        finish()
    }

    private fun validateFields(): Boolean {
        // Both fields are validated every time, so both can show their errors at once; the method
        // returns true only when neither field has an error set.
        txtInputPhoneNumber.validate(
            LoginActivityValidatePhoneNumberClosure,
            getString(R.string.msg_empty_phone_number)
        )

        txtInputPassword.validate(
            LoginActivityValidatePasswordClosure,
            getString(R.string.msg_empty_password)
        )

        return txtInputPhoneNumber.error == null
                && txtInputPassword.error == null
    }
}
