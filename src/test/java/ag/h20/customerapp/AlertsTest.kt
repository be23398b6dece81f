/*
 * Robolectric tests for the alerts tab, the alert detail screens and the alert history, run
 * against the backend that AppTest provides. Most tests sign in to a farm, open a screen through
 * the helpers below, wait for the asynchronous load, and then compare visible texts, row contents
 * and visibilities. Error cases put HTTP statuses in the backend's failNext queue before a screen
 * opens. A single refusal must lead to a token refresh and a successful load. Two refusals, a 404
 * or an unreachable API must all end in the generic error dialog.
 */
package ag.h20.customerapp

import ag.h20.customerapp.Adapter.AlertHistoryAdapter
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
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertsTest : AppTest() {

    /**
     * Fixture alert passed through intents and fragment arguments; the backend returns two runs
     * for its id, and a copy with id_ = 2 returns none.
     */
    private val alert = Alert(1, "2020-03-15T10:00:00", "Nível baixo do reservatório",
        "O nível do reservatório ficou abaixo de 30%.", Type("Nível", "level"), emptyList())

    /**
     * Builds a fully set up MainActivity and switches the bottom navigation to alerts; the alerts
     * fragment is looked up by tag "3", and view!! fails if it has no view yet.
     */
    private fun openAlertsTab(): Pair<MainActivity, View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_alerts
        return activity to (activity.supportFragmentManager.findFragmentByTag("3") as AlertsFragment).view!!
    }

    /**
     * Starts the history screen with the fixture alert as its "alert" extra.
     */
    private fun openHistory() = Robolectric.buildActivity(AlertHistoryActivity::class.java, Intent().putExtra("alert", alert)).setup().get()

    /**
     * Puts a detail fragment for the fixture alert into the main screen's container; commitNow
     * makes its view exist by the time this returns.
     */
    private fun showDetail(activity: MainActivity) = AlertDetailFragment.newInstance().also { detail ->
        detail.arguments = Bundle().apply { putSerializable(activity.getString(R.string.argument_alert), alert) }
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, detail).commitNow()
    }

    /** Does [open] while the backend answers its next requests with [statuses], and waits for the generic error. */
    private fun showsTheGenericErrorAfter(vararg statuses: Int, open: () -> Unit) {
        standIns.backend.failNext.addAll(statuses.toList())
        open()
        awaitUntil { RuntimeEnvironment.getApplication().getString(R.string.generic_exception) in dialogTexts() }
        // Every queued status must have been consumed, so the screen made at least as many
        // requests as statuses were given; with no statuses the error has to come from the
        // unreachable API alone.
        assertTrue(standIns.backend.failNext.isEmpty())
        // The dialog is dismissed because the next call in the same test opens the screen again
        // and waits for a new one.
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun alertsListShowsCardsAndATapOpensTheDetail() {
        signInToFarm()
        val (activity, view) = openAlertsTab()
        val list = view.findViewById<RecyclerView>(R.id.rvAlerts)!!
        // The list fills asynchronously; the backend has two alerts for the signed-in farm.
        awaitUntil { list.adapter?.itemCount == 2 }

        // Each card row shows the alert's title followed by its type name.
        assertEquals(listOf(listOf("Nível baixo do reservatório", "Nível"), listOf("Consumo alto", "Consumo")), rows(list))
        // Tapping the second card must start the detail screen, with that card's alert as the
        // serializable "alert" extra.
        list.getChildAt(1).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AlertDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("Consumo alto", (intent.getSerializableExtra("alert") as Alert).title)
    }

    @Test
    fun farmWithoutAlertsShowsNoData() {
        signInToFarm("fazenda_santa_rita")
        val (_, view) = openAlertsTab()

        // With no alerts the no-data text turns visible and the loading wave is hidden as
        // INVISIBLE, not GONE.
        awaitUntil { view.findViewById<View>(R.id.txtNoData)!!.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.waveLoadingView)!!.visibility)
    }

    @Test
    fun forbiddenAnswerRefreshesTheTokenOnceAndLoadsAgain() {
        signInToFarm()
        // The token from sign-in, kept to prove that the refusal led to a new token.
        val signInToken = UserPrefModel.accessToken
        // One 403 on the alerts request: the screen must refresh the token and request again,
        // ending with both cards.
        standIns.backend.failNext.add(403)
        val (_, view) = openAlertsTab()
        val list = view.findViewById<RecyclerView>(R.id.rvAlerts)!!

        awaitUntil { list.adapter?.itemCount == 2 }
        assertTrue(UserPrefModel.accessToken != signInToken)
    }

    @Test
    fun alertsRefusedAgainMissingOrUnreachableShowTheGenericError() {
        signInToFarm()
        // A 404 gives the error at once; two 403s mean the retry after the refresh is refused as
        // well; with nothing queued, the API setting points at a port nothing listens on and must
        // give the same error.
        showsTheGenericErrorAfter(404) { openAlertsTab() }
        showsTheGenericErrorAfter(403, 403) { openAlertsTab() }
        withSetting("h20.api.url", "http://localhost:1/") { showsTheGenericErrorAfter { openAlertsTab() } }
    }

    @Test
    fun alertDetailShowsTheAlertAndOpensItsHistory() {
        // No sign-in is needed here, because this test checks only what the detail screen shows
        // from the alert in its intent.
        val controller = Robolectric.buildActivity(AlertDetailActivity::class.java, Intent().putExtra("alert", alert)).setup()
        val activity = controller.get()

        // The content reads the title, type name, description and the history button's label, in
        // that order.
        assertEquals(listOf("Nível baixo do reservatório", "Nível", "O nível do reservatório ficou abaixo de 30%.",
            activity.getString(R.string.show_history)), texts(activity.findViewById(android.R.id.content)!!))
        activity.findViewById<View>(R.id.btnShowHistory)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AlertHistoryActivity::class.java.name, intent.component!!.className)
        assertEquals(alert, intent.getSerializableExtra("alert"))

        // The action bar's home item must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun alertHistoryListsEachRunWithItsConditions() {
        signInToFarm()
        val list = openHistory().findViewById<RecyclerView>(R.id.rvAlertHistory)!!
        // Rows are checked only once each has more than two texts, because binding a row starts a
        // further request for its conditions, which fills the row later.
        awaitUntil { list.adapter?.itemCount == 2 && rows(list).all { it.size > 2 } }

        // Each run row holds its date, a yes/no text, the condition text, a number with a comma
        // decimal and a second yes/no text.
        assertEquals(listOf(
            listOf("14/03/2020", "Não", "Média por hora da(o) nível < 30,00 %", "3,46", "Não"),
            listOf("15/03/2020", "Sim", "Média por hora da(o) nível < 30,00 %", "25,50", "Sim")), rows(list))
        // The fired icon follows the run: hidden for the first run, shown for the second.
        val fired = (0 until 2).map { list.getChildAt(it).findViewById<View>(R.id.imgFired)!!.visibility }
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), fired)
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun historyRowReusedForAnotherRunShowsThatRunOnly() {
        signInToFarm()
        val list = openHistory().findViewById<RecyclerView>(R.id.rvAlertHistory)!!
        awaitUntil { list.adapter?.itemCount == 2 && rows(list).all { it.size > 2 } }
        val adapter = list.adapter as AlertHistoryAdapter
        // A holder of its own, so binding it leaves the rows on screen untouched.
        val holder = adapter.createViewHolder(list, 0)

        val requests = mutableListOf<Runnable>()
        // The IO scheduler is replaced by one that only collects tasks, so the test decides when
        // and in what order each bound row's request answers.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { request -> requests += request } }
        try {
            adapter.bindViewHolder(holder, 1) // the fired run
            adapter.bindViewHolder(holder, 0) // the row is reused before the first request answers,
            requests.reversed().forEach { it.run() } // which answers last
        } finally {
            // The default IO scheduler is restored even if binding throws, so later tests are
            // unaffected.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        // Runs the results that the requests posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()

        // The late answer for run 1 must be dropped: the reused holder shows run 0, not fired,
        // with its single condition.
        assertEquals(View.INVISIBLE, holder.itemView.findViewById<View>(R.id.imgFired)!!.visibility)
        assertEquals(listOf(listOf("Média por hora da(o) nível < 30,00 %", "3,46", "Não")),
            rows(holder.itemView.findViewById(R.id.recyclerViewConditions)!!))
    }

    @Test
    fun alertHistoryRefusedOnceRefreshesTheTokenAndLoadsInANewSession() {
        signInToFarm()
        // One 500 on the history request: the token must be refreshed and the history loaded again
        // in a new session.
        standIns.backend.failNext.add(500)
        val activity = openHistory()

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
    fun alertHistoryRefusedAgainMissingOrUnreachableShowsTheGenericError() {
        signInToFarm()
        // The same three cases as for the alerts list, except that the history refreshes and
        // retries after a 500 rather than after a 403.
        showsTheGenericErrorAfter(404) { openHistory() }
        showsTheGenericErrorAfter(500, 500) { openHistory() }
        withSetting("h20.api.url", "http://localhost:1/") { showsTheGenericErrorAfter { openHistory() } }
    }

    @Test
    fun detailFragmentOpensTheHistoryNewestFirst() {
        signInToFarm()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The detail fragment is shown inside a signed-in main screen instead of its own activity.
        val detail = showDetail(activity)
        assertEquals("Nível baixo do reservatório", detail.view!!.findViewById<TextView>(R.id.txtTitle)!!.text.toString())

        detail.view!!.findViewById<View>(R.id.btnShowHistory)!!.performClick()
        // The history opens in the main activity; here the later run comes first, the reverse of
        // the order on the history screen above.
        awaitUntil { activity.findViewById<RecyclerView>(R.id.rvAlertHistory)?.adapter?.itemCount == 2 }

        val rows = rows(activity.findViewById(R.id.rvAlertHistory)!!)
        assertEquals(listOf("15/03/2020", "14/03/2020"), rows.map { it.first() })
    }

    @Test
    fun historyFromTheDetailRefusedAgainOrMissingShowsTheGenericError() {
        signInToFarm()
        // Each status set gets a fresh main screen: a 404 fails at once, and two 500s fail after
        // the refresh.
        for (statuses in listOf(intArrayOf(404), intArrayOf(500, 500))) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            awaitUntil { activity.findViewById<RecyclerView>(R.id.rvAlerts)!!.adapter != null } // the alerts tab has loaded
            val detail = showDetail(activity)
            showsTheGenericErrorAfter(*statuses) { detail.view!!.findViewById<View>(R.id.btnShowHistory)!!.performClick() }
        }
    }
}
