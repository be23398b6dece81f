/*
 * Wraps the AWS Cognito SDK to swap a refresh token for a new ID token, stored as the access
 * token, and to create the identity-provider client that this refresh needs. buildCredential sets
 * credentials and then calls createProvider, which builds provider from them. Unless
 * buildCredential or createProvider has run, provider is null, the !! in refreshToken throws, and
 * the catch turns that into false. cognitoUserPool gives a separate client with anonymous
 * credentials for user-pool use.
 */
package ag.h20.customerapp.service

import ag.h20.customerapp.R
import ag.h20.customerapp.model.UserPrefModel
import android.content.Context
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient
import com.amazonaws.services.cognitoidentityprovider.model.AdminInitiateAuthRequest

class AuthenticationService(private val context: Context)
{
    val cognitoUserPoolId = "YOUR_COGNITO_USER_POOL_ID"
    val cognitoClientId = "YOUR_COGNITO_CLIENT_ID"
    val cognitoRegion = "us-east-1"
    val cognitoIdentityPoolId = "YOUR_COGNITO_IDENTITY_POOL_ID"
    /** Setting (system property h20.cognito.endpoint) that points the Cognito clients at another server. */
    private val cognitoEndpoint: String? = System.getProperty("h20.cognito.endpoint")

    var provider: AmazonCognitoIdentityProviderClient? = null
        private set

    var credentials: CognitoCachingCredentialsProvider? = null
        private set

    /**
     * Any exception is printed and swallowed: on failure accessToken keeps its previous value and
     * the result is false.
     */
    fun refreshToken(token: String): Boolean
    {
        try
        {
            val authResult = provider!!.adminInitiateAuth(buildRefreshTokenRequest(token))
            val authenticationResult = authResult.authenticationResult
            // Only the ID token is kept; the access and refresh tokens in the result are not
            // stored.
            val newAuthToken = authenticationResult.idToken
            UserPrefModel.accessToken = newAuthToken
        }
        catch (e : Exception)
        {
            System.out.print(e)
            return false
        }
        return true
    }

    fun buildRefreshTokenRequest(token: String): AdminInitiateAuthRequest
    {
        val request = AdminInitiateAuthRequest()
        // The refresh token travels in authParameters under the REFRESH_TOKEN key, and the client
        // and pool ids identify the app it was issued for.
        request.authFlow = "REFRESH_TOKEN_AUTH"
        request.authParameters = mapOf("REFRESH_TOKEN" to token)
        request.clientId = cognitoClientId
        request.userPoolId = cognitoUserPoolId
        return request
    }

    fun buildCredential(token: String)
    {
        val identityClient = AmazonCognitoIdentityClient(AnonymousAWSCredentials())
        identityClient.setRegion(Region.getRegion(Regions.US_EAST_1))
        // When the endpoint setting is present, it overrides the default endpoint for the region.
        cognitoEndpoint?.let { identityClient.endpoint = it }
        val localCreds = CognitoCachingCredentialsProvider(context, null, cognitoIdentityPoolId, null, null, identityClient, null)
        val logins = HashMap<String, String>()
        // The key names the user pool as a login provider, for example
        // cognito-idp.us-east-1.amazonaws.com/ followed by the pool id, and maps it to the user's
        // token.
        logins["cognito-idp.$cognitoRegion.amazonaws.com/$cognitoUserPoolId"] = token
        localCreds.logins = HashMap<String, String>(logins)
        // credentials must be set before createProvider runs, because createProvider reads it.
        credentials = localCreds
        createProvider()
    }

    fun createProvider()
    {
        provider = AmazonCognitoIdentityProviderClient(credentials)
        cognitoEndpoint?.let { provider!!.endpoint = it }
    }

    /**
     * Builds a new client and pool on each read, with the region taken from the region string
     * resource rather than from cognitoRegion.
     */
    val cognitoUserPool: CognitoUserPool
        get() {
            val clientConfig = ClientConfiguration()
            val idProvider = AmazonCognitoIdentityProviderClient(AnonymousAWSCredentials(), clientConfig)
            idProvider.setRegion(Region.getRegion(context.getString(R.string.region)))
            cognitoEndpoint?.let { idProvider.endpoint = it }
            return CognitoUserPool(context, cognitoUserPoolId, cognitoClientId, null, idProvider)
        }
}
