/*
 * Handles the result of a Cognito user-details request. A failure shows a server-error alert on
 * the UI thread, while a success copies the "sub" attribute into UserPrefModel.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.R
import ag.h20.customerapp.model.UserPrefModel
import com.afollestad.materialdialogs.MaterialDialog
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler

class LoginActivityUserDetailsDetailsHandlerClosure(
        private val activity: LoginActivity
) : GetDetailsHandler {
    override fun onFailure(exception: Exception?) {
        // The UI changes are posted to the main thread, since this callback may arrive on another
        // thread.
        activity.runOnUiThread {
            activity.startLoading(false)

            val md = MaterialDialog(activity)
            md.positiveButton(text = "Ok")
            md.title(res = R.string.title_alert)
            md.message(res = R.string.server_error)
            md.show()
        }
    }

    override fun onSuccess(userDetail: CognitoUserDetails?) {
        // A null result throws here.
        val userDetails = userDetail!!

        val attributes = userDetails.attributes
        val sub = attributes.attributes["sub"]

        // If the attributes have no "sub", the earlier cognitoSub value in UserPrefModel stays.
        if (sub != null) {
            UserPrefModel.cognitoSub = sub
        }
    }
}
