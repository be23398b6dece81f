/*
 * Shows the history of one alert, taken from the fragment arguments, as a list with the newest
 * entries first. onCreateView binds the views and calls getAlertHistories, which fetches on the IO
 * scheduler and handles the result on the main thread. The first 500 or 403 goes through
 * handleUnauthenticatedError, which refreshes the token in the background and calls
 * getAlertHistories again. tryAgain is never set back to true, so each fragment instance retries
 * at most once.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.Adapter.AlertHistoryAdapter
import ag.h20.customerapp.R
import ag.h20.customerapp.activity.MainActivity
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.`object`.Alert
import ag.h20.customerapp.rest.H20ApiClient
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.HttpException

class AlertsHistoryFragment : Fragment() {

    /**
     * Built on first use, which is the fetch started from onCreateView; activity!! throws if the
     * fragment is detached at that moment.
     */
    private val client by lazy { H20ApiClient.create(activity!!.baseContext) }

    companion object {
        fun newInstance() = AlertsHistoryFragment()
    }

    private lateinit var pbLoadingData: ProgressBar
    private lateinit var txtNoData: TextView
    /** A refused request gets one token refresh and one more try; a second refusal is shown. */
    private var tryAgain: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as MainActivity).suppActionBar.setTitle("Histórico do alerta")
        val view = inflater.inflate(R.layout.fragment_alert_history, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.rvAlertHistory)
        txtNoData = view.findViewById(R.id.txtNoData)

        recyclerView.layoutManager = LinearLayoutManager(activity!!.baseContext)

        pbLoadingData = view.findViewById(R.id.pbLoadingData)

        getAlertHistories(view, recyclerView)

        return view
    }

    internal fun getAlertHistories(view: View, recyclerView: RecyclerView) {
        // A missing arguments bundle or an absent key makes the !! or the cast throw before any
        // request is made.
        val alert = arguments!!.get(getString(R.string.argument_alert)) as Alert
        client
            .getAlertHistoryById(alert.id_)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                 { alertHistoryEmbedded -> // onNext
                    pbLoadingData.visibility = View.INVISIBLE

                    // Sorting ascending and then reversing gives newest first: dates 1, 3, 2
                    // become 1, 2, 3 and then 3, 2, 1. The list is stored on the alert that the
                    // adapter receives.
                    alert.histories = alertHistoryEmbedded
                        .data
                        .alertHistoryList.sortedBy { it.date }
                        .reversed()

                     // An empty history leaves the recycler view without an adapter and shows only
                     // the no-data text.
                     if(alert.histories.isNotEmpty())
                         setupRecyclerView(alert, recyclerView)
                     else
                         txtNoData.visibility = View.VISIBLE
                },
                 { error -> // onError

                     if (error is HttpException) {
                         when (error.code()) {
                             // The first 500 or 403 is handled by refreshing the token and retrying.
                             // Other HTTP codes get the generic dialog.
                             500, 403 -> {
                                 if (tryAgain) handleUnauthenticatedError(view, recyclerView)
                                 else handleGenericError()
                             }
                             else -> handleGenericError()
                         }
                     }
                     else {
                         handleGenericError()
                     }
                }
            )
    }

    private fun handleGenericError() {
        // When the fragment has no activity, no dialog is shown.
        activity?.runOnUiThread {
            MaterialDialog(activity!!).show {
                positiveButton(text = "Ok")
                title(R.string.title_alert)
                message(R.string.generic_exception)
            }
        }
    }

    fun handleUnauthenticatedError(view: View, recyclerView: RecyclerView) {
        // The token refresh blocks, so it runs off the main thread. If the retry again returns 500
        // or 403, the generic dialog shows.
        tryAgain = false
        doAsync {
            (activity as MainActivity).authService.refreshToken(UserPrefModel.refreshToken)
            // At this point tryAgain is false, so a repeated 500 or 403 from this call leads to
            // the generic dialog.
            uiThread {
                pbLoadingData.visibility = View.INVISIBLE
                getAlertHistories(view, recyclerView)
            }
        }
    }

    private fun setupRecyclerView(alert: Alert, recyclerView: RecyclerView) {
        // The adapter's all-data-loaded callback is not used by this screen.
        recyclerView.adapter = AlertHistoryAdapter(activity!!, alert.histories, alert,
            object : AlertHistoryAdapter.HierarchyDataLoading {
                override fun finishedLoadingAllData() {}
            })
    }
}
