/*
 * Runnable that shows the server error alert in the alerts fragment's host activity; activity!!
 * throws when the fragment is not attached.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.R

import com.afollestad.materialdialogs.MaterialDialog

internal class AlertsFragmentServerErrorClosure(private val outer: AlertsFragmentAuthHandler): Runnable {
    override fun run() {
        MaterialDialog(outer.alertsFragment.activity!!).show {
            positiveButton(text = "Ok")
            title(R.string.title_alert)
            message(R.string.server_error)
        }
    }
}
