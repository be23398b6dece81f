package ag.h20.customerapp

import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.model.UserPrefModel
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun signOutClearsTheLoginAndOpensLogin() {
        UserPrefModel.isLoggedIn = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        activity.signOut()
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(LoginActivity::class.java.name, shadowOf(activity).peekNextStartedActivity()!!.component!!.className)
        assertFalse(UserPrefModel.isLoggedIn)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.constLayoutLoading)!!.visibility)
    }
}
