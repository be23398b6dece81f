/*
 * RxJava error consumer that, for any Throwable, ends the login screen's loading state and shows
 * an alert with the server error message.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import com.afollestad.materialdialogs.MaterialDialog
import io.reactivex.functions.Consumer

class LoginActivitySavePhoneDeviceErrorClosure(
        private val activity: LoginActivity
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // RxJava can call accept on a background thread, and views and dialogs must be touched on
        // the main thread, so all of this is posted there.
        activity.runOnUiThread {
            activity.startLoading(false)
            val md = MaterialDialog(activity)
            md.positiveButton(text = "Ok")
            md.title(res = R.string.title_alert)
            md.message(res = R.string.server_error)
            md.show()
        }
    }
}
