/*
 * Holds the "href" string that Gson reads from a JSON link object.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName

data class Self (
    @SerializedName("href")
    val href: String
)
