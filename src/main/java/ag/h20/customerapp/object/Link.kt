/*
 * Gson binds the JSON key "self" to a Self holding the link.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

data class Link (
    @SerializedName("self")
    val self: Self
)
