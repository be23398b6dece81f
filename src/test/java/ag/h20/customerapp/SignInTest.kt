package ag.h20.customerapp

import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.model.UserPrefModel
import android.content.Intent
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    private fun signIn(phone: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.txtInputPhoneNumber.setText(phone)
        activity.txtInputPassword.setText(password)
        activity.btnLogin.performClick()
        return activity
    }

    private fun nextStarted(activity: LoginActivity): Intent? = shadowOf(activity).peekNextStartedActivity()

    @Test
    fun signsInWithOneFarm() {
        val activity = signIn("11987654321", "senha123")
        assertEquals("(11) 98765-4321", activity.txtInputPhoneNumber.text.toString())

        awaitUntil { nextStarted(activity) != null }

        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(UserPrefModel.isLoggedIn)
        assertEquals("+5511987654321", UserPrefModel.phoneNumber)
        assertEquals("5f0c1a2e-0001", UserPrefModel.cognitoSub)
        assertEquals("fazenda_boa_vista", UserPrefModel.instance)
        assertEquals("Fazenda Boa Vista", UserPrefModel.customer)
    }
}
