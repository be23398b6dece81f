/*
 * Shows the history entries of one alert passed in through the launching intent. On create and on
 * every pull-to-refresh it asks Cognito for the current user's session on a background thread. The
 * handler's onSuccess saves the token and only then requests the histories, so every fetch follows
 * a session step. The histories either fill a RecyclerView or show a no-data label. The first HTTP
 * 500 or 403 triggers a token refresh and a new session round, and other failures show a dialog.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.Adapter.AlertHistoryAdapter
import ag.h20.customerapp.R
import ag.h20.customerapp.`object`.Alert
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.rest.H20ApiClient
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.utils.Utils
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout
import kotlinx.android.synthetic.main.activity_alert_history.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.koin.android.ext.android.inject
import retrofit2.HttpException

class AlertHistoryActivity : AppCompatActivity(), AlertHistoryAdapter.HierarchyDataLoading {

    /**
     * Set in onCreate before any request; each successful fetch overwrites its histories, so the
     * adapter always gets the latest list.
     */
    private lateinit var alert: Alert

    private val authService: AuthenticationService by inject()
    /** A refused request gets one token refresh and one more try; a second refusal is shown. */
    private var tryAgain: Boolean = true
    /**
     * Created lazily on the first fetch, which only happens after a successful session.
     */
    private val client: H20ApiClient by lazy {
        H20ApiClient.create(this@AlertHistoryActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alert_history)

        // The cast to the non-null type throws if the extra is missing or is not an Alert.
        alert = intent.getSerializableExtra("alert") as Alert

        // Runs asynchronously, so setupUi proceeds without waiting for the session.
        authenticateUser()

        setupUi()
    }

    private fun authenticateUser(){
        // getSession does network work, so it runs on an Anko background thread; the handler's
        // dialogs are posted back to the main thread.
        doAsync {
            authService.cognitoUserPool.currentUser.getSession(authenticationHandler())
        }
    }

    private fun setupUi(){
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Histórico do alerta"
        supportActionBar?.setIcon(R.color.white)

        refreshSwipe.setColorSchemeColors(Color.WHITE, Color.WHITE)
        refreshSwipe.setWaveColor(Color.argb(255, 0, 157, 219))
        refreshSwipe.setOnRefreshListener(object : WaveSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The list stays hidden until setupRecyclerView or finishedLoadingAllData shows it
                // again.
                rvAlertHistory.visibility = View.INVISIBLE
                authenticateUser()
            }

        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up finishes the activity; the superclass result is still returned.
        if (item != null && item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getAlertHistories(){
        client.getAlertHistoryById(alert.id_)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer {
                    // The spinner stops on every success, empty or not.
                    refreshSwipe.isRefreshing = false
                    alert.histories = it.data.alertHistoryList
                    // If a refresh returns zero entries, the list hidden on refresh stays
                    // invisible and txtNoData appears until entries come back.
                    if(!alert.histories.isEmpty()) {
                        txtNoData.visibility = View.INVISIBLE
                        setupRecyclerView(alert)
                    }else{
                        waveLoadingView.cancelAnimation()
                        waveLoadingView.visibility = View.INVISIBLE
                        txtNoData.visibility = View.VISIBLE
                    }
                },
                Consumer {
                    // Only the first HttpException with status 500 or 403 leads to a token refresh;
                    // any other error gets the generic dialog.
                    when (it) {
                        is HttpException -> {
                            if((it.code() == 500 || it.code() == 403) && tryAgain)
                                handleUnauthenticatedError()
                            else handleGenericError()
                        }
                        else -> handleGenericError()
                    }
                }
            )
    }

    private fun handleGenericError(){
        // Posting to the main thread keeps the dialog valid from any caller thread.
        runOnUiThread {
            refreshSwipe.isRefreshing = false
            MaterialDialog(this@AlertHistoryActivity).apply {
                positiveButton(text = "Ok")
                title(R.string.title_alert)
                message(R.string.generic_exception)
            }.show()
        }
    }

    /**
     * Uses the stored refresh token off the main thread, then restarts the session cycle on the
     * main thread. A successful session fetches the histories again.
     */
    fun handleUnauthenticatedError(){
        refreshSwipe.isRefreshing = false
        tryAgain = false
        doAsync {
            authService.refreshToken(UserPrefModel.refreshToken)
            uiThread {
                waveLoadingView.cancelAnimation()
                authenticateUser()
            }
        }
    }

    private fun setupRecyclerView(alert: Alert){
        // Inside with, layoutManager and adapter are the RecyclerView's own properties, and each
        // successful fetch installs a new adapter.
        with(rvAlertHistory) {
            waveLoadingView.cancelAnimation()
            waveLoadingView.visibility = View.INVISIBLE
            rvAlertHistory.visibility = View.VISIBLE
            layoutManager = LinearLayoutManager(this@AlertHistoryActivity)
            adapter = AlertHistoryAdapter(this@AlertHistoryActivity, alert.histories, alert, this@AlertHistoryActivity)
        }
    }

    /**
     * The adapter calls this through HierarchyDataLoading; posting to the main thread lets it
     * touch views whichever thread the call comes from.
     */
    override fun finishedLoadingAllData() {
        runOnUiThread {
            waveLoadingView.cancelAnimation()
            waveLoadingView.visibility = View.INVISIBLE
            rvAlertHistory.visibility = View.VISIBLE
        }
    }

    private fun authenticationHandler() : AuthenticationHandler{
        return object : AuthenticationHandler {
            override fun onFailure(exception: Exception?) {
                // These Cognito service exceptions are also AmazonClientException subclasses, so
                // they must be tested first, or they would get the network message. Any other
                // exception shows no dialog.
                if(exception is NotAuthorizedException || exception is UserNotFoundException
                    || exception is InvalidParameterException){
                    runOnUiThread {
                        MaterialDialog(this@AlertHistoryActivity).apply {
                            positiveButton(text = "Ok")
                            title(R.string.title_alert)
                            message(R.string.server_error)
                        }.show()
                    }
                } else if(exception is AmazonClientException){
                    runOnUiThread {
                        MaterialDialog(this@AlertHistoryActivity).apply {
                            positiveButton(text = "Ok")
                            title(R.string.title_alert)
                            message(R.string.network_exception)
                        }.show()
                    }
                }
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
            }

            override fun getAuthenticationDetails(
                authenticationContinuation: AuthenticationContinuation?,
                userId: String?
            ) {
            }

            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
            }

            /**
             * This is the only path to getAlertHistories: the session's token is saved first, then
             * the request starts.
             */
            override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
                Utils.saveToken(userSession)
                getAlertHistories()
            }
        }
    }
}
