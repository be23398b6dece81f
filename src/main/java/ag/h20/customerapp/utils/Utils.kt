/*
 * saveToken copies a Cognito session's ID token and refresh token into UserPrefModel, and
 * formatDecimalNumbers renders a number with two decimals and a comma separator.
 */
package ag.h20.customerapp.utils

import ag.h20.customerapp.model.UserPrefModel
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession

class Utils {
    companion object{
        fun saveToken(userSession: CognitoUserSession?){
            val accessToken = userSession?.idToken?.jwtToken
            val refreshToken = userSession?.refreshToken?.token
            // Each token is saved only when present, so a null session or missing token keeps the
            // stored value.
            if(accessToken != null){
                UserPrefModel.accessToken = accessToken
            }
            if(refreshToken != null){
                UserPrefModel.refreshToken = refreshToken
            }
        }

        fun formatDecimalNumbers(number: Double): String{
            // For example, 3.14159 formats to 3.14 and is returned as 3,14.
            val stringNumber = String.format("%.2f", number)
            return stringNumber.replace('.',',')
        }
    }
}
