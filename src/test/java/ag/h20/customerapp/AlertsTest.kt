package ag.h20.customerapp

import ag.h20.customerapp.activity.AlertDetailActivity
import ag.h20.customerapp.activity.AlertHistoryActivity
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.fragment.AlertDetailFragment
import ag.h20.customerapp.fragment.AlertsFragment
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.`object`.Alert
import ag.h20.customerapp.`object`.Type
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest : AppTest() {

    private val alert = Alert(1, "2020-03-15T10:00:00", "Nível baixo do reservatório",
        "O nível do reservatório ficou abaixo de 30%.", Type("Nível", "level"), emptyList())

    private fun openAlertsTab(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_alerts
        return activity to (activity.supportFragmentManager.findFragmentByTag("3") as AlertsFragment).view!!
    }

    @Test
    fun alertsListShowsCardsAndATapOpensTheDetail() {
        signInToFarm()
        val (activity, view) = openAlertsTab()
        val list = view.findViewById<RecyclerView>(R.id.rvAlerts)!!
        awaitUntil { list.adapter?.itemCount == 2 }

        assertEquals(listOf(listOf("Nível baixo do reservatório", "Nível"), listOf("Consumo alto", "Consumo")), rows(list))
        list.getChildAt(1).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AlertDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("Consumo alto", (intent.getSerializableExtra("alert") as Alert).title)
    }

    @Test
    fun farmWithoutAlertsShowsNoData() {
        signInToFarm("fazenda_santa_rita")
        val (_, view) = openAlertsTab()

        awaitUntil { view.findViewById<View>(R.id.txtNoData)!!.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.waveLoadingView)!!.visibility)
    }

    @Test
    fun forbiddenAnswerRefreshesTheTokenOnceAndLoadsAgain() {
        signInToFarm()
        val signInToken = UserPrefModel.accessToken
        standIns.backend.failNext.add(403)
        val (_, view) = openAlertsTab()
        val list = view.findViewById<RecyclerView>(R.id.rvAlerts)!!

        awaitUntil { list.adapter?.itemCount == 2 }
        assertTrue(UserPrefModel.accessToken != signInToken)
    }

    @Test
    fun unreachableBackendShowsTheGenericError() {
        withSetting("h20.api.url", "http://localhost:1/") {
            signInToFarm()
            val (activity, _) = openAlertsTab()
            awaitUntil { dialogTexts().isNotEmpty() }
            assertTrue(activity.getString(R.string.generic_exception) in dialogTexts())
        }
    }

    @Test
    fun alertDetailShowsTheAlertAndOpensItsHistory() {
        val controller = Robolectric.buildActivity(AlertDetailActivity::class.java, Intent().putExtra("alert", alert)).setup()
        val activity = controller.get()

        assertEquals(listOf("Nível baixo do reservatório", "Nível", "O nível do reservatório ficou abaixo de 30%.",
            activity.getString(R.string.show_history)), texts(activity.findViewById(android.R.id.content)!!))
        activity.findViewById<View>(R.id.btnShowHistory)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AlertHistoryActivity::class.java.name, intent.component!!.className)
        assertEquals(alert, intent.getSerializableExtra("alert"))

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun alertHistoryListsEachRunWithItsConditions() {
        signInToFarm()
        val activity = Robolectric.buildActivity(AlertHistoryActivity::class.java, Intent().putExtra("alert", alert)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvAlertHistory)!!
        awaitUntil { list.adapter?.itemCount == 2 && rows(list).all { it.size > 2 } }

        assertEquals(listOf(
            listOf("14/03/2020", "Não", "Média por hora da(o) nível < 30,00 %", "3,46", "Não"),
            listOf("15/03/2020", "Sim", "Média por hora da(o) nível < 30,00 %", "25,50", "Sim")), rows(list))
        val fired = (0 until 2).map { list.getChildAt(it).findViewById<View>(R.id.imgFired)!!.visibility }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), fired)
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun alertHistoryRefusedOnceRefreshesTheTokenAndLoadsInANewSession() {
        signInToFarm()
        standIns.backend.failNext.add(500)
        val activity = Robolectric.buildActivity(AlertHistoryActivity::class.java, Intent().putExtra("alert", alert)).setup().get()

        awaitUntil { activity.findViewById<RecyclerView>(R.id.rvAlertHistory)!!.adapter?.itemCount == 2 }
    }

    @Test
    fun alertWithoutHistoryShowsNoData() {
        signInToFarm()
        val activity = Robolectric.buildActivity(AlertHistoryActivity::class.java,
            Intent().putExtra("alert", alert.copy(id_ = 2))).setup().get()

        awaitUntil { activity.findViewById<View>(R.id.txtNoData)!!.visibility == View.VISIBLE }
    }

    @Test
    fun alertHistoryFailureShowsTheGenericError() {
        withSetting("h20.api.url", "http://localhost:1/") {
            signInToFarm()
            val activity = Robolectric.buildActivity(AlertHistoryActivity::class.java, Intent().putExtra("alert", alert)).setup().get()
            awaitUntil { dialogTexts().isNotEmpty() }
            assertTrue(activity.getString(R.string.generic_exception) in dialogTexts())
        }
    }

    @Test
    fun detailFragmentOpensTheHistoryNewestFirst() {
        signInToFarm()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val detail = AlertDetailFragment.newInstance()
        detail.arguments = Bundle().apply { putSerializable(activity.getString(R.string.argument_alert), alert) }
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, detail).commitNow()
        assertEquals("Nível baixo do reservatório", detail.view!!.findViewById<TextView>(R.id.txtTitle)!!.text.toString())

        detail.view!!.findViewById<View>(R.id.btnShowHistory)!!.performClick()
        awaitUntil { activity.findViewById<RecyclerView>(R.id.rvAlertHistory)?.adapter?.itemCount == 2 }

        val rows = rows(activity.findViewById(R.id.rvAlertHistory)!!)
        assertEquals(listOf("15/03/2020", "14/03/2020"), rows.map { it.first() })
    }
}
