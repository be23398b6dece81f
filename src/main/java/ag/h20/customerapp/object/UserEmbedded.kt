/*
 * Wraps the JSON "_embedded" object into a UserList and, unlike ConditionEmbedded, is not
 * Serializable.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

data class UserEmbedded (
    @SerializedName("_embedded")
    val list: UserList
)
