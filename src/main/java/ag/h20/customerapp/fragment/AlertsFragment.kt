/*
 * Shows alerts from the API client in a list, with a wave loading animation until the first
 * response and a pull-to-refresh wave after that. Once the view exists, a session is requested on
 * a background thread with a handler built around this fragment, and getAlerts(view) fetches the
 * alerts on the IO scheduler and updates the views on the main thread. A 500 or 403 response while
 * tryAgain is true goes to a background refresh task, and any other failure shows a dialog.
 * Tapping a row opens the detail screen with a shared image transition.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.Adapter.AlertAdapter
import ag.h20.customerapp.R
import ag.h20.customerapp.activity.AlertDetailActivity
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.`object`.Alert
import ag.h20.customerapp.rest.H20ApiClient
import ag.h20.customerapp.service.AuthenticationService

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout

import me.itangqi.waveloadingview.WaveLoadingView

import org.jetbrains.anko.doAsync
import org.koin.android.ext.android.inject

import retrofit2.HttpException

class AlertsFragment : Fragment() {
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Set in setupRefreshLayout. Pulling it calls authenticateUser again, so a refresh repeats the
     * whole path of getting a session and then loading.
     */
    internal lateinit var refreshSwipe:                  WaveSwipeRefreshLayout
    private lateinit var rvAlerts:                       RecyclerView
    internal lateinit var txtNoData:                     TextView
    internal lateinit var waveLoadingView:               WaveLoadingView

    /**
     * Read in the error path of getAlerts: only while this is true does a 500 or 403 go to the
     * refresh task instead of the dialog. It is internal, so code outside this class can change
     * it.
     */
    internal var tryAgain:                               Boolean = true

    /**
     * Lazy because there is no activity when the fragment is constructed. The first access needs
     * an attached activity, or activity!! throws.
     */
    private val client: H20ApiClient by lazy { H20ApiClient.create(activity!!.baseContext) }
    internal val authService: AuthenticationService by inject()

    /**
     * Holds the last list received, so that isFragmentReady can show it without waiting for the
     * network.
     */
    private var alertList: List<Alert> = emptyList()

    companion object {
        fun newInstance() = AlertsFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_alerts, container, false)
        // On a fresh fragment alertList is empty, so this does nothing. It only acts once an
        // earlier load has filled the list.
        isFragmentReady(rootView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUi(view)
        // started once the view exists: the session's handler loads the alerts into it
        authenticateUser()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Hiding and showing do not recreate the view, so the title set in setupUi is set again
        // each time the fragment becomes visible. The cast needs MainActivity as the host.
        if (!hidden) (activity as MainActivity).suppActionBar.title = "Alertas"
    }

    private fun setupUi(view: View) {
        (activity as MainActivity).suppActionBar.title = "Alertas"
        rvAlerts = view.findViewById(R.id.rvAlerts)
        txtNoData = view.findViewById(R.id.txtNoData)

        waveLoadingView = view.findViewById(R.id.waveLoadingView)
        setupRefreshLayout(view)
        waveLoadingView.startAnimation()
    }

    private fun setupRefreshLayout(view: View) {
        refreshSwipe = view.findViewById(R.id.refreshSwipe)
        refreshSwipe.setColorSchemeColors(Color.WHITE, Color.WHITE)
        refreshSwipe.setWaveColor(Color.argb(255, 0, 157,219))
        refreshSwipe.setOnRefreshListener {
            authenticateUser()
        }
    }

    private fun authenticateUser() {
        // getSession runs off the main thread through Anko's doAsync, and its result comes back
        // through the handler.
        doAsync {
            authService.cognitoUserPool.currentUser.getSession(authenticationHandler())
        }
    }

    /**
     * Shows the alerts that are already loaded, if there are any.
     */
    fun isFragmentReady(view: View) {
        if(!alertList.isEmpty()) {
            waveLoadingView.cancelAnimation()
            setupRecyclerView(alertList, view)
        }
    }

    internal fun getAlerts(view: View) {
            // The request runs on the IO scheduler and both callbacks run on the main thread, so
            // the view changes below happen on the UI thread.
            client.getAlerts()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { embedded ->
                                waveLoadingView.visibility = View.INVISIBLE
                                waveLoadingView.cancelAnimation()
                                refreshSwipe.setRefreshing(false)
                                // Stored before the branch, so that a later isFragmentReady sees
                                // the same list.
                                alertList = embedded.list.alerts

                                if(!alertList.isEmpty()) {
                                    txtNoData.visibility = View.INVISIBLE
                                    setupRecyclerView(alertList, view)
                                } else {
                                    // An empty response hides the loader and shows the no-data
                                    // text instead of a list. Any adapter set by an earlier load
                                    // is left in place.
                                    waveLoadingView.cancelAnimation()
                                    waveLoadingView.visibility = View.INVISIBLE
                                    txtNoData.visibility = View.VISIBLE
                                }
                            },
                            { e ->
                                when (e) {
                                    is HttpException -> if((e.code() == 500 || e.code() == 403) && tryAgain) {
                                        // Both status codes lead here only while tryAgain is true.
                                        // Any other HTTP code, or any non-HTTP error, falls
                                        // through to the dialog.
                                        handleUnauthenticatedError(view)
                                    } else handleGenericError()
                                    else ->
                                        handleGenericError()
                                }
                            }
                    )
    }

    private fun handleUnauthenticatedError(view: View) {
        // The refresh task gets this fragment and the view, and doAsync runs it in the background.
        doAsync(task = AlertsFragmentRefreshTask(this, view))
    }

    private fun handleGenericError() {
        // Does nothing if the fragment is no longer attached. It also stops the pull-to-refresh
        // spinner, which otherwise only the success path stops.
        activity?.runOnUiThread {
            refreshSwipe.setRefreshing(false)

            MaterialDialog(activity!!).show {
                positiveButton(text = "Ok")
                title(R.string.title_alert)
                message(R.string.generic_exception)
            }
        }
    }

    private fun setupRecyclerView(list: List<Alert>, view: View) {
        // Each load makes a new layout manager and adapter, and these replace the old ones.
        linearLayoutManager = LinearLayoutManager(context)

        val alertAdapter = AlertAdapter(activity!!.baseContext, list)

        alertAdapter.setOnItemClickListener(object: AlertAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, img: ImageView, txtTitle: TextView, txtType: TextView) {
                // Indexes the list passed to this call, so a click maps to the load that built
                // this adapter.
                val alert = list[position]
                startActivityWithAnimation(alert, img, txtTitle, txtType)
            }
        })

        rvAlerts.layoutManager = linearLayoutManager
        rvAlerts.adapter = alertAdapter
    }

    private fun authenticationHandler(): AuthenticationHandler {
        return AlertsFragmentAuthHandler(this)
    }

    private fun startActivityWithAnimation(alert: Alert, img: ImageView, txtTitle: TextView, txtType: TextView) {
        val intent = Intent(activity, AlertDetailActivity::class.java)
        intent.putExtra("alert", alert)
        // Only the image takes part in the shared-element transition, under the transition name
        // ic_alert. The alert itself travels as the "alert" extra.
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity, android.util.Pair.create(img, "ic_alert")).toBundle())
    }

    private fun openFragment(fragment: Fragment) {
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        // Replaces whatever is in R.id.container and adds the change to the back stack, so Back
        // returns to the fragment that was there before.
        transaction.replace(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
