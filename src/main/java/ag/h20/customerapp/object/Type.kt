/*
 * Holds title and name strings, which Gson binds to the same-named JSON keys.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Type (
    @SerializedName("title")
    val title: String,
    @SerializedName("name")
    val name: String
) : Serializable
