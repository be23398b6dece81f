package ag.h20.customerapp.model

import com.chibatching.kotpref.KotprefModel

object UserPrefModel : KotprefModel() {
    var isLoggedIn by booleanPref(false)
    var phoneNumber by stringPref()
    var instance by stringPref()

    /**
     * Auth tokens are kept in preferences so they persist between user sessions.
     */
    var accessToken by stringPref()
    var refreshToken by stringPref()

    var firstLogin by booleanPref(false)
    var cognitoSub by stringPref()
    var fcmToken by stringPref()
    var customer by stringPref()
    var lastSync by stringPref()
}
