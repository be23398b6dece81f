/*
 * Hosts a bottom-navigation screen that switches among four cached fragments, handles sign-out,
 * and schedules periodic authentication work. onCreate wires the navigation listener, adds all
 * four fragments to one container with only the dashboard visible (or, when recreated, takes back
 * the four that the fragment manager restored), then enqueues the background worker. Navigation never recreates fragments: changeFragment hides whatever activeFragment holds
 * and shows the chosen one, so activeFragment must always name the fragment currently visible.
 * Sign-out shows a loading overlay and returns to LoginActivity when the global sign-out callback
 * fires, whether it succeeds or fails.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import ag.h20.customerapp.fragment.AlertsFragment
import ag.h20.customerapp.fragment.DashboardWebViewFragment
import ag.h20.customerapp.fragment.MoreOptionsFragment
import ag.h20.customerapp.model.UserPrefModel
import ag.h20.customerapp.service.AuthenticationService
import ag.h20.customerapp.service.AuthenticationWorker

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.startActivity
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity() {
    lateinit var suppActionBar: ActionBar
    val authService: AuthenticationService by inject()
    /**
     * Each fragment is created once per activity instance and reused for every tab switch, so it
     * keeps its state while hidden. The two web-view fragments differ only by the string they are
     * created with.
     */
    private var dashboardWebViewFragmentCache = DashboardWebViewFragment.newInstance("dashboard")
    private var indicatorsWebViewFragmentCache = DashboardWebViewFragment.newInstance("indicators")
    private var alertsFragmentCache = AlertsFragment.newInstance()
    private var moreOptionsFragmentCache = MoreOptionsFragment.newInstance()
    /**
     * Starts as the dashboard because setupInitialFragment leaves only that fragment visible, and
     * changeFragment relies on this to know what to hide.
     */
    private var activeFragment: Fragment = dashboardWebViewFragmentCache

    /**
     * Returning true marks the tapped item as selected. An unknown id returns false, so both the
     * selection and the visible fragment stay unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView
            .OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_dashboard -> {
                changeFragment(dashboardWebViewFragmentCache)
                true
            }
            R.id.navigation_alerts -> {
                changeFragment(alertsFragmentCache)
                true
            }
            R.id.navigation_indicators -> {
                changeFragment(indicatorsWebViewFragmentCache)
                true
            }
            R.id.navigation_more_options -> {
                changeFragment(moreOptionsFragmentCache)
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion makes onCreate throw if the activity's theme supplies no support
        // action bar.
        suppActionBar = supportActionBar!!
        setContentView(R.layout.activity_main)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        if (savedInstanceState == null) {
            setupInitialFragment()
        } else {
            // the fragment manager has brought the four fragments back: switch among those
            dashboardWebViewFragmentCache = supportFragmentManager.findFragmentByTag("1") as DashboardWebViewFragment
            indicatorsWebViewFragmentCache = supportFragmentManager.findFragmentByTag("2") as DashboardWebViewFragment
            alertsFragmentCache = supportFragmentManager.findFragmentByTag("3") as AlertsFragment
            moreOptionsFragmentCache = supportFragmentManager.findFragmentByTag("4") as MoreOptionsFragment
            activeFragment = supportFragmentManager.fragments.first { !it.isHidden }
        }
        createWorkManager()
    }

    /**
     * Each fragment is added to the same container in its own transaction, with tags "4" down to
     * "1". Three are hidden at once, which leaves the dashboard, added last, as the only one
     * shown. Because none is ever removed, later switches only toggle visibility.
     */
    private fun setupInitialFragment() {
        supportFragmentManager.beginTransaction().add(R.id.container,
                moreOptionsFragmentCache,"4").hide(moreOptionsFragmentCache).commit()
        supportFragmentManager.beginTransaction().add(R.id.container,
                alertsFragmentCache,"3").hide(alertsFragmentCache).commit()
        supportFragmentManager.beginTransaction().add(R.id.container,
                indicatorsWebViewFragmentCache,"2").hide(indicatorsWebViewFragmentCache).commit()
        supportFragmentManager.beginTransaction().add(R.id.container,
                dashboardWebViewFragmentCache,"1").commit()
    }

    private fun openFragment(fragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment, tag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Hides the current fragment and shows the target in one transaction, then records the target.
     * If activeFragment fell out of step with what is shown, a stale fragment would stay visible
     * alongside the new one.
     */
    private fun changeFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().hide(activeFragment).
                show(fragment).commit()
        activeFragment = fragment
    }

    /**
     * Signs out locally first, then starts a global sign-out in the background. The overlay shown
     * here is hidden only by the handler callback.
     */
    fun signOut() {
        findViewById<ConstraintLayout>(R.id.constLayoutLoading).visibility = View.VISIBLE
        authService.cognitoUserPool.currentUser.signOut()
        authService.cognitoUserPool.currentUser.globalSignOutInBackground(genericHandler())
    }

    /**
     * Reads the launching intent before finish so the new instance starts with the same extras.
     */
    fun restartActivity() {
        val intent = intent
        finish()
        startActivity(intent)
    }

    /**
     * Both outcomes do the same thing: hide the overlay, clear the logged-in flag, open
     * LoginActivity and finish this activity. A failed global sign-out therefore still leaves the
     * user at the login screen.
     */
    private fun genericHandler(): GenericHandler {
        return object : GenericHandler {
            override fun onSuccess() {
                findViewById<ConstraintLayout>(R.id.constLayoutLoading).visibility = View.GONE
                UserPrefModel.isLoggedIn = false
                startActivity<LoginActivity>()
                finish()
            }


            override fun onFailure(exception: Exception?) {
                findViewById<ConstraintLayout>(R.id.constLayoutLoading).visibility = View.GONE
                UserPrefModel.isLoggedIn = false
                startActivity<LoginActivity>()
                finish()
            }
        }
    }

    /**
     * Schedules AuthenticationWorker every 16 minutes, and only on an unmetered network. The
     * unique name combined with REPLACE means each call, made once per onCreate, cancels any
     * earlier schedule under that name and enqueues this request in its place.
     */
    private fun createWorkManager() {
        val constraints = Constraints.Builder().
                setRequiredNetworkType(NetworkType.UNMETERED).
                build()
        val workRequest = PeriodicWorkRequest.
                Builder(AuthenticationWorker::class.java, 16, TimeUnit.MINUTES).
                setConstraints(constraints).
                build()
        WorkManager.getInstance().
                enqueueUniquePeriodicWork("Authentication Work",
                        ExistingPeriodicWorkPolicy.REPLACE, workRequest)
        // Observes only the request just enqueued, and the observation is tied to this activity's
        // lifecycle.
        WorkManager.getInstance().getWorkInfoByIdLiveData(workRequest.id).
                observe(this, Observer {
            if (it?.state == WorkInfo.State.SUCCEEDED) {

            }
        })
    }
}
