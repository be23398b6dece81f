package ag.h20.customerapp

import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.application.H20Application
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.service.UserService
import android.view.View
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun appStartsAndOpensLoginWithItsViews() {
        assertTrue(RuntimeEnvironment.getApplication() is H20Application)
        val koin = KoinContextHandler.get()
        assertTrue(koin.get<AuthenticationService>() === koin.get<AuthenticationService>())
        koin.get<UserService>()

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.txtInputPhoneNumber.visibility)
        assertEquals(View.VISIBLE, activity.txtInputPassword.visibility)
        assertEquals(View.VISIBLE, activity.btnLogin.visibility)
        assertEquals(View.INVISIBLE, activity.pbLogin.visibility)
        assertEquals(activity.getString(R.string.forgot_password), activity.btnForgotPassword.text.toString())
    }
}
