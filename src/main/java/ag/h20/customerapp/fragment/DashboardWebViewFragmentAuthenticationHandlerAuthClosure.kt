/*
 * Handles the Cognito sign-in callbacks for a DashboardWebViewFragment. When the SDK asks for
 * credentials, it runs a session-expired closure on the UI thread and resumes the flow without
 * supplying any details. A successful sign-in passes the session to Utils.saveToken, and a failure
 * shows an alert chosen by the exception type. The challenge and MFA callbacks only print their
 * continuation.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.R
import ag.h20.customerapp.utils.Utils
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

class DashboardWebViewFragmentAuthenticationHandlerAuthClosure internal constructor(internal val fragment: DashboardWebViewFragment) : AuthenticationHandler {

    override fun authenticationChallenge(continuation: ChallengeContinuation?) {
        print(continuation)
    }

    override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
        print(continuation)
    }

    override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
        // The closure gets this handler, so it can reach the fragment through it. If the activity
        // is null, the closure is skipped, but the continuation below still runs.
        fragment.activity?.runOnUiThread(DashboardWebViewFragmentSessionExpiredClosure(this))
        authenticationContinuation?.continueTask()
    }

    override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
        // The session is passed on even when it is null.
        Utils.saveToken(userSession)
    }

    override fun onFailure(exception: Exception?) {
        // These Cognito service exceptions are also AmazonClientException subclasses, so this
        // branch must be checked first or they would get the network message.
        if (exception is NotAuthorizedException || exception is UserNotFoundException || exception is InvalidParameterException) {
            // The !! throws if the fragment has no activity when the failure arrives.
            fragment.activity!!.runOnUiThread {
                MaterialDialog(fragment.activity!!).show {
                    positiveButton(text = "Ok")
                    title(R.string.title_alert)
                    message(R.string.server_error)
                }
            }
        } else if (exception is AmazonClientException) {
            // Any other exception type, or a null one, shows no dialog.
            fragment.activity!!.runOnUiThread {
                MaterialDialog(fragment.activity!!).show {
                    positiveButton(text = "Ok")
                    title(R.string.title_alert)
                    message(R.string.network_exception)
                }
            }
        }
    }
}
