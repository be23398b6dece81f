package ag.h20.customerapp.fragment

import ag.h20.customerapp.R
import ag.h20.customerapp.activity.MainActivity
import com.afollestad.materialdialogs.MaterialDialog

internal class DashboardWebViewFragmentSessionExpiredClosure(private val handler: DashboardWebViewFragmentAuthenticationHandlerAuthClosure) : Runnable {
    override fun run() {
        // The API needs user sign-in credentials to continue
        // Display an alert to notify the user that sign in is required

        val alert = MaterialDialog(handler.fragment.activity!!)
            alert.title(R.string.title_alert)
            alert.message(R.string.session_expired)
            alert.positiveButton {
                alert.title(R.string.sign_again)

                // Go back to login screen
                (handler.fragment.activity as MainActivity).signOut()
            }
        alert.show()
    }
}
