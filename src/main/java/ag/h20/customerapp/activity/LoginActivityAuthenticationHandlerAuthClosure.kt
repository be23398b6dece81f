/*
 * Supplies the stored phone number and password to the Cognito sign-in flow and reacts to its
 * outcome. Cognito first calls getAuthenticationDetails to ask for credentials, then onSuccess or
 * onFailure. On success the user's sub and an ID-token credential are stored, the session is
 * saved, and the activity then loads the user's groups. On failure a dialog closure, chosen by
 * exception type, is posted to the UI thread.
 */
package ag.h20.customerapp.activity

import ag.h20.customerapp.utils.Utils
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException

class LoginActivityAuthenticationHandlerAuthClosure(
        internal val activity: LoginActivity,
        private val txtPhoneNumber: String,
        private val txtPassword: String,
        private val cognitoUser: CognitoUser
) : AuthenticationHandler {
    /**
     * Challenge and MFA steps are left empty, so a login that needs either one gets no reply from
     * this handler.
     */
    override fun authenticationChallenge(continuation: ChallengeContinuation?) {}
    override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {}

    override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation?, userId: String?) {
        val details = AuthenticationDetails(txtPhoneNumber, txtPassword, null)
        // A null continuation throws here. The details must be set before continueTask, or Cognito
        // resumes with no credentials.
        authenticationContinuation!!.setAuthenticationDetails(details)
        authenticationContinuation.continueTask()
    }

    override fun onSuccess(userSession: CognitoUserSession?, newDevice: CognitoDevice?) {
        // Store the user's identity and session token, then load the user's groups
        activity.saveUserCognitoSub(cognitoUser)
        // The credential is built from the raw ID token JWT. A null session throws here, before
        // anything is saved.
        activity.authService.buildCredential(userSession!!.idToken.jwtToken)

        Utils.saveToken(userSession)

        // The groups are requested only after the sub, credential and token are stored.
        activity.getUserGroups()
    }

    override fun onFailure(exception: Exception?) {
        // Credential and parameter errors are tested first. In the AWS SDK these service
        // exceptions also extend AmazonClientException, so with the order swapped they would get
        // the network message.
        if (exception is NotAuthorizedException || exception is UserNotFoundException || exception is InvalidParameterException) {
            activity.runOnUiThread(LoginActivityUserNotFoundClosure(this))
        } else if (exception is AmazonClientException) {
            activity.runOnUiThread(LoginActivityNetworkExceptionClosure(this))
        }
    }
}
