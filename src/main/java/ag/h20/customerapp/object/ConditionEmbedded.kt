/*
 * Wraps the JSON "_embedded" object, which Gson parses into a ConditionList.
 */
package ag.h20.customerapp.`object`

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ConditionEmbedded (
    @SerializedName("_embedded")
    val list: ConditionList
) : Serializable
