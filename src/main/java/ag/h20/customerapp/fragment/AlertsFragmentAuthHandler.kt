/*
 * Receives the result of a Cognito session request made for the alerts screen. On success it
 * stores the session token and reloads alerts into the fragment's current view. On failure it
 * picks an error closure by exception type and posts it to the activity's UI thread. The
 * credential, MFA and challenge callbacks are empty, so the continuation each one receives is
 * never continued.
 */
package ag.h20.customerapp.fragment

import ag.h20.customerapp.utils.Utils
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

class AlertsFragmentAuthHandler(internal val alertsFragment: AlertsFragment) : AuthenticationHandler {

    override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
        // The token is saved before getAlerts so the reload uses the new session; a fragment whose
        // view is gone loads nothing.
        Utils.saveToken(userSession)
        alertsFragment.view?.let { alertsFragment.getAlerts(it) }
    }

    override fun getAuthenticationDetails(
        authenticationContinuation: AuthenticationContinuation?,
        userId: String?
    ) {
        // Do nothing
    }

    override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
        // Do nothing
    }

    override fun authenticationChallenge(continuation: ChallengeContinuation?) {
        // Do nothing
    }

    override fun onFailure(exception: Exception?) {
        // A null exception, or one that is not an AmazonClientException, matches no branch and is
        // ignored; when the fragment has no activity, nothing is posted either.
        when (exception){
            is NotAuthorizedException, is UserNotFoundException, is InvalidParameterException -> {
                alertsFragment.activity?.runOnUiThread(AlertsFragmentServerErrorClosure(this))
            }
            is AmazonClientException -> {
                alertsFragment.activity?.runOnUiThread(AlertsFragmentNetworkExceptionClosure(this))
            }
        }
    }
}
