/*
 * Pairs an fcmToken string with a user string, bound by Gson to same-named JSON keys.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

data class PhoneDevice (
    @SerializedName("fcmToken")
    val fcmToken: String,
    @SerializedName("user")
    val user: String
)
