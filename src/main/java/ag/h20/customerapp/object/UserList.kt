/*
 * Gson model of a JSON object whose "users" array fills Users.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

data class UserList(
        @SerializedName("users")
        val Users: List<User>
        )
