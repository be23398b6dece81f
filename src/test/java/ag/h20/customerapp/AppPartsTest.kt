/*
 * Robolectric tests for pieces outside the sign-in and screen flows: the push messaging service,
 * the application's day/night switch and the group list adapter. Each test drives its piece
 * directly, without an activity, and then checks the stored preferences, the posted notification,
 * the default night mode or the reported tap.
 */
package ag.h20.customerapp

import ag.h20.customerapp.Adapter.UserAdapter
import ag.h20.customerapp.activity.LoginActivity
import ag.h20.customerapp.application.H20Application
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.service.H20FirebaseMessagingService
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.services.cognitoidentityprovider.model.GroupType
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPartsTest : AppTest() {

    @Test
    fun pushTokenIsStoredAndAMessageBecomesANotification() {
        // The service is created without an activity; onNewToken must store the new push token and
        // set firstLogin back to true.
        val service = Robolectric.buildService(H20FirebaseMessagingService::class.java).create().get()

        service.onNewToken("fcm-token-3")
        assertEquals("fcm-token-3", UserPrefModel.fcmToken)
        assertTrue(UserPrefModel.firstLogin)

        // A notification message with a title and a body must become notification id 0 on the
        // app's channel, carrying the same title and text, with a content intent that starts
        // LoginActivity.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1") // a notification message
            putString("gcm.n.title", "Nível baixo do reservatório")
            putString("gcm.n.body", "O nível ficou abaixo de 30%.")
        }))
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("H20_channel", notification.channelId)
        assertEquals("Nível baixo do reservatório", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("O nível ficou abaixo de 30%.", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(LoginActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun dayNightCodesSetTheModeAndOthersLeaveIt() {
        val app = RuntimeEnvironment.getApplication() as H20Application
        // Starting from AUTO makes a code that changes nothing visible in the result.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO)

        // Code 2 leaves AUTO in place, code 1 forces night and code 3 follows the system.
        app.simulateDayNight(2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO, AppCompatDelegate.getDefaultNightMode())
        app.simulateDayNight(1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        app.simulateDayNight(3)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // Code 0 is tried with the night qualifier on and must still set MODE_NIGHT_NO.
        RuntimeEnvironment.setQualifiers("+night")
        app.simulateDayNight(0)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun groupRowsShowDescriptionsAndReportTheTappedRow() {
        val context = RuntimeEnvironment.getApplication()
        // Group names and descriptions differ, so the rows reveal which field the adapter shows.
        val groups = listOf(GroupType().withGroupName("a").withDescription("Fazenda Boa Vista"),
            GroupType().withGroupName("b").withDescription("Fazenda Santa Rita"))
        val tapped = mutableListOf<Int>()
        val adapter = UserAdapter(context, groups)
        adapter.setOnItemClickListener(object : UserAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) { tapped += position }
        })
        val list = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        FrameLayout(context).addView(list)

        // Each row shows only the description, and tapping the second row reports position 1
        // through the listener.
        assertEquals(listOf(listOf("Fazenda Boa Vista"), listOf("Fazenda Santa Rita")), rows(list))
        list.getChildAt(1).performClick()
        assertEquals(listOf(1), tapped)
    }
}
