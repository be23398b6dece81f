/*
 * Runs through Anko's async context. It refreshes the Cognito token off the main thread from the
 * stored refresh token. Then, on the UI thread, it stops the swipe and wave indicators, clears
 * tryAgain and reloads alerts into the given view.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.model.UserPrefModel
import android.view.View
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AlertsFragmentRefreshTask (private val alertsFragment: AlertsFragment, private val view: View) : Function1<AnkoAsyncContext<AlertsFragment>, Unit>{
    override fun invoke(ctx: AnkoAsyncContext<AlertsFragment>) {
        alertsFragment.authService.refreshToken(UserPrefModel.refreshToken)

        ctx.uiThread {
            alertsFragment.refreshSwipe.isRefreshing = false
            alertsFragment.waveLoadingView.visibility = View.INVISIBLE
            alertsFragment.waveLoadingView.cancelAnimation()
            alertsFragment.tryAgain = false

            alertsFragment.getAlerts(view)
        }
    }
}
