/*
 * Runnable that ends the login screen's loading state, then shows an alert dialog with the network
 * exception message and a single Ok button.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import com.afollestad.materialdialogs.MaterialDialog

internal class LoginActivityNetworkExceptionClosure(private val outer: LoginActivityAuthenticationHandlerAuthClosure) : Runnable {

    override fun run() {
        outer.activity.startLoading(false)
        MaterialDialog(outer.activity).show {
            positiveButton(text = "Ok")
            title(R.string.title_alert)
            message(R.string.network_exception)
        }
    }
}
