/*
 * id_ and cognitoSub come from same-named JSON keys, and "_links" maps to a Link.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

data class User (
    val id_: Int,
    val cognitoSub: String,
    @SerializedName("_links")
    val links: Link
)
